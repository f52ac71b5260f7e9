package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Preview of a photo attached to a support request.
 */
public class PhotoImageView extends ImageView {

    /**
     * Adds nothing to ImageView. The three constructors let it be built in code or inflated from
     * XML.
     */
    public PhotoImageView(Context context) {
        super(context);
    }

    public PhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
