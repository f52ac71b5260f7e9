/*
 * Shows a floating window with two tabs, sized by the screen class that SdkHelper reports and by
 * the orientation. onCreate and onConfigurationChanged both run the same sizing and then rebuild
 * the layout, adapter, pager and tab indicator, so a change to one must be matched in the other.
 * FloatPagerAdapter supplies a notification list and a support list, and the back button closes
 * the activity.
 */
package com.valraren.gamesdk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.valraren.gamesdk.fragments.NotificationListFragment;
import com.valraren.gamesdk.fragments.SupportListFragment;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.widgets.TabPageIndicator;

public class FloatActivity extends FragmentActivity implements
		OnClickListener {

	private ViewPager pager;
	private TabPageIndicator indicator;

	/**
	 * The tab titles; their count sets the adapter's page count, and getPageTitle wraps any
	 * position modulo this length.
	 */
	private static final String[] CONTENT = new String[] { "THÔNG BÁO",
			"HỖ TRỢ" };

	/**
	 * btnBack de back ve man chinh
	 */
	private ImageButton btnBack;

	/**
	 * Adapter cho pager
	 */
	private FloatPagerAdapter adapter;

	/**
	 * Measured again on every configuration change, so the window size follows the current
	 * display.
	 */
	private DisplayMetrics displaymetrics;
	private String deviceType;
	private int screenWidth, screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_NOT_TOUCH_MODAL sends touches outside this window's bounds to the windows behind
		// it, so the screen around the floating panel still takes input.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		deviceType = SdkHelper.getScreenSizeType(this);
		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		// requestWindowFeature has to run before setContentView, which each branch below calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Phones are locked to portrait with PhoneTheme and get no setLayout call, so the theme
		// decides the window size.
		if (TextUtils.equals(deviceType, "phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.setTheme(R.style.PhoneTheme);
			setContentView(R.layout.activity_float);
		} else if (TextUtils.equals(deviceType, "tablet10")) {
			// On 10-inch tablets, portrait is half the width by a third of the height (1200x1920
			// gives 600x640), and landscape is a third of the width by two thirds of the height.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth / 3, (screenHeight * 2 / 3));
			}
		} else { // other device types
			// Every other screen class, including a null type, gets two thirds each way in
			// portrait. In landscape it gets two fifths of the width and the full height minus 50
			// px, so 1920x1080 gives 768x1030.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth * 2 / 3, (screenHeight * 2 / 3));
			} else {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth * 2 / 5, screenHeight - 50);
			}
		}

		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		adapter = new FloatPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps one page alive on each side of the current one, so with two tabs both fragments
		// stay created.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(adapter);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		if (pager != null) {
			indicator.setViewPager(pager);
		}

	}

	/**
	 * Called only when the manifest lets the activity handle the change itself. It repeats
	 * onCreate's sizing, and because setContentView replaces every view, the pager and indicator
	 * are looked up again and given a new adapter.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		deviceType = SdkHelper.getScreenSizeType(this);
		displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		if (TextUtils.equals(deviceType, "phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.setTheme(R.style.PhoneTheme);
			setContentView(R.layout.activity_float);
		} else if (TextUtils.equals(deviceType, "tablet10")) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth / 3, (screenHeight * 2 / 3));
			}
		} else { // other device types
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth * 2 / 3, (screenHeight * 2 / 3));
			} else {
				setContentView(R.layout.activity_float);
				getWindow().setLayout(screenWidth * 2 / 5, screenHeight - 50);
			}
		}

		adapter = new FloatPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(adapter);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		if (pager != null) {
			indicator.setViewPager(pager);
		}
	}

	/**
	 * FragmentStatePagerAdapter keeps only the saved state of pages outside the offscreen range
	 * and creates fresh fragments through getItem when they come back.
	 */
	class FloatPagerAdapter extends FragmentStatePagerAdapter {
		public FloatPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 and 1 map to the two lists; getCount keeps positions in that range, so
			// the null return is not reached.
			if (position == 0) {
				return new NotificationListFragment();
			} else if (position == 1) {
				return new SupportListFragment();
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT for any non-negative position.
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only btn_back is registered with this listener, and it closes the window.
		if (id == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
