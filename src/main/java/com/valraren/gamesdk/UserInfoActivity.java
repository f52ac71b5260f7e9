/*
 * Shows the account screen as a tab pager, with the window sized the same way as the SDK's other
 * windows. After sizing, the account type stored in SdkPreferences decides what is shown. Types 0
 * and 2 get three tabs: account info, transactions and devices. AccountTypeConstants.QUICK_LOGIN
 * starts QuickLoginUserUpdateActivity and finishes this activity, and any other type leaves the
 * pager without an adapter. onConfigurationChanged resizes the window and installs a new adapter
 * without inflating the layout again.
 */
package com.valraren.gamesdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.valraren.gamesdk.fragments.TransactionHistoryFragment;
import com.valraren.gamesdk.fragments.UserInfoFragment;
import com.valraren.gamesdk.fragments.DeviceHistoryFragment;
import com.valraren.gamesdk.util.AccountTypeConstants;
import com.valraren.gamesdk.util.SdkHelper;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.widgets.TabPageIndicator;

public class UserInfoActivity extends FragmentActivity {

	private TabPageIndicator tabIndicator;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * Three tab titles; their length is the adapter's page count, and getPageTitle takes positions
	 * modulo it.
	 */
	private static final String[] tabTitles = new String[] { "TÀI KHOẢN",
			"GIAO DỊCH", "KẾT NỐI" };

	private DisplayMetrics displayMetrics;
	private int screenWidth, screenHeight;
	private String deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		deviceType = SdkHelper.getScreenSizeType(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Phones are forced to portrait with PhoneTheme. Other screen classes get a window sized
		// as a fraction of the display; a 10-inch tablet in portrait at 1200x1920 gets 600x640.
		if (TextUtils.equals(deviceType, "phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.setTheme(R.style.PhoneTheme);
			setContentView(R.layout.activity_user_info);
		} else if (TextUtils.equals(deviceType, "tablet10")) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_user_info);
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				setContentView(R.layout.activity_user_info);
				getWindow().setLayout(screenWidth / 3, screenHeight * 2 / 3);
			}
		} else { // other device types
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_user_info);
				getWindow().setLayout(screenWidth * 2 / 3, screenHeight * 2 / 3);
			} else {
				setContentView(R.layout.activity_user_info);
				getWindow().setLayout(screenWidth * 2 / 5, screenHeight - 50);
			}
		}

		// init(this) gives the preferences singleton a context before getAccountType is read; the
		// type is read only once, at creation.
		SdkPreferences prefs = SdkPreferences.getInstance().init(this);
		int accountType = prefs.getAccountType();

		// 0 and 2 are compared as literal values, and only these two types get the tab view and
		// adapter.
		if (accountType == 0
				|| accountType == 2) {

			pagerAdapter = new UserInfoPagerAdapter(
					getSupportFragmentManager());
			viewPager = (ViewPager) findViewById(R.id.pager);
			// Keeps the pages next to the current one loaded, so at position 0 the first two tabs
			// are created together.
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(pagerAdapter);
			tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
			if (viewPager != null) {
				tabIndicator.setViewPager(viewPager);
			}

		} else if (accountType == AccountTypeConstants.QUICK_LOGIN) {
			// neu quick login cap nhap acc
			Intent intent = new Intent(this,
					QuickLoginUserUpdateActivity.class);
			intent.putExtra("com.valraren.gamesdk.acc.type",
					AccountTypeConstants.QUICK_LOGIN);
			// finish follows startActivity, so pressing back on the update screen does not return
			// to this activity's empty pager.
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only codes 101 and 102 are forwarded; the result goes on only when the fragment found in
		// R.id.container is a UserInfoFragment, and any other result is dropped.
		if (requestCode == 101 || requestCode == 102) {
			Fragment f = getSupportFragmentManager().findFragmentById(
					R.id.container);
			if (f != null && f instanceof UserInfoFragment) {
				((UserInfoFragment) f).onActivityResult(requestCode,
						resultCode, data);
			}
		}
	}

	/**
	 * Uses the same fractions as onCreate. The layout is not inflated again and the account-type
	 * check is not repeated, so a new adapter is set on the existing pager whatever the account
	 * type.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		deviceType = SdkHelper.getScreenSizeType(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		if (TextUtils.equals(deviceType, "phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (TextUtils.equals(deviceType, "tablet10")) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				getWindow().setLayout(screenWidth / 3, screenHeight * 2 / 3);
			}
		} else { // other device types
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getWindow().setLayout(screenWidth * 2 / 3, screenHeight * 2 / 3);
			} else {
				getWindow().setLayout(screenWidth * 2 / 5, screenHeight - 50);
			}
		}

		pagerAdapter = new UserInfoPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		if (viewPager != null) {
			tabIndicator.setViewPager(viewPager);
		}
	}

	/**
	 * FragmentPagerAdapter detaches pages that leave the offscreen range instead of destroying
	 * them, so getItem runs only for a page the manager does not already hold.
	 */
	class UserInfoPagerAdapter extends FragmentPagerAdapter {
		public UserInfoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0, 1 and 2 map to the three tabs; getCount returns 3, so the null return
			// is not reached.
			if (position == 0) {
				return new UserInfoFragment();
			} else if (position == 1) {
				return new TransactionHistoryFragment();
			} else if (position == 2) {
				return new DeviceHistoryFragment();
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position % tabTitles.length];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}
	}

}
