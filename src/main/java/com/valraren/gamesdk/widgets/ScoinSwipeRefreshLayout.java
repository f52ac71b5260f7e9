/*
 * Pull-to-refresh container that asks a list passed to setListView whether a downward pull should
 * scroll the list or start a refresh. It also hands sideways drags back to the children. If no
 * list is set, or the list is not visible, canChildScrollUp reports false, so refresh can start.
 * onInterceptTouchEvent records the down X; when a move drifts sideways past the touch slop, it
 * declines to intercept.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

public class ScoinSwipeRefreshLayout extends SwipeRefreshLayout {
    private AbsListView listView;
    private float downX;
    private int touchSlop;
    public ScoinSwipeRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScoinSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (listView == null || listView.getVisibility()!=View.VISIBLE) {
            return false;
        }
        return canListViewScrollUp(listView);
    }

    private static boolean canListViewScrollUp(AbsListView listView) {
        boolean canScroll = false;
        // Newer platforms ask the list directly; older ones fall back to checking the positions of
        // the first row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            canScroll = ViewCompat.canScrollVertically(listView, -1);
        } else {
            if (listView.getChildCount() > 0) {
                boolean firstItemVisible = listView.getFirstVisiblePosition() > 0;
                // A first child whose top sits above the top padding is partly scrolled off: a top
                // of -8 with padding 0 means the list can still scroll up.
                boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() < listView.getPaddingTop();
                canScroll = firstItemVisible || topOfFirstItemVisible;
            }
        }
        return canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = MotionEvent.obtain(ev).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 16 px and a down at x=100, a move to x=120 drifts by 20,
                // so this returns false and the children keep the gesture. Moves within the slop
                // go to the refresh logic.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
