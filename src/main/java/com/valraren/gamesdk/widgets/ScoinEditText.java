package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valraren.gamesdk.util.AttributeHelper;

/**
 * EditText with the SDK's custom attributes applied through AttributeHelper.
 */
public class ScoinEditText extends EditText {

    /**
     * A view built in code has no attributes, so nothing is applied.
     */
    public ScoinEditText(Context context) {
        super(context);
    }

    public ScoinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in the layout editor preview, and the custom attributes are not
        // applied there.
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

    public ScoinEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }
}
