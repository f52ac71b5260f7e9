/*
 * Shows a draggable floating icon in its own window, and moves that window by editing the
 * WindowManager.LayoutParams given to the constructor and then calling updateViewLayout. Touches
 * on the inner ImageView drive everything: a press restores full opacity and cancels pending
 * timers, and moves track the finger. A release is either a tap, which recentres the button at the
 * top and fires onClick, or the end of a drag, which clamps the position and reports onStopDrag.
 * Each release starts a 5 second fade timer that dims the icon and then starts a 3 second timer
 * that snaps it to the nearest screen edge.
 */
package com.valraren.gamesdk.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.util.SdkHelper;

@SuppressLint("NewApi")
public class FloatButton extends FrameLayout {
    /**
     * Both come from the caller; layoutParams.x and y hold the window position and are changed in
     * place, so each change needs updateViewLayout before it shows.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Opacity used while active; the idle look uses half of this value.
     */
    private float normalAlpha = 1f;
    private ImageView chatheadImageView;
    private boolean destroyOnRelease = false;
    private DisplayMetrics displayMetrics;
    /**
     * fadeTimer runs first and its onFinish starts snapTimer, so an untouched button dims after 5
     * s and snaps 3 s later.
     */
    private CountDownTimer fadeTimer, snapTimer;

    private BadgeView badgeView;

    /**
     * Callbacks from the touch handler: onTouch on press, onDragging on each move, onStopDrag on a
     * release that ends a drag, and onClick after a tap. onDestoryView follows onStopDrag when
     * shouldDestroyView returns true.
     */
    public static interface ChatheadClickListener {
        void onTouch(FloatButton view);

        void onClick(FloatButton view);

        void onDragging(FloatButton view);

        void onStopDrag(FloatButton view);

        void onDestoryView(FloatButton view);
    }

    public void setBadgeView(BadgeView badgeView) {
        this.badgeView = badgeView;
    }

    public BadgeView getBadgeView() {
        return badgeView;
    }

    int dragOffsetX = 0;
    int dragOffsetY = 0;
    int lastTouchX = 0;
    int lastTouchY = 0;

    /**
     * Starts as 50 dp and is turned into pixels in the constructor; every edge and centring
     * calculation uses the pixel value.
     */
    int chatheadSize = 50;

    float density;

    /**
     * Both size getters refill one shared DisplayMetrics on every call, so they follow rotation
     * instead of keeping the first size.
     */
    private int getDisplayWidth() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    private int getDisplayHeight() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    private ChatheadClickListener chatheadListener;

    /**
     * A null argument is ignored, so a listener stays set until another one replaces it.
     */
    public void setOnChatheadClickListener(ChatheadClickListener l) {
        if (l != null) {
            chatheadListener = l;
        }
    }

    /**
     * The anonymous listeners use this field where a plain this would refer to the listener
     * object, not the button.
     */
    private FloatButton chatheadView = this;
    @SuppressWarnings("deprecation")
    public FloatButton(Context context, WindowManager wm,
                       WindowManager.LayoutParams lp) {
        super(context);

        this.windowManager = wm;
        this.layoutParams = lp;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.float_button_layout, this, true);

        chatheadImageView = (ImageView) findViewById(R.id.chathead_imageview);

        // View.getAlpha and setAlpha exist only from API 11, so every alpha change sits behind the
        // same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            normalAlpha = chatheadImageView.getAlpha();
        }

        chatheadImageView
                .setImageResource(R.drawable.ic_floatbt);
        int padding = SdkHelper.dpToPx(context, 4);
        chatheadImageView.setPadding(padding, padding, padding, padding);
        chatheadImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        final Resources r = context.getResources();
        density = r.getDisplayMetrics().density;

        // For example, density 3 gives 50 * 3 = 150 px, so half the icon is 75 px.
        chatheadSize = (int) (chatheadSize * density);

        // Only onFinish does anything; the ticks are empty. After 5 s it halves the icon alpha,
        // dims the badge and hands over to snapTimer.
        fadeTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    chatheadImageView.setAlpha(normalAlpha / 2);
                }
                if (badgeView != null) {
                    badgeView.setAlpha(0.5f);
                }

                FloatButton.this.invalidate();
                snapTimer.start();
            }
        };

        snapTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                snapToEdge();
            }
        };

        // The button starts in the dimmed idle look, and the first press restores full opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            chatheadImageView.setAlpha(normalAlpha / 2);
        }
        if (badgeView != null) {
            badgeView.setAlpha(0.5f);
        }

        setupTouchListeners();
    }

    @SuppressWarnings("deprecation")
    private void setupTouchListeners() {
        // A press returns true from onTouch, so clicks reach the listener only through
        // performClick on a tap-length release.
        chatheadImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chatheadListener != null) {
                    chatheadListener.onClick(chatheadView);
                }
            }
        });

        chatheadImageView.setOnTouchListener(new OnTouchListener() {
            // Window position and raw screen point captured at press; each move is computed from
            // these rather than from the previous move, so rounding does not build up.
            private int startWindowX, startWindowY;
            private float startRawX, startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch stops the fade and snap still counting from the last release.
                        fadeTimer.cancel();
                        snapTimer.cancel();
                        startWindowX = layoutParams.x;
                        startWindowY = layoutParams.y;

                        // Raw coordinates are screen-based; view-relative coordinates would shift
                        // as the window moves under the finger.
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            chatheadImageView.setAlpha(normalAlpha);
                        }
                        if (badgeView != null) {
                            badgeView.setAlpha(1f);
                        }
                        FloatButton.this.invalidate();


                        if (chatheadListener != null) {
                            chatheadListener.onTouch(chatheadView);
                        }

                        return true;

                    case MotionEvent.ACTION_UP:
                        // The fade countdown starts on every release, taps included, so the dim
                        // and snap follow any interaction.
                        fadeTimer.start();

                        int width = chatheadImageView.getWidth();
                        int height = chatheadImageView.getHeight();
                        // The tap test compares the icon's area with the area grown by the drag
                        // distance. For a 100x100 icon, a 3px move right and 2px down gives
                        // |10000 - 103*102| = 506, which counts as a tap. A 5px move in any
                        // direction on both axes gives 1025, which is a drag.
                        boolean distanceOK = Math.abs(width * height
                                - (Math.abs((int) (event.getRawX() - startRawX)) + width)
                                * (Math.abs((int) (event.getRawY() - startRawY)) + height)) <= 1000;
                        // A tap moves the button back to the top centre at full opacity and fires
                        // onClick; the break leads to return false, and no drag callbacks are
                        // sent.
                        if (distanceOK) {
                            resetPosition();
                            v.performClick();
                            break;
                        }

                        // Clamping happens only when the release point is outside 0 to screen size
                        // minus half the icon on either axis. On a 1080 px wide screen with a 150
                        // px icon, x = 1010 is clamped and x = 1000 is not.
                        if (layoutParams.x < 0
                                || layoutParams.x > getDisplayWidth()
                                - chatheadSize / 2
                                || layoutParams.y < 0
                                || layoutParams.y > getDisplayHeight()
                                - chatheadSize / 2) {
                            keepInScreen();
                        }

                        if (chatheadListener != null) {
                            chatheadListener.onStopDrag(chatheadView);
                        }

                        // Runs only after a drag, never after a tap, and always after onStopDrag.
                        if (shouldDestroyView()) {
                            chatheadListener.onDestoryView(chatheadView);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The new position is the press position plus the finger's total travel,
                        // so a start x of 200 and a 40 px move right give x = 240.
                        layoutParams.x = startWindowX
                                + (int) (event.getRawX() - startRawX);
                        layoutParams.y = startWindowY
                                + (int) (event.getRawY() - startRawY);
                        // Any exception from updateViewLayout, for example when the view is not
                        // attached to the window manager, is dropped so the drag continues.
                        try {
                            windowManager.updateViewLayout(chatheadView,
                                    layoutParams);
                        } catch (Exception e) {
                        }

                        if (chatheadListener != null) {
                            chatheadListener.onDragging(chatheadView);
                        }
                        return true;
                }

                // Other actions, ACTION_CANCEL among them, are not consumed and do not restart the
                // fade timer.
                return false;
            }
        });
    }

    /**
     * Get this chathead's {@link ImageView}.
     */
    public ImageView getChatheadImageView() {
        return chatheadImageView;
    }

    /**
     * Check if this chathead should be destroyed i.e. deleted.
     */
    public boolean shouldDestroyView() {
        return destroyOnRelease;
    }

    /**
     * Snap the chathead to the edge of the screen.
     */
    private void snapToEdge() {
        // Each quadrant compares the distance to its side edge (x or width - x) with the distance
        // to its top or bottom edge (y or height - y), and moves only the nearer coordinate,
        // leaving half the icon off screen. On a 1080x1920 screen with a 150 px icon, x = 100 and
        // y = 400 is top-left; 100 is not greater than 400, so x becomes -75.
        if (layoutParams.x < getDisplayWidth() / 2) { // Snap to left
            if (layoutParams.y < getDisplayHeight() / 2) {
                if (layoutParams.x > layoutParams.y) {
                    layoutParams.y = -chatheadSize / 2;
                } else {
                    layoutParams.x = -chatheadSize / 2;
                }
            } else if (layoutParams.y >= getDisplayHeight() / 2) {
                if (layoutParams.x > getDisplayHeight() - layoutParams.y) {
                    layoutParams.y = getDisplayHeight() - chatheadSize / 2;
                } else {
                    layoutParams.x = -chatheadSize / 2;
                }
            }
        } else if (layoutParams.x >= getDisplayWidth() / 2) { // Snap to right
            if (layoutParams.y < getDisplayHeight() / 2) {
                if (getDisplayWidth() - layoutParams.x > layoutParams.y) {
                    layoutParams.y = -chatheadSize / 2;
                } else {
                    layoutParams.x = getDisplayWidth() - chatheadSize / 2;
                }
            } else if (layoutParams.y >= getDisplayHeight() / 2) {
                if (getDisplayWidth() - layoutParams.x > getDisplayHeight()
                        - layoutParams.y) {
                    layoutParams.y = getDisplayHeight() - chatheadSize / 2;
                } else {
                    layoutParams.x = getDisplayWidth() - chatheadSize / 2;
                }
            }
        }

        try {
            windowManager.updateViewLayout(chatheadView, layoutParams);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the chathead view in the screen.
     */
    private void keepInScreen() {
        // Clamps each axis on its own, so at most half the icon can leave the top or left edge.
        // Past the right or bottom threshold, the value becomes screen size minus half the icon;
        // with width 1080 and a 150 px icon, x = 900 exceeds 780 and becomes 1005.
        if (layoutParams.x < -chatheadSize / 2) {
            layoutParams.x = -chatheadSize / 2;
        } else if (layoutParams.x > getDisplayWidth() - chatheadSize * 2) {
            layoutParams.x = getDisplayWidth() - chatheadSize / 2;
        }

        if (layoutParams.y < -chatheadSize / 2) {
            layoutParams.y = -chatheadSize / 2;
        } else if (layoutParams.y > getDisplayHeight() - chatheadSize) {
            layoutParams.y = getDisplayHeight() - chatheadSize / 2;
        }

        try {
            windowManager.updateViewLayout(chatheadView, layoutParams);
        } catch (Exception e) {
        }
    }

    public void resetPosition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            chatheadImageView.setAlpha(normalAlpha);
        }
        if (badgeView != null) {
            badgeView.setAlpha(1f);
        }
        FloatButton.this.invalidate();
        // Centres the button horizontally at the top: width 1080 and a 150 px icon give x = (1080
        // - 150) / 2 = 465.
        layoutParams.x = (getDisplayWidth() - chatheadSize) / 2;
        layoutParams.y = 0;
        try {
            windowManager.updateViewLayout(chatheadView, layoutParams);
        } catch (Exception e) {
        }
    }


}
