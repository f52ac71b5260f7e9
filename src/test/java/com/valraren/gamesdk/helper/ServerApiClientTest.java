package com.valraren.gamesdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.FlowHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ServerApiClient against the stand-in game server (standin.GameServer) started in this process,
 * for the rules the account screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiClientTest {

	private static final String TAG = "test";

	private ServerApiClient client;

	/** One answer of a request: the JSON or the Volley error. */
	private static class Reply implements Response.Listener<JSONObject>, Response.ErrorListener {
		JSONObject json;
		VolleyError error;

		@Override
		public void onResponse(JSONObject response) {
			json = response;
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			error = volleyError;
		}
	}

	@Before
	public void setUp() throws Exception {
		FlowHelper.start();
		client = ServerApiClient.getInstance();
	}

	@After
	public void tearDown() {
		FlowHelper.stop();
	}

	/**
	 * Waits up to 15 s for either callback. Volley delivers on the main looper, which Robolectric
	 * runs only when idled, so each round idles it and sleeps to let the network thread work. A
	 * refusal must come as JSON with status false, since any VolleyError fails the test here.
	 */
	private static JSONObject await(Reply reply) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (reply.json == null && reply.error == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNull(reply.error);
		assertNotNull("no answer", reply.json);
		return reply.json;
	}

	private JSONObject login(String user, String password) throws InterruptedException {
		Reply r = new Reply();
		client.login(TAG, user, password, r, r);
		return await(r);
	}

	@Test
	public void wrongPasswordIsRefusedAndExpiredSessionAnswersMinus2() throws Exception {
		JSONObject refused = login("demo", "wrong-password");
		assertFalse(refused.getBoolean("status"));
		// Any nonzero code counts as a refusal; only the status flag is pinned.
		assertNotEquals(0, refused.getInt("error_code"));

		JSONObject ok = login("demo", "123abc");
		assertTrue(ok.getBoolean("status"));
		Reply info = new Reply();
		client.getUserInfo(TAG, ok.getJSONObject("data").getString("access_token"), info, info);
		assertEquals("0912345678", await(info).getJSONObject("data").getString("mobile"));

		// The stand-in holds a session of demo's that has run out.
		Reply expired = new Reply();
		client.getUserInfo(TAG, "expired-session-demo", expired, expired);
		JSONObject answer = await(expired);
		assertFalse(answer.getBoolean("status"));
		// An expired session must answer -2, not just status false.
		assertEquals(-2, answer.getInt("error_code"));
	}

	@Test
	public void onlyAnOtpThatWasGivenOutIsAccepted() throws Exception {
		String token = login("demo", "123abc").getJSONObject("data").getString("access_token");
		Reply sent = new Reply();
		client.getOtp(TAG, token, "0911222333", sent, sent);
		assertTrue(await(sent).getBoolean("status"));
		String given = FlowHelper.lastOtp("0911222333");

		Reply wrong = new Reply();
		// Sends a code sure to differ from the one given out, whatever that was.
		client.updatePhoneNumber(TAG, token, given.equals("000000") ? "111111" : "000000", wrong, wrong);
		JSONObject refused = await(wrong);
		assertFalse(refused.getBoolean("status"));
		// Error 3 means the OTP was not accepted; the same code comes back for the bad key match
		// below.
		assertEquals(3, refused.getInt("error_code"));

		Reply right = new Reply();
		client.updatePhoneNumber(TAG, token, given, right, right);
		assertTrue(await(right).getBoolean("status"));
		Reply info = new Reply();
		client.getUserInfo(TAG, token, info, info);
		assertEquals("0911222333", await(info).getJSONObject("data").getString("mobile"));

		// A missed-call OTP counts only with the key match it was given out with.
		Reply call = new Reply();
		client.getMissedCall(TAG, "+14155550100", call, call);
		// The key match must be non-empty for the reset to have something to check against.
		assertTrue(await(call).getJSONObject("data").getString("keymatch").length() > 0);
		Reply reset = new Reply();
		client.resetPasswordByMissedCall(TAG, "john", "newpass1", FlowHelper.lastOtp("+14155550100"), "made-up-key", reset, reset);
		assertEquals(3, await(reset).getInt("error_code"));
	}
}
