/*
 * Picks one of three security fragments from the intent extras and adds it to the container,
 * passing the whole extras bundle as its arguments. The choice depends on whether the user object
 * has hasAdvanceSecurity and on the foreigner flag.
 */
package com.valraren.gamesdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.valraren.gamesdk.fragments.AdvSecurityFragment;
import com.valraren.gamesdk.fragments.AdvSecurityNativeFragment;
import com.valraren.gamesdk.fragments.LockAccountForeignerFragment;
import com.valraren.gamesdk.models.UserInfo;

public class AdvanceSecurityActivity extends SDKBaseActivity {

	private boolean isForeigner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				// Both keys must be present; otherwise nothing is added and the container stays
				// empty.
				if (extras != null && extras.containsKey("is_foreigner")
						&& extras.containsKey("com.valraren.gamesdk.user")) {
					UserInfo user = (UserInfo) extras
							.get("com.valraren.gamesdk.user");
					// A null user, or one without hasAdvanceSecurity, gets AdvSecurityFragment
					// whatever the foreigner flag says.
					if (user != null && user.hasAdvanceSecurity) {
						// nguoi nuoc ngoai
						isForeigner = extras.getBoolean("is_foreigner");
						// False selects AdvSecurityNativeFragment and true selects
						// LockAccountForeignerFragment.
						if (!isForeigner) {
							Fragment fragment = new AdvSecurityNativeFragment();
							FragmentTransaction ft = getSupportFragmentManager()
									.beginTransaction();
							fragment.setArguments(extras);
							ft.add(R.id.container, fragment);
							ft.commit();
						} else {
							Fragment fragment = new LockAccountForeignerFragment();
							FragmentTransaction ft = getSupportFragmentManager()
									.beginTransaction();
							fragment.setArguments(extras);
							ft.add(R.id.container, fragment);
							ft.commit();
						}

					} else {
						Fragment fragment = new AdvSecurityFragment();
						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();
						fragment.setArguments(extras);
						ft.add(R.id.container, fragment);
						ft.commit();
					}
				}

			}

		} catch (Exception e) {
		}

	}

}
