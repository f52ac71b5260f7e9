package com.valraren.gamesdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.IssueComposeFragment;

/**
 * Hosts the support-ticket form and hands the picture results (101, 102) on to it.
 */
public class ComposeSupportActivity extends SDKBaseActivity {

	private static int requestCodeFirst = 101;
	private static int requestCodeSecond = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new IssueComposeFragment()).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.container);
		// Forwarded only for the two picture requests, and only while the form is the fragment
		// shown. Other results stop here.
		if (f != null && f instanceof IssueComposeFragment
				&& (requestCode == requestCodeFirst || requestCode == requestCodeSecond)) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}
}
