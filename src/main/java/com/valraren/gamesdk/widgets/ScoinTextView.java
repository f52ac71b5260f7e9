package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valraren.gamesdk.util.AttributeHelper;

/**
 * TextView whose end compound drawable acts as a separate tap target, reported through
 * ViewClickListener.onActionIconClick instead of the normal touch path.
 */
public class ScoinTextView extends TextView {
    private Drawable endDrawable;
    private int actionIconId;
    private ViewClickListener listener;

    public ScoinTextView(Context context) {
        super(context);
        // Index 2 of getCompoundDrawables is the right drawable; its width defines the tap zone in
        // dispatchTouchEvent.
        endDrawable = getCompoundDrawables()[2];
        actionIconId = -1;
    }

    public ScoinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        endDrawable = getCompoundDrawables()[2];
        actionIconId = -1;
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }

    }

    public ScoinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        endDrawable = getCompoundDrawables()[2];
        actionIconId = -1;
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

    public void setListener(ViewClickListener listener) {
        this.listener = listener;
    }

    public int getActionIconId() {
        return actionIconId;
    }

    /**
     * Replaces only the right drawable, keeping left, top and bottom. endDrawable holds the new
     * right drawable, so the tap zone width comes from the icon shown.
     */
    public void setActionIconId(int actionIcon) {
        actionIconId = actionIcon;
        Drawable[] drawables = getCompoundDrawables();
        endDrawable = getResources().getDrawable(actionIcon);
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], endDrawable, drawables[3]);
    }

    /**
     * Touches to the right of the end drawable's left edge are consumed here and never reach the
     * TextView, so spans and links under the icon do not respond. Only ACTION_UP fires
     * the listener, once per tap.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = true;
        boolean onIcon = false;
        if (getCompoundDrawables()[2] != null) {
            // Example: width 300, right padding 10, icon 24 wide gives a zone of x > 266.
            if (event.getX() > getWidth() - getPaddingRight() - endDrawable.getIntrinsicWidth()) {
                onIcon = handled;
            }
            if (onIcon) {
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onActionIconClick(this);
                }

            } else {
                handled = super.dispatchTouchEvent(event);
            }

        } else {
            handled = super.dispatchTouchEvent(event);
        }
        return handled;
    }
}
