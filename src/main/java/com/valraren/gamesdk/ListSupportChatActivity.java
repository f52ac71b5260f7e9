/*
 * Opens a ConversationFragment for the chat id passed as a string extra, and sends activity
 * results with codes 101 and 102 to the fragment in the container.
 */
package com.valraren.gamesdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.ConversationFragment;

public class ListSupportChatActivity extends SDKBaseActivity {

	private static int requestCodeFirst = 101;
	private static int requestCodeSecond = 102;

	private String chatId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatId = getIntent().getExtras().getString("chat_id");
		if (savedInstanceState == null) {
			try {
				// A non-numeric id throws NumberFormatException, which the catch absorbs, so
				// nothing is added.
				int chatidInt = Integer.parseInt(chatId);
				// A value of -1 means no conversation, so the container is left empty.
				if (chatidInt != -1) {
					ConversationFragment infor = ConversationFragment
							.newInstance(chatidInt);

					getSupportFragmentManager().beginTransaction()
							.add(R.id.container, infor).commit();
				}

			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.container);
		// The cast relies on the container holding a ConversationFragment, the only fragment this
		// activity adds.
		if (f != null && (requestCode == requestCodeFirst || requestCode == requestCodeSecond)) {
			((ConversationFragment) f).onActivityResult(requestCode, resultCode, data);
		}
	}
}
