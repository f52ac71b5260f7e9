package com.alterio.common.inface;

import android.content.Context;
import android.os.Bundle;

/**
 * A platform SDK as SDKManager drives it. Implementations need a public no-argument constructor.
 */
public interface SDKInterface {
	void init();

	void login();

	/**
	 * Mark an implementation with HasNoPayFaceUI when the SDK shows its own payment UI.
	 */
	void pay(int amount, Context context);

	void logout();

	void changeAccount();

	void facebookInviter(Bundle data);

	void expandMessage(int code);
}
