/*
 * Each run of the animation toggles the view once. The constructor reads the view's LinearLayout
 * params, picks a target margin and makes the view visible. Then, for each frame,
 * applyTransformation moves the margin part way toward the target. On the last frame it snaps the
 * margin to the target, hides the view if it was visible at construction, and notifies the
 * listener once. The view must sit in a LinearLayout and already have a measured height.
 */
package com.valraren.gamesdk.widgets;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

// Slides a view in or out by animating its bottom margin.
public class ExpandAnimation extends Animation {
    private View view;
    private boolean wasVisible = false;
    private int startMargin;
    private int endMargin;
    private LinearLayout.LayoutParams layoutParams;
    private boolean ended = false;
    private AnimationEndListener listener;

    public ExpandAnimation(View view, int duration, AnimationEndListener listener) {
        setDuration(duration);
        this.view = view;
        this.listener = listener;
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        wasVisible = view.getVisibility() == View.VISIBLE;
        startMargin = layoutParams.bottomMargin;
        // A start margin of 0 means the view is fully shown, so it slides up to minus its height:
        // a 120 px view ends at -120. Any other start margin slides back to 0. The height is read
        // here, so a view not yet laid out reports 0 and does not move.
        endMargin = (startMargin == 0) ? -view.getHeight() : 0;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.f) {
            int delta = endMargin - startMargin;
            layoutParams.bottomMargin = startMargin + (int) (delta * interpolatedTime);
            view.requestLayout();
        } else if (!ended) {
            layoutParams.bottomMargin = endMargin;
            view.requestLayout();
            if (wasVisible)
                view.setVisibility(View.GONE);
            ended = true;
            if (listener != null)
                listener.onAnimationEnd();
        }
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }
}
