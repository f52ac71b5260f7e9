package com.valraren.gamesdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.valraren.gamesdk.fragments.UpdatePhoneFragment;

public class UpdatePhoneActivity extends SDKBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            try {
                Fragment fragment = new UpdatePhoneFragment();
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                // Extras may be null, leaving the fragment without arguments.
                fragment.setArguments(getIntent().getExtras());
                ft.add(R.id.container, fragment);
                ft.commit();

            } catch (Exception e) {

            }
        }
    }

}
