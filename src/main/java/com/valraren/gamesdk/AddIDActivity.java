/*
 * Adds one of two ID fragments to the base activity's container, chosen by a boolean intent extra,
 * and does so only on first creation.
 */
package com.valraren.gamesdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.valraren.gamesdk.fragments.AddIdPassportFragment;
import com.valraren.gamesdk.fragments.UpdateIdFragment;

public class AddIDActivity extends SDKBaseActivity {

	private boolean isUpdateId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// On recreation the fragment manager restores the fragment it already holds, so adding
			// it here as well would stack a second copy.
			if (savedInstanceState == null) {
				// The extra defaults to false, so when the key is missing AddIdPassportFragment is
				// shown.
				isUpdateId = getIntent().getBooleanExtra("is_update_id", false);
				if (!isUpdateId) {
					Fragment fragment = new AddIdPassportFragment();
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.add(R.id.container, fragment);
					ft.commit();
				} else {
					Fragment fragment = new UpdateIdFragment();
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.add(R.id.container, fragment);
					ft.commit();
				}
			}
		} catch (Exception e) {
		}
	}

}
