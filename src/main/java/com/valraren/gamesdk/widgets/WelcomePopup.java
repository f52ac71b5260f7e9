package com.valraren.gamesdk.widgets;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A message shown at the top of an activity that goes away by itself after a few seconds.
 */
public class WelcomePopup {
    /**
     * Milliseconds the popup stays up before the delayed dismiss.
     */
    private static final long DURATION = 3000;

    private final Activity activity;
    private final PopupWindow popupWindow;

    private WelcomePopup(Activity activity, View contentView) {
        this.activity = activity;
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
    }

    public static WelcomePopup create(Activity activity, View contentView) {
        return new WelcomePopup(activity, contentView);
    }

    public void show() {
        View anchor = activity.getWindow().getDecorView();
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Posted on the decor view, so it runs on the UI thread.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when the popup is already gone or the activity is finishing.
                if (popupWindow.isShowing() && !activity.isFinishing()) {
                    popupWindow.dismiss();
                }
            }
        }, DURATION);
    }
}
