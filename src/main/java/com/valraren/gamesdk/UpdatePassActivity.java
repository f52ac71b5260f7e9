package com.valraren.gamesdk;

import android.os.Bundle;

import com.valraren.gamesdk.fragments.UpdatePasswordFragment;

/**
 * Hosts the change-password screen.
 */
public class UpdatePassActivity extends SDKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First creation only; the fragment manager restores it after recreation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new UpdatePasswordFragment()).commit();
		}
	}
}
