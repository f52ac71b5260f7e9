/*
 * Chooses the login fragment from an app status extra and passes permission results with request
 * code 108 on to the release fragment. Status InReview shows InReviewLoginFragment, while Release
 * or a missing key shows ReleaseAuthenFragment.
 */
package com.valraren.gamesdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.valraren.gamesdk.fragments.InReviewLoginFragment;
import com.valraren.gamesdk.fragments.ReleaseAuthenFragment;

public class AuthenActivity extends SDKBaseActivity {
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras != null
					&& extras.containsKey("com.valraren.gamesdk.app.status")) {
				String status = extras.getString("com.valraren.gamesdk.app.status");
				// TextUtils.equals accepts a null status. Any value other than the two handled
				// here, including a key stored with a null value, leaves the container empty.
				if (TextUtils.equals(status, "InReview")) {
					InReviewLoginFragment authenFragment = new InReviewLoginFragment();
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					authenFragment.setArguments(extras);
					ft.add(R.id.container, authenFragment).commit();
				} else if (TextUtils.equals(status, "Release")) { // Release
					ReleaseAuthenFragment authenFragment = new ReleaseAuthenFragment();
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					authenFragment.setArguments(extras);
					ft.add(R.id.container, authenFragment).commit();
				}
			} else { // no app status given: release flow
				// The extras may be null in this branch, so the fragment can receive null
				// arguments.
				ReleaseAuthenFragment authenFragment = new ReleaseAuthenFragment();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				authenFragment.setArguments(extras);
				ft.add(R.id.container, authenFragment).commit();
			}
		}
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Results with any other request code are dropped and reach no fragment.
		if (requestCode == 108) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.container);

			// Only the fragment now in the container receives the result, and only if it is a
			// ReleaseAuthenFragment; while InReviewLoginFragment is shown, the result is ignored.
			if (fragment != null && fragment instanceof ReleaseAuthenFragment) {
				((ReleaseAuthenFragment) fragment)
						.onRequestPermissionsResult(requestCode, permissions,
								grantResults);
			}

		}
	}
}
