package com.alterio.autoupdate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal pager for the splash pictures: every page is one view width wide.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void gotoPage(int page) {
		// Page n starts at n view widths: page 2 at width 720 scrolls to x = 1440. Before layout
		// getWidth() is 0, so every page scrolls to 0.
		smoothScrollTo(page * getWidth(), 0);
	}
}
