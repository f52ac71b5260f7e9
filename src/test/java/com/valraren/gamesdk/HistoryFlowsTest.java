package com.valraren.gamesdk;

import static com.valraren.gamesdk.FlowHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.models.DeviceHistoryItem;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.Transaction;
import com.valraren.gamesdk.util.SdkHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account panel's history tabs (UserInfoActivity: transactions, devices) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFlowsTest {

	@Before
	public void setUp() throws Exception {
		FlowHelper.start();
		// The app config as ScoinGameSDK.init keeps it: the relogin paths read its login methods.
		JSONObject config = FlowHelper.post("/api/app/config", new JSONObject());
		SdkHelper.writeEncryptedToFolder(config.toString(), RuntimeEnvironment.getApplication().getPackageName(), "config.sdk");
	}

	@After
	public void tearDown() {
		FlowHelper.stop();
	}

	/**
	 * Each call builds a new activity, so every tab load runs again against the current session.
	 * settle() lets that load finish before the caller reads the lists.
	 */
	private static UserInfoActivity openTab(int page) {
		UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		settle();
		return activity;
	}

	@Test
	public void transactionAndDeviceTabsListTheAccountsHistory() throws Exception {
		FlowHelper.signIn("demo", "123abc");
		// Page 2 is current, yet both lv_transaction and lv_device are read. The activity's
		// findViewById searches every page the pager has already attached.
		UserInfoActivity activity = openTab(2);
		ListView transactions = (ListView) activity.findViewById(R.id.lv_transaction);
		assertEquals(1, transactions.getAdapter().getCount());
		assertEquals("Nạp thẻ Viettel", ((Transaction) transactions.getAdapter().getItem(0)).serviceName);
		ListView devices = (ListView) activity.findViewById(R.id.lv_device);
		assertEquals(2, devices.getAdapter().getCount()); // this login and the seeded older one
		assertEquals("Samsung Galaxy A50", ((DeviceHistoryItem) devices.getAdapter().getItem(1)).deviceName);
	}

	@Test
	public void noTransactionsShowsTheEmptyTextAndAnExpiredSessionGoesBackToLogin() throws Exception {
		FlowHelper.signIn("john", "123abc");
		UserInfoActivity activity = openTab(1);
		// The lookup is scoped to the transaction list's parent, so it gets that page's txt_empty
		// rather than whichever txt_empty the activity finds first.
		TextView empty = (TextView) ((View) activity.findViewById(R.id.lv_transaction).getParent()).findViewById(R.id.txt_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("Bạn chưa thực hiện giao dịch", empty.getText().toString());

		// Signs in as demo first so the stored user id is demo's. Only the access token is then
		// swapped.
		FlowHelper.signIn("demo", "123abc");
		SdkPreferences prefs = SdkPreferences.getInstance();
		JSONObject expired = new JSONObject().put("data", new JSONObject().put("user_id", prefs.getUserId())
				.put("user_name", "demo").put("access_token", "expired-session-demo"));
		prefs.saveSession(ScoinSession.fromJson(expired));
		// A new activity is needed: the session is checked when a tab loads, not on the one
		// already open.
		activity = openTab(1);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthenActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getStringArrayListExtra("com.valraren.gamesdk.login.methods").contains("LOGIN_SCOIN"));
	}
}
