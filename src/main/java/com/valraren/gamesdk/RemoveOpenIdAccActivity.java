/*
 * Hosts RemoveOpenIdFragment with the intent extras as its arguments and passes permission results
 * with request code 108 on to it.
 */
package com.valraren.gamesdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.valraren.gamesdk.fragments.RemoveOpenIdFragment;

public class RemoveOpenIdAccActivity extends SDKBaseActivity {

    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, while the fragment is added only when there is no saved state.
        extras = getIntent().getExtras();
        if (savedInstanceState == null) {

            Fragment fragment = new RemoveOpenIdFragment();
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            fragment.setArguments(extras);
            ft.add(R.id.container, fragment).commit();

        }
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // This is the same code AuthenActivity forwards; any other request code is ignored.
        if (requestCode == 108) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.container);

            // The instanceof check lets the cast succeed, and the result goes on only when the
            // container holds a RemoveOpenIdFragment.
            if (fragment != null && fragment instanceof RemoveOpenIdFragment) {
                ((RemoveOpenIdFragment) fragment)
                        .onRequestPermissionsResult(requestCode, permissions,
                                grantResults);
            }

        }
    }
}
