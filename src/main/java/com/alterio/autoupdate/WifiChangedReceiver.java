/*
 * Tracks wifi connectivity from network-state broadcasts and uses it to control the shared
 * download task. When wifi comes back after a drop, it restarts the download on a background
 * thread. When wifi drops, it starts a 30-second watch that stops the download and reports a wifi
 * error if no connection returns. State is shared through static fields here and in Downloader,
 * and the wifi on/off broadcast branch only logs.
 */
package com.alterio.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

public class WifiChangedReceiver extends BroadcastReceiver {
	/**
	 * Set on each network-state broadcast and polled by waitForWifi from another thread.
	 */
	public static boolean isHasWifi = false;
	/**
	 * Static, so the last known connected state carries across receiver instances and a thread
	 * starts only when that state changes.
	 */
	private static boolean lastWifiIsTrue=false;
	/**
	 * Per instance, so the first broadcast an instance sees never triggers a retry.
	 */
	private boolean isFirst=true;
	// Waits up to 30 seconds for wifi to come back, otherwise reports a download error
	private Runnable waitForWifi=new Runnable() {
		
		@Override
		public void run() {
			try {
				// Counts seconds waited: six 5-second sleeps bring it to 30.
				int count=0;
				while (!isHasWifi&&count<30) {
					Log.d("Unity","==有没有wifi--"+isHasWifi);
					count+=5;
					try {
						Thread.sleep(5*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Reaches 30 only when the loop ran all six times, that is, after the full wait.
				if (count==30) {
					Log.d("Unity","==wifi监听wifi未连上=="+Downloader.downState);
					Downloader.downState=Downloader.DOWN_STOPPED;
					Downloader.task.errorCallBack(AutoUpdateState.WIFIBROKEN);
				}
			} catch (Exception e) {
			}
			
		}
	};
	private Runnable retryTask=new Runnable() {
		
		@Override
		public void run() {
			 AlertDialog dialog=ResourceLoader.getDialog();
			 // Retries only when a dialog exists and is not currently shown.
			 if (dialog!=null&&!dialog.isShowing()) {
				 Downloader.task.retry();
				 Log.d("Unity", "==Task retry3333==");
			 }
		}
	};
	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			Log.d("wjr", "wifiState"+wifiState);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
				
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				
				break;
			default:
				break;
			}
		}
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
			if (parcelableExtra != null) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				isHasWifi = state==NetworkInfo.State.CONNECTED;
				Log.d("wjr","WifiChangedReceiver->isHasWifi---"+isHasWifi);
				if (isHasWifi) {
					// Retries only on a disconnected-to-connected change after this instance's
					// first broadcast, and only when a task exists.
					if (Downloader.task!=null&&!isFirst&&!lastWifiIsTrue) {
						Thread t=new Thread(retryTask);
						t.start();
					}
					Downloader.isPermit3G = false;
					lastWifiIsTrue =true;
					isFirst=false;
				} else {
					// Starts the wait only on a connected-to-disconnected change, so repeated
					// disconnected broadcasts start no extra threads.
					if (lastWifiIsTrue) {
						lastWifiIsTrue=false;
						Thread t=new Thread(waitForWifi);
						t.start();	
					}
					isFirst=false;	
				}
			}
		}
	}
}
