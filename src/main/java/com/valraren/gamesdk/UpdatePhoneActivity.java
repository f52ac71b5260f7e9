/*
 * Shows UpdatePhoneFragment with the intent extras. When a session parcel was passed in, finishing
 * the activity sends that session out as a local login-success broadcast.
 */
package com.valraren.gamesdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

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
                // The whole extras bundle goes to the fragment, including the session parcel that
                // finish reads again.
                fragment.setArguments(getIntent().getExtras());
                ft.add(R.id.container, fragment);
                ft.commit();

            } catch (Exception e) {

            }
        }
    }

    /** Opened by the login's device check with the session: the login is reported as it ends. */
    @Override
    public void finish() {
        Parcelable session = getIntent().getParcelableExtra("com.valraren.gamesdk.session");
        // The isFinishing check means a second call to finish does not send the broadcast again.
        if (session != null && !isFinishing()) {
            // LocalBroadcastManager delivers only inside this app's process, to receivers
            // registered for this action.
            Intent intent = new Intent("com.scoin.login.success");
            intent.putExtra("com.valraren.gamesdk.user", session);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // super.finish runs after the broadcast whether or not the broadcast was sent.
        super.finish();
    }

}
