package com.valraren.gamesdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.AddPhoneFragment;

/**
 * Hosts the add-phone screen; the extras (com.valraren.gamesdk.update_type) become its arguments.
 */
public class AddPhoneActivity extends SDKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation. After recreation the fragment manager restores the fragment, and
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = new AddPhoneFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		}
	}
}
