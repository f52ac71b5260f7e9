package com.alterio.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alterio.common.activity.BaseActivity;
import com.alterio.lovedance.commonlibrary.R;

/**
 * Registered by BaseActivity.StartGame for CONNECTIVITY_ACTION: tells the player when the
 * network is lost while the game runs.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every connectivity change, including reconnects. The toast shows only when no
		// network is available at that moment.
		if (!BaseActivity.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.ddl_net_prompt, Toast.LENGTH_LONG).show();
		}
	}
}
