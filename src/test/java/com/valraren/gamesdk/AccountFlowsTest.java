package com.valraren.gamesdk;

import static com.valraren.gamesdk.FlowHelper.click;
import static com.valraren.gamesdk.FlowHelper.dialogMessage;
import static com.valraren.gamesdk.FlowHelper.fragment;
import static com.valraren.gamesdk.FlowHelper.settle;
import static com.valraren.gamesdk.FlowHelper.submitAndConfirm;
import static com.valraren.gamesdk.FlowHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.valraren.gamesdk.fragments.AddPhoneForeignerFragment;
import com.valraren.gamesdk.fragments.AdvSecurityNativeFragment;
import com.valraren.gamesdk.fragments.AddPhoneNativeFragment;
import com.valraren.gamesdk.fragments.ReleaseAuthenFragment;
import com.valraren.gamesdk.fragments.UpdatePhoneNativeFragment;
import com.facebook.GraphRequest;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.models.LoginMode;
import com.valraren.gamesdk.models.LoginProvider;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.UserInfo;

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

import java.util.Arrays;

/** The account screens that UserInfoFragment opens, driven against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {

	/**
	 * The signed-in account's access token; userInfo() and info() read the account through it, so
	 * every test sets it before calling them.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server and a cleared session, so accounts changed by one test do
		// not leak into the next.
		FlowHelper.start();
	}

	@After
	public void tearDown() {
		FlowHelper.stop();
	}

	@Test
	public void updatePhoneBySmsOtp() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdatePhoneActivity.class)
				.putExtra("com.valraren.gamesdk.user", userInfo());
		UpdatePhoneActivity activity = Robolectric.buildActivity(UpdatePhoneActivity.class, intent).setup().get();
		type(activity, R.id.edt_phone, "0911222333");
		click(activity, R.id.btn_continue);
		settle();
		assertTrue(fragment(activity) instanceof UpdatePhoneNativeFragment);

		// The SMS is sent from the new number, so the OTP is texted back to it.
		String otp = FlowHelper.smsAsScreenTells(activity, R.id.btn_sms_right, "0911222333");
		// 0912345678 is the demo account's phone, which the screen asks for as the current one.
		type(activity, R.id.edt_current_phone, "0912345678");
		type(activity, R.id.edt_id, "001099012345");
		type(activity, R.id.edt_otp, otp);
		submitAndConfirm(activity, R.id.btn_update, "Chúc mừng bạn đã cập nhật thông tin thành công");
		assertEquals("0911222333", info().getString("mobile"));
	}

	@Test
	public void addPhoneBySmsOtpAndForeignPhoneByMissedCall() throws Exception {
		// A new Google account starts with no phone, so the add-phone screen is offered.
		token = FlowHelper.signInGoogle("g-1", "gamer@example.com").accessToken;
		AddPhoneActivity activity = addPhoneActivity();
		type(activity, R.id.edt_phone, "0933444555");
		click(activity, R.id.btn_next);
		settle();
		assertTrue(fragment(activity) instanceof AddPhoneNativeFragment);
		type(activity, R.id.edt_otp, FlowHelper.smsAsScreenTells(activity, R.id.btn_sms_right, "0933444555"));
		submitAndConfirm(activity, R.id.btn_update, "Chúc mừng bạn đã cập nhật thông tin thành công");
		assertEquals("0933444555", info().getString("mobile"));

		// A foreign number is verified by a missed call, asked for when its screen opens.
		token = FlowHelper.signInGoogle("g-2", "traveller@example.com").accessToken;
		activity = addPhoneActivity();
		type(activity, R.id.edt_phone, "+447700900123");
		click(activity, R.id.btn_next);
		settle();
		assertTrue(fragment(activity) instanceof AddPhoneForeignerFragment);
		// No SMS button is pressed here: the OTP is read from the outbox entry made when the
		// foreigner screen opened.
		type(activity, R.id.edt_otp, FlowHelper.lastOtp("+447700900123"));
		submitAndConfirm(activity, R.id.btn_update, "Chúc mừng bạn đã cập nhật thông tin thành công");
		assertEquals("+447700900123", info().getString("mobile"));
	}

	@Test
	public void addIdThenUpdateId() throws Exception {
		token = FlowHelper.signIn("john", "123abc").accessToken;
		AddIDActivity activity = addIdActivity(false);
		type(activity, R.id.edt_phone, "+14155550100");
		type(activity, R.id.edt_connected_email, "john@example.com");
		// Only digits with at most one capital letter make an ID number.
		type(activity, R.id.edt_id, "*******");
		click(activity, R.id.btn_complete);
		settle();
		// A rejected ID shows a field error and no dialog.
		assertNotNull(((TextView) activity.findViewById(R.id.edt_id)).getError());
		assertNull(dialogMessage());
		type(activity, R.id.edt_id, "B7654321");
		submitAndConfirm(activity, R.id.btn_complete, "Chúc mừng bạn đã cập nhật thông tin thành công !");
		assertEquals("B7654321", info().getString("id_number"));

		// Update mode needs the current ID to match the one just stored.
		activity = addIdActivity(true);
		type(activity, R.id.edt_new_id, "C1234567");
		type(activity, R.id.edt_current_id, "B7654321");
		type(activity, R.id.edt_phone, "+14155550100");
		type(activity, R.id.edt_connected_email, "john@example.com");
		submitAndConfirm(activity, R.id.btn_complete, "Chúc mừng bạn đã cập nhật thông tin thành công !");
		assertEquals("C1234567", info().getString("id_number"));
	}

	@Test
	public void lockThenUnlockBySmsOtp() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		// The first pass expects is_locked true, the second expects it back to false; both use an
		// OTP texted from the account's phone.
		for (String done : new String[]{"khóa", "mở khóa"}) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvanceSecurityActivity.class)
					.putExtra("is_foreigner", false).putExtra("com.valraren.gamesdk.user", userInfo());
			AdvanceSecurityActivity activity = Robolectric.buildActivity(AdvanceSecurityActivity.class, intent).setup().get();
			assertTrue(fragment(activity) instanceof AdvSecurityNativeFragment);
			type(activity, R.id.edt_otp, FlowHelper.smsAsScreenTells(activity, R.id.btn_sms_right, "0912345678"));
			submitAndConfirm(activity, R.id.btn_update, "Chúc mừng bạn đã " + done + " cập nhật thông tin thành công");
			assertEquals(done.equals("khóa"), info().getBoolean("is_locked"));
		}
	}

	@Test
	public void removeLinkedAccountsConfirmedWithFacebookOrSmsOtp() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		// The Facebook link is made straight on the server with GraphRequest's STANDIN_ values.
		FlowHelper.post("/api/user/link_facebook", new JSONObject().put("token", token)
				.put("facebook_id", GraphRequest.STANDIN_USER_ID).put("email", GraphRequest.STANDIN_USER_EMAIL).put("name", GraphRequest.STANDIN_USER_NAME));
		RemoveOpenIdAccActivity activity = removeOpenIdScreen(LoginProvider.FACEBOOK);
		click(activity, R.id.rd_facebook);
		click(activity, R.id.btn_complete);
		settle();
		// The Facebook unlink needs no OTP: it ends with a toast and the screen closes.
		assertEquals("Hủy kết nối Facebook thành công", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// An unlinked provider reads as an empty string, not a missing key.
		assertEquals("", info().getString("facebook"));

		// A Google link removed with an OTP asked for by SMS from the account's phone.
		FlowHelper.post("/api/user/link_google", new JSONObject().put("token", token).put("google_id", "g-9").put("email", "demo@gmail.com"));
		activity = removeOpenIdScreen(LoginProvider.GOOGLE);
		click(activity, R.id.rd_phone);
		click(activity, R.id.btn_complete);
		type(activity, R.id.edt_otp, FlowHelper.smsAsScreenTells(activity, R.id.btn_sms_right, "0912345678"));
		submitAndConfirm(activity, R.id.btn_complete, "Gỡ tài khoản thành công");
		assertEquals("", info().getString("google"));
	}

	@Test
	public void changePasswordSignsInAgainWithTheNewOne() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		UpdatePassActivity activity = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
		type(activity, R.id.edt_old_password, "123abc");
		type(activity, R.id.edt_new_password, "newpass77");
		type(activity, R.id.edt_confirm_password, "newpass77");
		click(activity, R.id.btn_complete);
		settle();
		assertEquals("Chúc mừng bạn đã cập nhật mật khẩu thành công ", dialogMessage());
		FlowHelper.pressOk();
		settle();
		assertTrue(activity.isFinishing());
		// After the change the SDK signs in again and stores a new session; the old token is
		// replaced so that info() reads the live account.
		String newToken = SdkPreferences.getInstance().getAccessToken();
		assertNotEquals(token, newToken);
		token = newToken;
		assertEquals("demo", info().getString("username"));
		// The server accepts the new password for a plain login as well.
		assertTrue(FlowHelper.post("/api/user/login", new JSONObject().put("username", "demo").put("password", "newpass77")).getBoolean("status"));
	}

	@Test
	public void anOtpNotGivenOutIsRefusedAndTheScreenStays() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvanceSecurityActivity.class)
				.putExtra("is_foreigner", false).putExtra("com.valraren.gamesdk.user", userInfo());
		AdvanceSecurityActivity lock = Robolectric.buildActivity(AdvanceSecurityActivity.class, intent).setup().get();
		// 123456 was never requested, so the server refuses it.
		type(lock, R.id.edt_otp, "123456");
		click(lock, R.id.btn_update);
		settle();
		assertEquals("Mã OTP không đúng hoặc đã hết hạn.", ShadowToast.getTextOfLatestToast());
		assertStays(lock);
		assertFalse(info().getBoolean("is_locked"));

		// The OTP texted to the new number is the only one that adds it.
		AddPhoneActivity add = addPhoneActivity();
		type(add, R.id.edt_phone, "0933444555");
		click(add, R.id.btn_next);
		settle();
		String given = FlowHelper.lastOtp("0933444555");
		// Picks a six-digit code that differs from the one texted, whatever that one is.
		type(add, R.id.edt_otp, given.equals("000000") ? "111111" : "000000");
		click(add, R.id.btn_update);
		settle();
		assertEquals("Mã OTP không đúng hoặc đã hết hạn.", ShadowToast.getTextOfLatestToast());
		assertStays(add);
		assertTrue(fragment(add) instanceof AddPhoneNativeFragment);
		// A refused OTP leaves the account's phone unchanged.
		assertEquals("0912345678", info().getString("mobile"));
	}

	@Test
	public void expiredSessionReopensTheLoginScreenWithItsLoginMethods() throws Exception {
		// Stores the game config first, since the relogin intent takes its login methods from
		// config.sdk.
		FlowHelper.saveConfig();
		FlowHelper.signIn("demo", "123abc");
		// Replaces the real session with one whose token the server does not know, so the next
		// call reports an expired session.
		SdkPreferences.getInstance().saveSession(expiredSession());
		UpdatePassActivity activity = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
		type(activity, R.id.edt_old_password, "123abc");
		type(activity, R.id.edt_new_password, "newpass77");
		type(activity, R.id.edt_confirm_password, "newpass77");
		click(activity, R.id.btn_complete);
		settle();
		Intent relogin = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthenActivity.class.getName(), relogin.getComponent().getClassName());
		// The login methods come from the stored config, in its order.
		assertEquals(Arrays.asList("LOGIN_SCOIN", "LOGIN_GG", "LOGIN_CHANNEL"),
				relogin.getStringArrayListExtra("com.valraren.gamesdk.login.methods"));

		AuthenActivity login = Robolectric.buildActivity(AuthenActivity.class, relogin).setup().get();
		assertTrue(fragment(login) instanceof ReleaseAuthenFragment);
		for (int id : new int[]{R.id.edt_username, R.id.btn_login_gg, R.id.btn_login_channel}) {
			assertTrue(login.findViewById(id).isShown());
		}

		// The add-ID screen reads the same stored config.
		AddIDActivity addId = addIdActivity(false);
		type(addId, R.id.edt_id, "B7654321");
		type(addId, R.id.edt_phone, "0912345678");
		type(addId, R.id.edt_connected_email, "demo@example.com");
		click(addId, R.id.btn_complete);
		settle();
		// The add-ID screen must start the same relogin intent; Bundle has no value equality, so
		// the extras are compared as strings.
		assertEquals(relogin.getExtras().toString(), shadowOf(addId).getNextStartedActivity().getExtras().toString());
	}

	@Test
	public void progressShownAfterARotationBelongsToTheRotatedScreen() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		// recreate() before any input, so the progress dialog is opened by the recreated activity.
		UpdatePassActivity activity = Robolectric.buildActivity(UpdatePassActivity.class).setup().recreate().get();
		type(activity, R.id.edt_old_password, "123abc");
		type(activity, R.id.edt_new_password, "newpass77");
		type(activity, R.id.edt_confirm_password, "newpass77");
		click(activity, R.id.btn_complete);
		settle();
		Dialog progress = null;
		// Keeps the last ProgressDialog shown; if none was shown, progress stays null and the
		// assertion below throws.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog) progress = shown;
		}
		// The dialog's context must wrap the live activity, not the destroyed one.
		assertSame(activity, ((ContextWrapper) progress.getContext()).getBaseContext());
	}

	@Test
	public void addPhoneOpenedWithoutExtrasTakesAForeignNumber() {
		// No extras and no session: the foreign number still routes to the foreigner fragment.
		AddPhoneActivity activity = Robolectric.buildActivity(AddPhoneActivity.class).setup().get();
		type(activity, R.id.edt_phone, "+447700900123");
		click(activity, R.id.btn_next);
		settle();
		assertTrue(fragment(activity) instanceof AddPhoneForeignerFragment);
	}

	@Test
	public void smsButtonOnADeviceWithoutAnSmsAppSaysSo() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		RemoveOpenIdAccActivity activity = removeOpenIdScreen(LoginProvider.GOOGLE);
		click(activity, R.id.rd_phone);
		click(activity, R.id.btn_complete);
		// With checkActivities on, starting an intent no activity resolves throws
		// ActivityNotFoundException, as on a device with no SMS app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(activity, R.id.btn_sms_right);
		assertEquals(activity.getString(R.string.error_cant_send_sms), ShadowToast.getTextOfLatestToast());
	}

	/** The Google unlink whose token is not given (authenticator error, consent declined) gives the screen back. */
	@Test
	public void googleUnlinkWithoutATokenClosesItsProgress() throws Exception {
		token = FlowHelper.signIn("demo", "123abc").accessToken;
		FlowHelper.post("/api/user/link_google", new JSONObject().put("token", token).put("google_id", "g-9").put("email", "demo@gmail.com"));
		// GET_ACCOUNTS is granted so that the account chooser lists the linked Google account.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account("demo@gmail.com", "com.google"));
		RemoveOpenIdAccActivity activity = removeOpenIdScreen(LoginProvider.GOOGLE);
		click(activity, R.id.rd_google);
		// no authenticator answers for the account
		click(activity, R.id.btn_complete);
		// Picks the only listed account.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals(activity.getString(R.string.maintain_error_message), ShadowToast.getTextOfLatestToast());
		assertStays(activity);

		// the account's consent screen, declined
		shadowOf(accounts).addAuthenticator("com.google");
		click(activity, R.id.btn_complete);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Declining consent must also give the screen back.
		shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertStays(activity);
	}

	// ---------------------------------------------------------------- helpers

	private static ScoinSession expiredSession() {
		ScoinSession session = new ScoinSession();
		session.userId = "1001";
		session.userName = "demo";
		session.accessToken = "expired-session-demo";
		return session;
	}

	/**
	 * The screen stays open, with no alert and no progress dialog still showing.
	 */
	private static void assertStays(FragmentActivity activity) {
		assertFalse(activity.isFinishing());
		assertNull(dialogMessage());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertFalse(progress != null && progress.isShowing());
	}

	private static AddIDActivity addIdActivity(boolean update) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddIDActivity.class).putExtra("is_update_id", update);
		return Robolectric.buildActivity(AddIDActivity.class, intent).setup().get();
	}


	private static AddPhoneActivity addPhoneActivity() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPhoneActivity.class)
				.putExtra("com.valraren.gamesdk.update_type", LoginMode.PROFILE);
		return Robolectric.buildActivity(AddPhoneActivity.class, intent).setup().get();
	}

	/** The screen that removes the given linked account, with the new ID number typed. */
	private RemoveOpenIdAccActivity removeOpenIdScreen(LoginProvider provider) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoveOpenIdAccActivity.class)
				.putExtra("com.valraren.gamesdk.user", userInfo()).putExtra("com.valraren.openid.acc.type", provider);
		RemoveOpenIdAccActivity activity = Robolectric.buildActivity(RemoveOpenIdAccActivity.class, intent).setup().get();
		type(activity, R.id.edt_new_id, "001099012345");
		return activity;
	}

	/** The account as the server tells it (what UserInfoFragment hands to the screens). */
	private UserInfo userInfo() throws Exception {
		return UserInfo.fromJson(FlowHelper.post("/api/user/info", new JSONObject().put("token", token)));
	}

	private JSONObject info() throws Exception {
		return FlowHelper.post("/api/user/info", new JSONObject().put("token", token)).getJSONObject("data");
	}
}
