/*
 * Text field that treats touches on its right-hand compound drawable as an action button. A
 * release there is reported to a ViewClickListener, and touches in that area are kept from the
 * text editing. setActionIconId swaps the icon and also updates the width used for hit testing.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.util.AttributeHelper;

public class ScoinActionEditText extends EditText {
    private ViewClickListener actionListener;
    /**
     * Initialised after the superclass constructor, so it holds the right drawable set from XML,
     * or null when there is none. The ic_next default below is not shown until setActionIconId is
     * called.
     */
    private Drawable actionDrawable = getCompoundDrawables()[2];
    private int actionIconId = R.drawable.ic_next;

    public ScoinActionEditText(Context context) {
        super(context);
    }

    public ScoinActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in the layout preview, where the extra attribute handling is
        // skipped.
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

    public ScoinActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            AttributeHelper.applyAttributes(attrs, this);
        }
    }

    public void setListener(ViewClickListener listener) {
        this.actionListener = listener;
    }

    public int getActionIconId() {
        return actionIconId;
    }

    public void setActionIconId(int actionIconId) {
        this.actionIconId = actionIconId;
        Drawable[] drawables = getCompoundDrawables();
        Drawable rightDrawable = getResources().getDrawable(actionIconId);
        actionDrawable = rightDrawable;
        // Left, top and bottom drawables are kept; only the right one is replaced, sized to its
        // intrinsic bounds.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], rightDrawable, drawables[3]);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean isNeedCancel = false;
        // Only acts when a right-hand compound drawable is present. Hit width comes from
        // actionDrawable, which is captured at construction and set to the new icon in
        // setActionIconId.
        if (getCompoundDrawables()[2] != null && actionDrawable != null) {
            // Touches on the right-hand action icon are consumed here
            boolean isTouchValid = event.getX() > (getWidth() - getPaddingRight() - actionDrawable.getIntrinsicWidth());

            // With a width of 600, right padding of 20 and a 48 px icon, the hot zone is x > 532.
            // Each event is tested on its own position, and events in the zone return true without
            // reaching the EditText.
            if (!isTouchValid) {
                return super.dispatchTouchEvent(event);
            }
            isNeedCancel = true;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (actionListener != null) {
                    actionListener.onActionIconClick(this);
                }
            }

        } else {
            return super.dispatchTouchEvent(event);
        }


        return isNeedCancel;
    }


}
