/*
 * Connects the Unity game to a third-party game SDK. init registers a local broadcast receiver for
 * login, logout and payment actions and builds the static sdk object; login, pay, logout, share,
 * invite and account calls check that object for null and skip the SDK when it is not set. Login
 * and logout results reach Unity through UnitySendMessage. expandMessage routes integer flags to
 * account settings, feed sharing or download tracking. Methods marked CalledByU3D are entered from
 * the game UI to open links, log out and log analytics events.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.inface.SDKEnterGameInterface;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.common.inface.SDKRoleInterface;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.callback.OnInviteFBListener;
import com.valraren.gamesdk.callback.OnPublishFBFeedListener;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.core.ScoinReceiver;
import com.valraren.gamesdk.helper.AnalyticsHelper;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.ScoinTransResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SDKInterfaceImpl implements SDKInterface, SDKEnterGameInterface, SDKRoleInterface {

	/**
	 * 开始下载资源的消息
	 */
	public static final int RESOURCE_START_DOWNLOAD = 2001;
	/**
	 * 结束下载资源的消息
	 */
	public static final int RESOURCE_END_DOWNLOAD = 2002;
	
	/**
	 * Set only in sdkInit, so init must run before login, pay, logout, share or invite reach the
	 * SDK.
	 */
	public static ScoinGameSDK sdk;
	/**
	 * Set to true when a Facebook invite is started; nothing in this class resets it.
	 */
	public static boolean facebook = false;
	public static VNScoinReceiver vnScoinReceiver;
	/**
	 * A non-static inner class, so it needs an enclosing SDKInterfaceImpl; sdkInit creates it and
	 * registers it for the three SDK broadcast actions.
	 */
	public class VNScoinReceiver extends ScoinReceiver {
		/**
		 * Captured once when the receiver is built, so it keeps the activity that was current
		 * during sdkInit.
		 */
		final Activity mContext = UnityPlayer.currentActivity;
		@Override
		public void onLoginSuccess(ScoinSession user) {
			SDKInterfaceImpl.sdk .showWelcomMessage(user, this.mContext);
			String uId = user.userId;
			String userName = user.userName;
			String token = user.accessToken;
			Utils.getCertificateSHA1MD5Fingerprint(
					UnityPlayer.currentActivity, "MD5");
			String packageName = mContext.getPackageName();
			// Joins four fields with the separator &@&; for user id 42 named a, the message is
			// 42&@&a&@&, then the token, &@&, and the package name.
			String message = uId + "&@&"
					+ userName + "&@&" + token
					+ "&@&" + packageName;
			UnityPlayer.UnitySendMessage("UI_ThirdLogin",
					"OnMessageVietnam", message);
		}

		@Override
		public void onLogoutSuccess() {
			// Logout carries no data, so an empty string is sent.
			UnityPlayer.UnitySendMessage("MainLogic",
					"OnMessageLogout", "");
		}

		@Override
		public void onPaymentSuccess(
				ScoinTransResult scoinTransResult) {

		}
	}
	
	/****************************************************************
	 * 
	 *  这里是SDK所需要实现的主要接口
	 * 
	 **************************************************************/
	@Override
	public void init() {
		sdkInit();
	}

	@Override
	public void login() {
		doSdkLogin();
	}

	/**
	 * sdk初始化函数
	 */
	private void sdkInit()
	{
		showLog("sdkInit");
		
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process, so the
		// receiver hears only what the SDK posts locally.
		final Activity mContext = UnityPlayer.currentActivity;
		vnScoinReceiver = new VNScoinReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.scoin.login.success");
		filter.addAction("com.scoin.logout.success");
		filter.addAction("com.scoin.payment.success");
		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(vnScoinReceiver, filter);

		// The keys come from ConstantUtil, so ConstantUtil.init must have run first; otherwise
		// both keys are null.
		sdk = ScoinGameSDK
				.getInstance()
				.init(mContext,
						true,
						ConstantUtil
								.getStringValue("apiKey"),
						ConstantUtil
								.getStringValue("sandboxApiKey"));
		// With auto login off, a login starts only when login() calls manualLogin.
		sdk.setAutoLogin(false);
		// Track download FB
		sdk.trackFBInstall(mContext);
		// Install tracking and analytics setup run after the sdk object exists, because they are
		// called on it or depend on the same context.
		sdk.trackAppFlyerInstall(mContext);
		AnalyticsHelper.prepareAnalytics(mContext);
	}
	
	protected void doSdkLogin() {
		if (sdk != null) {
			sdk.manualLogin();
		}
	}
	
	
	@HasNoPayFaceUI
	@Override
	public void pay(int payAmount,Context context) {
		doSdkPay();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void doSdkPay() {

		// The SS field prints milliseconds with at least two digits, so 5 ms becomes 05 and 123 ms
		// becomes 123; the time part is 16 or 17 digits long.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSS");
		Date date = new Date(System.currentTimeMillis());
		String time = format.format(date);
		// The order id is SDKManager.paymentString, an underscore, and the time. If paymentString
		// is null, Java string concatenation turns it into the text null.
		String orderId = SDKManager.paymentString + "_" + time;
		if (sdk != null) {
			sdk.makePayment(orderId);
		}
	}
	

	
	/**
	 * Does nothing; the SDK logout is reached through changeAccount or ExitVTCAccount, which both
	 * call doSdkLogOut.
	 */
	@Override
	public void logout() {
	}

	@Override
	public void changeAccount() {
		doSdkLogOut();
	}
	
	private void doSdkLogOut() {
		if (sdk != null) {
			showLog("doSdkLogOut");
			sdk.logout(true);
			
		}else {
			showLog("doSdkLogOut sdk is null");
		}
	}

	
	
	@Override
	public void facebookInviter(final Bundle data) {
		fbInvite(data);
	}

	
	
	/**
	 * 游戏实现请求fb好友
	 */
	private void fbInvite(final Bundle data)
	{
		if (sdk != null) {
			final Activity mContext = UnityPlayer.currentActivity;
			facebook = true;
			sdk.InviteFacebook(mContext,
					new OnInviteFBListener() {
						@Override
						public void onSuccess(String inviteId,
								int numberOfInvitedPpl) {
							// Success counts only when the invite id is non-empty and at least 10
							// people were invited; with 9 invites, neither the toast nor the Unity
							// message happens.
							if (inviteId != null && !"".equals(inviteId)
									&& numberOfInvitedPpl >= 10) {
								String changjing = "";
								// DDL_CHANGJING is the same bundle key that
								// AlterioShareWeiBoInterface fills; the scene stays an empty
								// string when no bundle is given, and becomes null when the bundle
								// lacks the key.
								if (data != null) {
									changjing = data.getString("DDL_CHANGJING");
								}
								Toast.makeText(
										mContext,
										"Invite Id " + inviteId
												+ " number of recipents "
												+ numberOfInvitedPpl,
										Toast.LENGTH_SHORT).show();
								UnityPlayer
										.UnitySendMessage(
												"MainLogic",
												"OnShareSuc", changjing);
							}
						}

						@Override
						public void onError(String message) {
							// Errors are only shown as a toast; Unity is not notified.
							Toast.makeText(mContext, "Error" + message,
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	
	
	@Override
	public void createRoleSuccess(String serverName) {
		
	}

	@Override
	public void upgradeRoleSuccess(int level) {
		showLog("upgradeRoleSuccess:"+level);
		// The level is turned into text for the analytics call, so level 12 is logged as "12".
		AnalysisRoleLevel(""+level);
	}

	@Override
	public void enterGame() {
	}

	@Override
	public void expandMessage(int flag) {
		showLog("expandMessage ==code :"+flag);
		// Flags 3 and 7 are plain literals, while 2001 and 2002 are the download constants; any
		// other flag is only logged.
		switch (flag) {
		case 3:
			accountSetting();
			break;
		case 7:
			share();
			break;
		case RESOURCE_START_DOWNLOAD:
			sdkTracking(RESOURCE_START_DOWNLOAD);
			break;
		case RESOURCE_END_DOWNLOAD:
			sdkTracking(RESOURCE_END_DOWNLOAD);
			break;
		default:
			break;
		}
	}
	
	private void accountSetting() {
		if (sdk != null) {
			sdk.showUserInfo();
		}
	}
	
	// share
	private void share() {
		final Context mContext = UnityPlayer.currentActivity;
		if (sdk != null) {
			OnPublishFBFeedListener fbListener = new OnPublishFBFeedListener() {
				@Override
				public void onSuccess(String requestId) {
					Toast.makeText(mContext,
							"PostId " + requestId,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(String message) {
					Toast.makeText(mContext,
							"ERROR " + message,
							Toast.LENGTH_SHORT).show();

				}
			};
			sdk.publishFacebookFeed("Game rất là hay",
					"Game cực hay",
					"http://media.example/images/bg.jpg",// picture
					"http://game.example/",// link
					mContext, fbListener);
		}
	}
	
	
	// 恢复热更资源的serverini
	private void reSetServeriniAboutPhptoWall() {
		showLog("reSetServeriniAboutPhptoWall");
		AutoUpdate.SaveLocalServerIni();
	}

	/***************************************************************************
	 * 
	 * 以下几个接口是供游戏UI调用
	 * 
	 * ************************************************************************/

	@CalledByU3D
	public void ThirdOpenNapVang(String url) {
		// ThirdOpenNapVang, ThirdOpenFanPage and ThirdOpenGroup behave the same way and differ
		// only in their log text.
		showLog("ThirdOpenNapVang="+url);
		openUrl(url);
	}

	@CalledByU3D
	public void ThirdOpenFanPage(String url) {
		showLog("ThirdOpenFanPage=" + url);
		openUrl(url);
	}

	@CalledByU3D
	public void ThirdOpenGroup(String url) {
		showLog("ThirdOpenGroup="+url);
		openUrl(url);
	}

	@CalledByU3D
	public void ExitVTCAccount(String value) {
		// The value is only logged; the logout is the same one changeAccount performs.
		showLog("ExitVTCAccount"+value);
		doSdkLogOut();
	}

	@CalledByU3D
	public void AnalysisCreateRoleSuccess(String roleId) {
		showLog("AnalysisCreateRoleSuccess ==roleId:"+roleId);
		// Creating a role is recorded as the start of the tutorial.
		AnalyticsHelper.logStartTutorialEvent(roleId, true);
	}

	@CalledByU3D
	public void AnalysisEndTutorial(String roleId) {
		showLog("AnalysisEndTutorial ==roleId:"+roleId);
		AnalyticsHelper.logCompletedTutorialEvent(roleId, true);
	}

	@CalledByU3D
	public void AnalysisRoleLevel(String level) {
		showLog("AnalysisRoleLevel ==level:"+level);
		AnalyticsHelper.logAchievedLevelEvent(level);
	}
	
	private void sdkTracking(int trackValue){
		showLog("sdkTracking "+trackValue);
		// Only the two download constants log an event, each with an empty first argument; any
		// other value only logs.
		if (trackValue == RESOURCE_START_DOWNLOAD) {
			showLog("logStartUpdateResourceEvent ");
			AnalyticsHelper.logStartUpdateResourceEvent(
					"", true);
		} else if (trackValue == RESOURCE_END_DOWNLOAD) {
			showLog("logCompletedUpdateResourceEvent  ");
			AnalyticsHelper.logCompletedUpdateResourceEvent(
					"", true);
		}
	}
	
	/**
	 * 这里是要打开网页的
	 */
	private void openUrl(String url){
		Intent intent;
		try
		{
			// Any exception is printed and swallowed, for example when no app can view the link or
			// when url is null and Uri.parse fails.
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			UnityPlayer.currentActivity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void showLog(String pMsg) {
		// Every message is logged under the tag Unity with a ==== prefix.
		Log.d("Unity", "====" + pMsg);
	}
}
