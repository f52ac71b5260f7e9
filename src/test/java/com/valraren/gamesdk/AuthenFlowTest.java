package com.valraren.gamesdk;

import static com.valraren.gamesdk.FlowHelper.click;
import static com.valraren.gamesdk.FlowHelper.dialogMessage;
import static com.valraren.gamesdk.FlowHelper.fragment;
import static com.valraren.gamesdk.FlowHelper.settle;
import static com.valraren.gamesdk.FlowHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.valraren.gamesdk.fragments.AddPhoneFragment;
import com.valraren.gamesdk.fragments.ForgotPasswordLocalFragment;
import com.valraren.gamesdk.fragments.ReleaseAuthenFragment;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.util.AccountTypeConstants;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The login screen (AuthenActivity -> ReleaseAuthenFragment): password and Google logins, forgot password, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenFlowTest {

	/**
	 * Every login-success broadcast sent during the test; tests assert on how many arrived and on
	 * the session they carry.
	 */
	private final List<Intent> logins = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		FlowHelper.start();
		// The receiver is registered before any screen starts, so no login broadcast is missed.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logins.add(intent);
			}
		}, new IntentFilter("com.scoin.login.success"));
	}

	@After
	public void tearDown() {
		FlowHelper.stop();
	}

	@Test
	public void wrongPasswordShowsServerMessageAndRightOneSignsIn() {
		AuthenActivity activity = Robolectric.buildActivity(AuthenActivity.class).setup().get();
		assertTrue(fragment(activity) instanceof ReleaseAuthenFragment);

		type(activity, R.id.edt_username, "demo");
		type(activity, R.id.edt_password, "wrong");
		click(activity, R.id.btn_login);
		settle();
		assertEquals("Tên đăng nhập hoặc mật khẩu không đúng.", dialogMessage());
		assertFalse(activity.isFinishing());
		// A failed login sends no broadcast.
		assertTrue(logins.isEmpty());

		FlowHelper.pressOk();
		type(activity, R.id.edt_password, "123abc");
		click(activity, R.id.btn_login);
		settle();
		assertTrue(activity.isFinishing());
		// Exactly one broadcast per successful login, and the stored token matches the one it
		// carries.
		assertEquals(1, logins.size());
		ScoinSession session = logins.get(0).getParcelableExtra("com.valraren.gamesdk.user");
		assertNotNull(session);
		assertEquals("demo", session.userName);
		assertEquals(session.accessToken, SdkPreferences.getInstance().getAccessToken());
	}

	@Test
	public void forgotPasswordBySmsOtpThenNewPasswordSignsIn() throws Exception {
		// The forgot-password screen reads the stored game config.
		FlowHelper.saveConfig();
		AuthenActivity activity = Robolectric.buildActivity(AuthenActivity.class).setup().get();
		click(activity, R.id.tv_forgot_pw);
		// the user name in another case, with a space before it
		type(activity, R.id.edt_username, " Demo");
		click(activity, R.id.btn_next);
		settle();
		assertTrue(fragment(activity) instanceof ForgotPasswordLocalFragment);

		// The SMS comes from demo's phone, 0912345678.
		String otp = FlowHelper.smsAsScreenTells(activity, R.id.btn_sms_right, "0912345678");
		type(activity, R.id.edt_new_password, "newpass99");
		type(activity, R.id.edt_confirm_password, "newpass99");
		type(activity, R.id.edt_otp, otp);
		click(activity, R.id.btn_forgot_pw);
		settle();
		assertEquals("Chúc mừng bạn lấy lại mật khẩu thành công", dialogMessage());
		FlowHelper.pressOk();
		assertTrue(fragment(activity) instanceof ReleaseAuthenFragment);

		type(activity, R.id.edt_username, "demo");
		type(activity, R.id.edt_password, "newpass99");
		click(activity, R.id.btn_login);
		settle();
		assertEquals(1, logins.size());
	}

	@Test
	public void everyFifthLoginWithoutPhoneAsksForOneThenSignsIn() throws Exception {
		String token = FlowHelper.signInGoogle("g-3", "nophone@example.com").accessToken;
		// Gives the Google account a user name and password, so that it can log in from the
		// password form.
		FlowHelper.post("/api/user/create_openid_account", new JSONObject().put("token", token)
				.put("username", "nophone").put("password", "pass123"));
		// Clears the session so the login runs through the screen.
		SdkPreferences.getInstance().clearSession();
		// One below the interval, so the login below is the one that asks for a phone.
		SdkPreferences.getInstance().setLoginCount(AccountTypeConstants.ADD_PHONE_LOGIN_INTERVAL - 1);

		AuthenActivity activity = Robolectric.buildActivity(AuthenActivity.class).setup().get();
		type(activity, R.id.edt_username, "nophone");
		type(activity, R.id.edt_password, "pass123");
		click(activity, R.id.btn_login);
		settle();
		assertTrue(fragment(activity) instanceof AddPhoneFragment);
		// Nothing is broadcast until the phone is added.
		assertTrue(logins.isEmpty());

		type(activity, R.id.edt_phone, "0944555666");
		click(activity, R.id.btn_next);
		settle();
		type(activity, R.id.edt_otp, FlowHelper.smsAsScreenTells(activity, R.id.btn_sms_right, "0944555666"));
		click(activity, R.id.btn_update);
		settle();
		FlowHelper.pressOk();
		assertTrue(activity.isFinishing());
		assertEquals(1, logins.size());
		assertEquals("nophone", ((ScoinSession) logins.get(0).getParcelableExtra("com.valraren.gamesdk.user")).userName);
	}

	@Test
	public void googleButtonAsksAccountsPermissionThenSignsInWithChosenAccount() {
		Account account = new Account("player@gmail.com", "com.google");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(account);
		// With a token already set for the userinfo scopes, getAuthToken answers without an
		// authenticator.
		accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", "player@gmail.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenActivity.class);
		intent.putStringArrayListExtra("com.valraren.gamesdk.login.methods", new ArrayList<String>(Arrays.asList(
				ReleaseAuthenFragment.LOGIN_SCOIN, ReleaseAuthenFragment.LOGIN_GOOGLE)));
		AuthenActivity activity = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();

		click(activity, R.id.btn_login_gg);
		// 108 is the request code the Google button asks GET_ACCOUNTS with.
		assertEquals(108, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The permission result is delivered by hand, after granting, as the system dialog would.
		activity.onRequestPermissionsResult(108, new String[]{Manifest.permission.GET_ACCOUNTS},
				new int[]{PackageManager.PERMISSION_GRANTED});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();

		assertTrue(activity.isFinishing());
		assertEquals(1, logins.size());
		ScoinSession session = logins.get(0).getParcelableExtra("com.valraren.gamesdk.user");
		assertEquals("player@gmail.com", session.userName);
		assertEquals(session.accessToken, SdkPreferences.getInstance().getAccessToken());
	}

	@Test
	public void inReviewGoogleLoginWhoseTokenFailsGivesTheScreenBack() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account("player@gmail.com", "com.google"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenActivity.class)
				.putExtra("com.valraren.gamesdk.app.status", "InReview");
		AuthenActivity activity = Robolectric.buildActivity(AuthenActivity.class, intent).setup().get();
		click(activity, R.id.btn_gg);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals(activity.getString(R.string.maintain_error_message), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}
}
