package com.alterio.lovedance.auditionmobile;

import android.content.Intent;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.inface.SDKInterface;
import com.alterio.sdk.SDKInterfaceImpl;
import com.valraren.gamesdk.core.ScoinGameSDK;

/**
 * The launcher: the game shell's activity with the Scoin SDK as its SDK interface.
 */
public class MainActivity extends BaseActivity {

	@Override
	public Class<? extends SDKInterface> getSDKInterface() {
		// Must have a public no-argument constructor, as SDKInterface requires.
		return SDKInterfaceImpl.class;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also handed to the Scoin SDK, after BaseActivity has seen it.
		ScoinGameSDK.handleActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Likewise, permission results reach both.
		ScoinGameSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
