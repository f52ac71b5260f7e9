/*
 * Base for the SDK's single-fragment activities. onCreate sets up a floating window with no title,
 * inflates activity_base and sizes the window from SdkHelper's screen class and the current
 * orientation. Subclasses must call super.onCreate before adding their fragment, because the
 * layout that provides R.id.container is set only here. onConfigurationChanged measures again and
 * applies the same fractions without inflating the layout, so the hosted fragment's views stay in
 * place.
 */
package com.valraren.gamesdk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.valraren.gamesdk.util.SdkHelper;

public class SDKBaseActivity extends FragmentActivity {

	/**
	 * Filled in again just before each setLayout call, on creation and on every configuration
	 * change.
	 */
	private DisplayMetrics displayMetrics;
	private int screenWidth, screenHeight;
	private String deviceType;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_NOT_TOUCH_MODAL passes touches outside the window's bounds to the windows behind
		// it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		deviceType = SdkHelper.getScreenSizeType(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// This must come before setContentView; the platform rejects a feature request once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Phones get the portrait lock and PhoneTheme, with no explicit window size.
		if (TextUtils.equals(deviceType, "phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.setTheme(R.style.PhoneTheme);
			setContentView(R.layout.activity_base);
		} else if (TextUtils.equals(deviceType, "tablet10")) {
			// Sizes are integer fractions of the display in pixels. A 10-inch tablet in portrait
			// at 1200x1920 gets 600x640; in landscape at 1920x1200 it gets 640x800.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_base);
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				setContentView(R.layout.activity_base);
				getWindow().setLayout(screenWidth / 3, screenHeight * 2 / 3);
			}
		} else { // other device types
			// Any other screen class, including a null type, falls through to here: two thirds
			// each way in portrait, and in landscape two fifths of the width by the full height
			// minus 50 px (1920x1080 gives 768x1030).
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_base);
				getWindow().setLayout(screenWidth * 2 / 3, screenHeight * 2 / 3);
			} else {
				setContentView(R.layout.activity_base);
				getWindow().setLayout(screenWidth * 2 / 5, screenHeight - 50);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		deviceType = SdkHelper.getScreenSizeType(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		// Phones only have the orientation lock applied again here; the theme and layout stay as
		// onCreate set them.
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
	}
}
