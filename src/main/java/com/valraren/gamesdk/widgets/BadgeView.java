package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown on a corner of another view. The target view is moved into a FrameLayout
 * that takes its place in the parent, and the badge sits in that container over it. The badge
 * stays hidden until show().
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalMargin;
    private int verticalMargin;
    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Margins and padding are 5 dp, converted to pixels once at the current density.
        horizontalMargin = verticalMargin = (int) (5 * density);
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        background.setCornerRadius(8 * density);
        background.setColor(Color.RED);
        setBackgroundDrawable(background);
        // The badge stays hidden until show(), even after setText.
        setVisibility(View.GONE);
        if (target != null) {
            applyTo(target);
        }
    }

    private void applyTo(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        if (parent != null) {
            // The container takes the target's index and layout params, so the parent lays it out
            // where the target was.
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            // A View can have only one parent, so the target must leave the old parent before the
            // container can add it.
            parent.removeView(target);
            parent.addView(container, index, lp);
        }
        // With no parent, the container stays detached. The caller reaches it as the badge's
        // getParent().
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The badge is added last so it draws above the target.
        container.addView(this);
        applyLayoutParams();
    }

    /**
     * Only the color changes. The shape and corner radius set in the constructor stay.
     */
    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
        applyLayoutParams();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyLayoutParams();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Lowers the shown count by the given amount and hides the badge when nothing is left. A text
     * that is not a number (such as "9+") is left as it is.
     */
    public void decrement(int offset) {
        int count;
        try {
            // For example, "5" with offset 2 shows "3". A result of zero or below shows "0" and
            // hides the badge.
            count = Integer.parseInt(getText().toString()) - offset;
        } catch (NumberFormatException e) {
            return;
        }
        if (count > 0) {
            setText(String.valueOf(count));
        } else {
            setText("0");
            hide();
        }
    }

    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An unknown position falls back to the top-right corner.
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            case POSITION_TOP_RIGHT:
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        // Only the margins on the sides facing the chosen gravity move the badge.
        lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        setLayoutParams(lp);
    }
}
