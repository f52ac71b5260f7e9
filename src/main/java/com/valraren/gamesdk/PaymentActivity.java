package com.valraren.gamesdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.valraren.gamesdk.fragments.InAppPurchaseFragment;
import com.valraren.gamesdk.fragments.PaymentMethodFragment;

/**
 * Hosts the payment-method chooser; the extras (com.valraren.gamesdk.partner.info) become its
 * arguments. The Google Play purchase result (request 10001) is handed on to the purchase screen.
 */
public class PaymentActivity extends SDKBaseActivity {

	private static final int REQUEST_PURCHASE = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First creation only; on recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			Fragment fragment = new PaymentMethodFragment();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// Arguments are set before the fragment is added.
			fragment.setArguments(getIntent().getExtras());
			ft.add(R.id.container, fragment);
			ft.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handed on only while InAppPurchaseFragment is the fragment in the container. Otherwise
		// the purchase result is dropped here.
		if (requestCode == REQUEST_PURCHASE) {
			Fragment f = getSupportFragmentManager().findFragmentById(
					R.id.container);
			if (f != null && f instanceof InAppPurchaseFragment) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
