package com.valraren.gamesdk;

import static com.valraren.gamesdk.FlowHelper.click;
import static com.valraren.gamesdk.FlowHelper.dialogMessage;
import static com.valraren.gamesdk.FlowHelper.settle;
import static com.valraren.gamesdk.FlowHelper.submitAndConfirm;
import static com.valraren.gamesdk.FlowHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInService;
import com.valraren.gamesdk.callback.OnGetUserBalanceListener;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.core.ScoinReceiver;
import com.valraren.gamesdk.fragments.CardPaymentFragment;
import com.valraren.gamesdk.fragments.InAppPurchaseFragment;
import com.valraren.gamesdk.fragments.ScoinPaymentFragment;
import com.valraren.gamesdk.fragments.SmsPaymentFragment;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.models.StatusMessage;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The payment screens (PaymentActivity -> PaymentMethodFragment -> a method) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest {

	/**
	 * JUnit makes a new instance per test, so this list starts empty in every test. Only the
	 * receiver registered in setUp adds to it.
	 */
	private final List<ScoinTransResult> paid = new ArrayList<ScoinTransResult>();

	@Before
	public void setUp() throws Exception {
		FlowHelper.start();
		FlowHelper.signIn("demo", "123abc");
		// The game's receiver, registered as SDKInterfaceImpl registers VNScoinReceiver.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new ScoinReceiver() {
			@Override
			public void onLoginSuccess(ScoinSession user) {
			}

			@Override
			public void onLogoutSuccess() {
			}

			@Override
			public void onPaymentSuccess(ScoinTransResult result) {
				// Only broadcasts with the action "com.scoin.payment.success" get here, because of
				// the filter below. The login and logout callbacks are left empty.
				paid.add(result);
			}
		}, new IntentFilter("com.scoin.payment.success"));
	}

	@After
	public void tearDown() {
		FlowHelper.stop();
	}

	/** Opens the payment screen as ScoinGameSDK.makePayment does and picks the method by its label. */
	private PaymentActivity openMethod(int label) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
				.putExtra("com.valraren.gamesdk.partner.info", "server1|role7");
		PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		// The method list is filled after setup, so it must settle before it is searched.
		settle();
		ListView methods = (ListView) activity.findViewById(R.id.list_payment_method);
		String name = activity.getString(label);
		// Rows are matched by their label text, not their position, so the server may order the
		// methods freely. Null rows are skipped.
		for (int i = 0; i < methods.getCount(); i++) {
			Object item = methods.getItemAtPosition(i);
			if (item != null && name.equals(((StatusMessage) item).getMessage())) {
				// With a null view, the list's click listener still gets position i and id i.
				methods.performItemClick(null, i, i);
				settle();
				return activity;
			}
		}
		// Reached only when no row carries the label, i.e. the method was not offered.
		throw new AssertionError("no method " + name);
	}

	private static Fragment shown(PaymentActivity activity) {
		// The method screen that the row click put into R.id.container.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void cardPaymentChargesTheCardAndTellsTheGame() {
		PaymentActivity activity = openMethod(R.string.payment_method_card);
		assertTrue(shown(activity) instanceof CardPaymentFragment);
		Spinner cards = (Spinner) activity.findViewById(R.id.spn_card);
		assertEquals(3, cards.getCount());
		cards.setSelection(0); // Viettel
		type(activity, R.id.edt_card_serial, "10000000001");
		type(activity, R.id.edt_card_code, "200000000001");
		submitAndConfirm(activity, R.id.btn_pay, "Nạp thẻ thành công");
		assertEquals(1, paid.size());
		assertEquals(50000, paid.get(0).amount);
		// the purchase event reaches Firebase with its amount
		boolean valued = false;
		// "|=" keeps valued true once any log line matches, so later lines cannot clear it.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			valued |= item.msg.contains("content_type=PURCHASE") && item.msg.contains("value=50000");
		}
		assertTrue(valued);
	}

	@Test
	public void smsPaymentOpensTheSmsAndSucceedsOnceItIsSent() throws Exception {
		// Registers a messaging app for this intent. Without it, Robolectric's package manager
		// resolves no activity for the SMS view intent.
		Intent smsApp = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "com.android.mms";
		messaging.activityInfo.name = "ComposeMessageActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(smsApp, messaging);

		PaymentActivity activity = openMethod(R.string.payment_method_sms);
		assertTrue(shown(activity) instanceof SmsPaymentFragment);
		Spinner telcos = (Spinner) activity.findViewById(R.id.spn_card);
		assertEquals(3, telcos.getCount());
		telcos.setSelection(1); // MOBIFONE
		// Gives the spinner's selection callback and the reload of amounts for that telco 100 ms
		// to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView amounts = (ListView) activity.findViewById(R.id.list_sms_amount);
		assertEquals(3, amounts.getAdapter().getCount());
		// Row 1 is 20 000 VND. The SMS body carries it in thousands (" 20"), and the success
		// dialog shows 20000.
		amounts.performItemClick(null, 1, 1); // 20 000 VND
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("8630", sms.getStringExtra("address"));
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.endsWith(" 20"));
		settle(); // the check answers: not paid yet
		assertTrue(paid.isEmpty());

		// The text is sent with exactly the body the app composed. The 5 s idle lets delayed
		// checks up to then run.
		FlowHelper.textFrom("0912345678", body);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
		assertTrue(dialogMessage(), dialogMessage().contains("20000"));
		FlowHelper.pressOk();
		assertTrue(activity.isFinishing());
		assertEquals(20000, paid.get(0).amount);
	}

	@Test
	public void scoinPaymentShowsTheBalanceAndPaysAPackage() throws Exception {
		PaymentActivity activity = openMethod(R.string.payment_method_scoin);
		assertTrue(shown(activity) instanceof ScoinPaymentFragment);
		String balance = ((TextView) activity.findViewById(R.id.txt_balance)).getText().toString();
		// 200.000 is 200000 with dot grouping. After the 20 000 package, 200000 - 20000 = 180000
		// is left (checked below).
		assertTrue(balance, balance.contains("200.000"));
		ListView packages = (ListView) activity.findViewById(R.id.list_scoin_amount);
		assertEquals(3, packages.getAdapter().getCount());
		packages.performItemClick(null, 1, 1); // 20 000 Scoin for 200 Kim cương
		settle();
		assertTrue(dialogMessage(), dialogMessage().contains("200 Kim cương"));
		FlowHelper.pressOk();
		assertTrue(activity.isFinishing());
		assertEquals(20000, paid.get(0).amount);
		JSONObject left = FlowHelper.post("/api/payment/balance",
				new JSONObject().put("token", SdkPreferences.getInstance().getAccessToken()));
		assertEquals("180000", left.getJSONObject("data").getString("TotalScoin"));
	}

	@Test
	public void googlePlayListsTheSkusAndAPurchaseEndsUnpaid() throws Exception {
		// Robolectric does not bind services itself: hand it the manifest's stand-in billing service.
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(app.getPackageName());
		// The bind intent must equal the one the fragment uses, or bindService finds no service.
		IBinder binder = Robolectric.setupService(BillingStandInService.class).onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, BillingStandInService.class), binder);

		PaymentActivity activity = openMethod(R.string.payment_method_gp);
		assertTrue(shown(activity) instanceof InAppPurchaseFragment);
		// The SKUs arrive through the bound service, so this polls until exactly 2 rows are listed
		// instead of settling once.
		FlowHelper.waitUntil("SKUs listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) activity.findViewById(R.id.list_ggplay_amount)).getAdapter().getCount() == 2;
			}
		});
		// The latest dialog is the progress shown while the SKUs load.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress is gone
		ListView skus = (ListView) activity.findViewById(R.id.list_ggplay_amount);
		skus.performItemClick(null, 0, 0);
		settle();
		assertTrue(paid.isEmpty());
		assertFalse(activity.isFinishing());
		JSONObject history = FlowHelper.post("/api/payment/history",
				new JSONObject().put("token", SdkPreferences.getInstance().getAccessToken()));
		// The purchase added no transaction; only the seeded one remains.
		assertEquals(1, history.getJSONArray("data").length()); // only the seeded transaction
	}

	@Test
	public void wrongCardIsRefusedWithTheServersMessageAndAnExpiredSessionGoesBackToLogin() throws Exception {
		PaymentActivity activity = openMethod(R.string.payment_method_card);
		((Spinner) activity.findViewById(R.id.spn_card)).setSelection(0);
		type(activity, R.id.edt_card_serial, "10000000001");
		click(activity, R.id.btn_pay); // no code: nothing is sent
		settle();
		// No toast at all shows the incomplete form was refused before any request, not by the
		// server.
		assertNull(ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edt_card_code, "999999999999");
		click(activity, R.id.btn_pay);
		settle();
		assertEquals("Mã thẻ hoặc số serial không đúng.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(paid.isEmpty());

		SdkPreferences prefs = SdkPreferences.getInstance();
		JSONObject expired = new JSONObject().put("data", new JSONObject().put("user_id", prefs.getUserId())
				.put("user_name", "demo").put("access_token", "expired-session-demo"));
		// Keeps demo's user id and swaps only the token. The card screen opened next then asks for
		// login again.
		prefs.saveSession(ScoinSession.fromJson(expired));
		activity = openMethod(R.string.payment_method_card);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthenActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getStringArrayListExtra("com.valraren.gamesdk.login.methods").contains("LOGIN_SCOIN"));
	}

	@Test
	public void balanceAskedWithoutASessionBeforeTheConfigHasLoadedOpensTheLogin() throws Exception {
		// Clears the session and, via reflection, the static singleton, so getInstance builds a
		// new SDK. Renaming the field "sInstance" makes this throw NoSuchFieldException.
		SdkPreferences.getInstance().clearSession();
		Field instance = ScoinGameSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null); // the SDK of a fresh process
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// no storage permission yet: the config is fetched once the player answers
		ScoinGameSDK.getInstance().init(game, false, "standin-key", "standin-sandbox-key").getUserBalance(new OnGetUserBalanceListener() {
			@Override
			public void onSuccess(String result) {
			}

			@Override
			public void onError() {
			}
		});
		// Without a session, the balance request starts the login screen from the game's activity.
		assertEquals(AuthenActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the "Xem thêm" label of the policy's title. */
	private static void tapLabel(TextView title) {
		Spanned text = (Spanned) title.getText();
		// Calls the first ClickableSpan directly. Indexing [0] throws if the title carries no
		// span.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(title);
	}

	@Test
	public void policyRowExpandsAndComesBackAsItWasWhenBoundAgain() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TExpandableTextView policy = new TExpandableTextView(screen);
		screen.setContentView(policy);
		TextView title = (TextView) policy.findViewById(R.id.tv_title);
		View content = policy.findViewById(R.id.tv_content);
		// Expanded state is kept per position in this array, which outlives the rebinds below.
		SparseBooleanArray status = new SparseBooleanArray();
		// a title of short lines
		policy.setText("1.\n2.\n3. Hoàn tiền", "Dòng 1\nDòng 2\nDòng 3", status, 0);
		// Lets the view's posted layout work run, which decides whether the label appears.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, content.getVisibility());
		tapLabel(title);
		assertEquals(View.VISIBLE, content.getVisibility());
		// get(0, true) returns the default true if nothing was stored for position 0. After
		// expanding, the stored value is false.
		assertFalse(status.get(0, true));

		// the row is reused for the next policy (collapsed), bound to the first again, then to the next
		policy.setText("Hỗ trợ khách hàng", "Dòng 1\nDòng 2\nDòng 3", status, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, content.getVisibility());
		// Rebinding position 0 restores its expanded state from status, not from the reused view.
		policy.setText("1.\n2.\n3. Hoàn tiền", "Dòng 1\nDòng 2\nDòng 3", status, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, content.getVisibility());
		policy.setText("Hỗ trợ khách hàng", "Dòng 1\nDòng 2\nDòng 3", status, 1);
		shadowOf(Looper.getMainLooper()).idle();
		tapLabel(title);
		// After the tap, the title reads exactly its own text, with no label text added.
		assertEquals("Hỗ trợ khách hàng", title.getText().toString());
	}
}
