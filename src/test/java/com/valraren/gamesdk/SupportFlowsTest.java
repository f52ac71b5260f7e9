package com.valraren.gamesdk;

import static com.valraren.gamesdk.FlowHelper.click;
import static com.valraren.gamesdk.FlowHelper.dialogMessage;
import static com.valraren.gamesdk.FlowHelper.settle;
import static com.valraren.gamesdk.FlowHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valraren.gamesdk.fragments.NotificationListFragment;
import com.valraren.gamesdk.fragments.SupportListFragment;
import com.valraren.gamesdk.helper.SdkPreferences;
import com.valraren.gamesdk.models.ModelWrappers;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SupportRequest;
import com.valraren.gamesdk.widgets.FloatButton;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The float panel's tabs (notifications, support) and the support ticket and chat screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupportFlowsTest {

	@Before
	public void setUp() throws Exception {
		FlowHelper.start();
		FlowHelper.signIn("demo", "123abc");
	}

	@After
	public void tearDown() {
		FlowHelper.stop();
	}

	/**
	 * Returns the view of the first attached fragment of that type. Throws if the panel has none.
	 */
	private static View tab(FragmentActivity activity, Class<? extends Fragment> kind) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f)) return f.getView();
		}
		throw new AssertionError("no tab " + kind.getSimpleName());
	}

	/** The activity that the last startActivity of the given activity asked for, started. */
	private static <T extends Activity> T follow(Activity from, Class<T> kind) {
		// getNextStartedActivity consumes the recorded intent, so a second call does not return it
		// again.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(kind.getName(), next.getComponent().getClassName());
		// Built from the recorded intent so its extras reach the new activity.
		T activity = Robolectric.buildActivity(kind, next).setup().get();
		settle();
		return activity;
	}

	@Test
	public void ticketIsSubmittedAndItsConversationLoadsAndTakesAMessage() throws Exception {
		FloatActivity panel = Robolectric.buildActivity(FloatActivity.class).setup().get();
		settle();
		ListView tickets = (ListView) tab(panel, SupportListFragment.class).findViewById(R.id.lv_support);
		// The account starts with one ticket.
		assertEquals(1, tickets.getAdapter().getCount());

		click(panel, R.id.btn_create);
		ComposeSupportActivity compose = follow(panel, ComposeSupportActivity.class);
		type(compose, R.id.edt_issue_title, "Mất vật phẩm");
		type(compose, R.id.edt_issue_content, "Tôi bị mất vật phẩm sau khi đăng nhập lại.");
		((Spinner) compose.findViewById(R.id.spn_issue_type)).setSelection(0);
		click(compose, R.id.btn_submit);
		settle();
		assertEquals("Gửi yêu cầu thành công !", ShadowToast.getTextOfLatestToast());
		assertTrue(compose.isFinishing());
		settle(); // the support tab reloads on the ticket's event
		// 1 seeded + 1 submitted = 2.
		assertEquals(2, tickets.getAdapter().getCount());

		// The new ticket is found by its title, since the server decides the list order.
		int newest = -1;
		for (int i = 0; i < tickets.getAdapter().getCount(); i++) {
			if ("Mất vật phẩm".equals(((SupportRequest) tickets.getAdapter().getItem(i)).title)) newest = i;
		}
		tickets.performItemClick(null, newest, newest);
		ListSupportChatActivity chat = follow(panel, ListSupportChatActivity.class);
		ListView messages = (ListView) chat.findViewById(R.id.lv_notification);
		// Sending adds a third row, and the input is cleared after the send.
		assertEquals(2, messages.getAdapter().getCount()); // the ticket's text and the support's answer
		type(chat, R.id.edt_message, "Nhân vật: Hoa");
		click(chat, R.id.btn_send);
		settle();
		assertEquals(3, messages.getAdapter().getCount());
		assertEquals("", ((TextView) chat.findViewById(R.id.edt_message)).getText().toString());
	}

	@Test
	public void notificationsAreListedAndATapMarksOneRead() throws Exception {
		FloatActivity panel = Robolectric.buildActivity(FloatActivity.class).setup().get();
		settle();
		ListView list = (ListView) tab(panel, NotificationListFragment.class).findViewById(R.id.lv_notification);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		settle();
		assertEquals("Bạn chưa cài app Scoin.", dialogMessage()); // no Scoin app on this device
		// Presses the dialog's negative button (Hủy).
		FlowHelper.pressDialog(DialogInterface.BUTTON_NEGATIVE);
		// Hủy closes the box and opens no store
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(panel).getNextStartedActivity());
		JSONArray stored = FlowHelper.post("/api/notification/list",
				new JSONObject().put("token", SdkPreferences.getInstance().getAccessToken())).getJSONArray("Data");
		// Only the tapped first notification becomes read. The second stays 0.
		assertEquals(1, stored.getJSONObject(0).getInt("IsRead"));
		assertEquals(0, stored.getJSONObject(1).getInt("IsRead"));
	}

	@Test
	public void emptyTicketListShowsItsTextAndAnExpiredSessionShowsTheNotificationError() throws Exception {
		FlowHelper.signIn("john", "123abc");
		SdkPreferences prefs = SdkPreferences.getInstance();
		// Signs in as john, who has no tickets, then swaps only the token.
		JSONObject expired = new JSONObject().put("data", new JSONObject().put("user_id", prefs.getUserId())
				.put("user_name", "john").put("access_token", "no-such-session"));
		prefs.saveSession(ScoinSession.fromJson(expired));
		FloatActivity panel = Robolectric.buildActivity(FloatActivity.class).setup().get();
		settle();
		View support = tab(panel, SupportListFragment.class);
		// With this token, the support tab shows its empty text and not its error. The
		// notification tab below shows its error with no rows.
		assertEquals(View.VISIBLE, support.findViewById(R.id.empty_view).getVisibility());
		assertEquals(View.GONE, support.findViewById(R.id.error_view).getVisibility());
		View notifications = tab(panel, NotificationListFragment.class);
		assertEquals(View.VISIBLE, notifications.findViewById(R.id.error_view).getVisibility());
		assertEquals(0, ((ListView) notifications.findViewById(R.id.lv_notification)).getAdapter().getCount());
	}

	@Test
	public void photoClearedTwiceDuringItsRemovalIsRemovedOnce() throws Exception {
		ComposeSupportActivity compose = Robolectric.buildActivity(ComposeSupportActivity.class).setup().get();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 200 x 200 PNG. The supplier returns a new stream per call, so the image can be read
		// more than once.
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(compose.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
		click(compose, R.id.btn_add_image);
		// Feeds the picker's result back as if this image had been chosen.
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView photos = (RecyclerView) compose.findViewById(R.id.recycler_view);
		View clear = photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_clear_photo);
		clear.performClick();
		// The second click on the same row must not remove another photo or go below zero. The
		// count ends at 0 and the add button comes back.
		clear.performClick();
		assertEquals(0, photos.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, compose.findViewById(R.id.btn_add_image).getVisibility());
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with meta state 0. The event is recycled after
		// dispatch.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void floatButtonDraggedDiagonallyStaysWhereDroppedAndATouchStopsItsFade() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.x = 50;
		lp.y = 300;
		FloatButton button = new FloatButton(game, game.getWindowManager(), lp);
		final int[] clicks = new int[1];
		button.setOnChatheadClickListener(new FloatButton.ChatheadClickListener() {
			public void onTouch(FloatButton view) {
			}

			public void onClick(FloatButton view) {
				clicks[0]++;
			}

			public void onDragging(FloatButton view) {
			}

			public void onStopDrag(FloatButton view) {
			}

			public void onDestoryView(FloatButton view) {
			}
		});
		ImageView icon = button.getChatheadImageView();
		// Gives the icon a 100 x 100 bounds so the touch points fall inside it.
		icon.layout(0, 0, 100, 100);
		// 100 px right and 50 px up: the grown area (200 x 50) equals the icon's
		touch(icon, MotionEvent.ACTION_DOWN, 50, 50);
		// The move is (+100, -50), so lp goes from (50, 300) to (50 + 100, 300 - 50) = (150, 250).
		// A drag counts as no click.
		touch(icon, MotionEvent.ACTION_MOVE, 150, 0);
		touch(icon, MotionEvent.ACTION_UP, 150, 0);
		assertEquals(0, clicks[0]);
		assertEquals(150, lp.x);
		assertEquals(250, lp.y);

		// held again 4 s after the release, for 10 s: it neither fades nor snaps to an edge
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		touch(icon, MotionEvent.ACTION_DOWN, 50, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Exactly 1: holding the icon stops any fade that was under way.
		assertEquals(1f, icon.getAlpha(), 0f);
		assertEquals(150, lp.x);
		assertEquals(250, lp.y);
	}

	@Test
	public void ticketListFollowsARefreshThatFindsNoTicketsThenOne() throws Exception {
		FloatActivity panel = Robolectric.buildActivity(FloatActivity.class).setup().get();
		settle();
		View support = tab(panel, SupportListFragment.class);
		ListView tickets = (ListView) support.findViewById(R.id.lv_support);
		// The account's one ticket, deleted on the server below.
		SupportRequest only = (SupportRequest) tickets.getAdapter().getItem(0);
		String userId = SdkPreferences.getInstance().getUserId();
		// the ticket is deleted elsewhere, then the list reloads as a chat's event asks
		FlowHelper.post("/api/support/delete", new JSONObject().put("id", only.id).put("user_id", userId));
		// An event posted on the default EventBus reloads the list. The title it carries is empty
		// here.
		EventBus.getDefault().post(new ModelWrappers.TitleWrapper(""));
		settle();
		// With no tickets, the list is hidden and the empty view shown. After one is created, the
		// reverse holds.
		assertEquals(View.GONE, tickets.getVisibility());
		assertEquals(View.VISIBLE, support.findViewById(R.id.empty_view).getVisibility());

		FlowHelper.post("/api/support/create", new JSONObject().put("token", SdkPreferences.getInstance().getAccessToken())
				.put("title", "Mất vật phẩm").put("content", "Tôi bị mất vật phẩm.").put("type", "1"));
		EventBus.getDefault().post(new ModelWrappers.TitleWrapper(""));
		settle();
		assertEquals(View.VISIBLE, tickets.getVisibility());
		assertEquals(View.GONE, support.findViewById(R.id.empty_view).getVisibility());
	}
}
