/*
 * On first creation, shows CreateAccBeforeRemoveOpenIdFragment in the container and hands it the
 * launching intent's extras as its arguments.
 */
package com.valraren.gamesdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.valraren.gamesdk.fragments.CreateAccBeforeRemoveOpenIdFragment;

public class CreateAccB4RemoveOpenIdAccActivity extends SDKBaseActivity {

	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();

			Fragment fragment = new CreateAccBeforeRemoveOpenIdFragment();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// If the intent has no extras, the fragment gets null arguments.
			fragment.setArguments(extras);
			ft.add(R.id.container, fragment).commit();

		}
	}
}
