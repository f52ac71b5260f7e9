/*
 * CheckedTextView that passes its XML attributes to AttributeHelper after construction, except in
 * the layout preview.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.valraren.gamesdk.util.AttributeHelper;

public class ScoinCheckedTextView extends CheckedTextView {

    public ScoinCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

    public ScoinCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

    /**
     * Without an attribute set there is nothing to apply, so this constructor only calls the
     * superclass.
     */
    public ScoinCheckedTextView(Context context) {
        super(context);
    }

}
