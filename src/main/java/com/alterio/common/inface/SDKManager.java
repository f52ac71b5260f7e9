/*
 * Bridges Unity and one pluggable SDK class. init records whether that class's pay method carries
 * HasNoPayFaceUI, builds the single manager with a handler on currentActivity's main looper, then
 * creates the SDK through its no-argument constructor and calls its init. Unity then either sends
 * numeric codes, which the handler turns into login, pay, logout, account-change or SDK-specific
 * actions, or calls invoke with a method name, resolved by reflection on the SDK class, this class
 * and the current activity in turn. Player and role details arrive through setUserInfo into static
 * fields, and sendUnityMessage carries results back to Unity as JSON.
 */
package com.alterio.common.inface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.activity.PayFace;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoginDialog;
import com.alterio.util.CommonUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {

	/**
	 * Must be assigned before init, because the constructor takes its main looper.
	 */
	public static Activity currentActivity;
	private static SDKManager sdkManager;
	public static String puid;
	public static String roleName;
	public static String rolelevel;
	public static String vipLevel;
	public static String roleid;
	public static String group;
	public static String servername;
	public static String username;
	public static long accountID;
	public static int serverid;
	public static String mExt;
	public static int pid;
	public static String paymentString;
	public static String money;
	public static String createtime = "0";

	private SDKInterface sdk;
	/**
	 * Starts true and is only ever set to false, by setHasPayFace, so code 2 opens PayFace unless
	 * the annotation was found.
	 */
	private static boolean hasPaceFace = true;

	private Handler m_Handler = null;
	/**
	 * Handler work runs on the main thread whichever thread posted it; a null currentActivity
	 * makes this constructor throw.
	 */
	private SDKManager(){
		m_Handler = new Handler(currentActivity.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int code = msg.what;
				Log.d("Unity", "====code:"+code);
				if (sdk == null) {
					Log.d("Unity", "sdk is null :" + code);
					return;
				}else{
					Log.d("Unity", "====code111:"+code);
					switch (code) {
					case 1:
						String tmsg = AppConfig.getInstance().getPropertie(
								"tmsg");
						// An empty or absent tmsg starts login at once; otherwise the tip dialog
						// is shown and login starts only after its button is pressed.
						if (tmsg == null
								|| "".equals(tmsg)) {
							sdk.login();
							isUI_World = true;

						} else {
							showTipDialog(tmsg);
						}

						break;
					case 2:
						Activity m_Context = UnityPlayer.currentActivity;
						// When the SDK's pay is marked HasNoPayFaceUI it is called directly with 0
						// and the Unity activity; otherwise the PayFace activity is opened.
						if (SDKManager.hasPaceFace) {
							Intent mIntent = new Intent(m_Context,
									PayFace.class);
							m_Context.startActivity(mIntent);
						} else {
							sdk.pay(0, m_Context);
						}
						break;

					case 4:
						sdk.logout();
						break;
					case 6:
						sdk.changeAccount();
						break;
					case 201:
						// Code 201 reads its arguments from the message's Bundle, so it must come
						// through sendMessage(Message) rather than an empty message.
						sdk.facebookInviter(msg.getData());
						break;
					default:
						Log.d("Unity", "====default expandMessage:"+code);
						// Any code without its own case, such as 3 or 5, goes to the SDK's
						// expandMessage.
						sdk.expandMessage(code);
						break;
					}
				}
			}
		};
	}
	
	public static void init(Class<? extends SDKInterface> sdkClass) {
		if (sdkClass != null) {
			setHasPayFace(sdkClass);
			sdkManager = new SDKManager();
			// When instantiation fails this is null, the SDK's init is skipped, and later codes
			// are dropped by the handler's null check.
			sdkManager.sdk = getSDKInstance(sdkClass);
			if(sdkManager.sdk != null){
				sdkManager.sdk.init();
			}

		}	
	}

	private void showTipDialog(String msg) {
		Activity context = UnityPlayer.currentActivity;
		LoginDialog dialog = new LoginDialog(context);
		dialog.showDialog();
		dialog.setText(msg);
		// The listener is attached after showing, which still precedes any possible press, so
		// login follows the dismissal.
		dialog.setDialogDismissLinstener(new LoginDialog.DialogDismissLinstener() {

			@Override
			public void dialogDismissLinstener() {
				sdk.login();
				isUI_World = true;
			}
		});
	}

	private static SDKInterface getSDKInstance(Class<? extends SDKInterface> sdkClass) {
		SDKInterface sdkInterface = null;
		try {
			sdkInterface = sdkClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return sdkInterface;
	}

	public static SDKInterface getSDKInterface(){
		SDKInterface result = null;
		if(sdkManager != null){
			result = sdkManager.sdk;
		}
		return result;
		
	}

	public static void setHasPayFace(Class<? extends SDKInterface> clazz) {
		Method m;
		try {
			// Only the public signature pay(int, Context) is checked; if it is absent the stack
			// trace is printed and the flag stays as it was.
			m = clazz.getMethod("pay",new Class[] { int.class, Context.class });
			HasNoPayFaceUI haspay = m
					.getAnnotation(HasNoPayFaceUI.class);
			if (haspay != null) {
				hasPaceFace = false;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public static void sendMessage(int code) {
		// Assumes init has run; before that sdkManager is null and this throws
		// NullPointerException.
		sdkManager.m_Handler.sendEmptyMessage(code);
	}

	public static void sendMessage(Message msg) {
		sdkManager.m_Handler.sendMessage(msg);
	}
	
	@CalledByU3D
	void SendUnityMessage(String nWhat){
		// Parses a decimal code, so "2" queues the pay code; a non-numeric string throws
		// NumberFormatException.
		int what = Integer.parseInt(nWhat);
		SendUnityMessage(what);
	}
	
	public static void SendUnityMessage(int nWhat){
		if(sdkManager.m_Handler  != null){
			sdkManager.m_Handler.sendEmptyMessage(nWhat);
		}
	}

	@CalledByU3D
	public static void invoke(final Object... args) {
		try {
			if (sdkManager == null) {
				Log.e("Unity", "! -->>SDKManager invoke error! sdkManager is null");
				return;
			}
			if (sdkManager.sdk == null) {
				Log.e("Unity", "! -->>SDKManager invoke error! sdk is null");
				return;
			}
			if (args == null || args.length == 0) {
				Log.e("Unity", "! -->>SDKManager invoke error! args is null");
				return;
			}
			final String methodName = (String)args[0];
			if(CommonUtils.isEmpty(methodName)){
				Log.e("Unity", "! -->>SDKManager invoke error! methodName is null");
				return;
			}
			sdkManager.m_Handler.post(new Runnable() {
				public void run() {
						Object[] params = null;
						// One argument after the name gives paramSize 1; with none, params stays
						// null and each candidate is tried with no arguments.
						int paramSize = args.length - 1;
						if(paramSize > 0){
							params = new Object[paramSize];
							for (int i = 0; i < paramSize; i++) {
								params[i] = args[i + 1];
							}
						}
						Class<? extends SDKInterface> clazz = sdkManager.sdk.getClass();
						// Stops at the first class whose call succeeds, so an SDK method shadows a
						// same-named method here or on the activity.
						if(sdkManager.invoke(clazz, methodName, params)){	//sdkImp
							
						}else if(sdkManager.invoke(SDKManager.class, methodName, params)){	//sdkManager
							
						}else if(sdkManager.invoke(SDKManager.currentActivity.getClass(), methodName, params)){ //currentActivity
							
						}else{
							Log.w("Unity", "! -->>SDKManager invoke error! method \""+methodName+"\" not found");
						}
				}
			});
		} catch (Exception e) {
			Log.e("Unity", "====SDKManager invoke Exception："+e.getMessage());
		}
	}

	private boolean invoke(Class<?> clazz, String methodName, Object[] params) {
		boolean invoked = false;
		try {
			Method[] methods;
			// Activity classes are searched with getMethods, public methods including inherited
			// ones; others with getDeclaredMethods, that class's own methods only, so a method the
			// SDK inherits from a superclass is not found.
			if (Activity.class.isAssignableFrom(clazz)) {
				methods = clazz.getMethods();
			} else {
				methods = clazz.getDeclaredMethods();
			}
			int length = methods.length;

			for (int i = 0; i < length; i++) {
				Method method = methods[i];
				if (method.getName().equals(methodName)) {
					Class<?>[] parameTypes = method.getParameterTypes();
					// The annotation only triggers a warning; an unannotated method with the right
					// name is still invoked.
					CalledByU3D calledByU3D = method.getAnnotation(CalledByU3D.class);
					if(calledByU3D == null){
						Log.w("Unity", "! -->>SDKManager invoke warning! method not add @CalledByU3D annotation");
					}
					Object receiver = null;
					try {
						if(clazz == SDKManager.class){
							receiver = SDKManager.sdkManager;
						}else if(Activity.class.isAssignableFrom(clazz)){
							receiver = currentActivity;
						}else{
							receiver = sdkManager.sdk;
						}
						Log.d("Unity", "! -->>SDKManager invoke receiver:" + receiver.toString()+"parameTypes.length: "+parameTypes.length+"params.length: "+(params == null ? 0 : params.length));
						// With no params, the method is invoked with no arguments. If the counts
						// differ, the search moves on to later overloads, as it does on an exception.
						if(params == null || parameTypes == null) {
							Log.d("Unity", "! -->>SDKManager invoke params is null");
							method.invoke(receiver);
						}else if(parameTypes.length == params.length){
							Log.d("Unity", "! -->>SDKManager invoke params length right");
							method.invoke(receiver, params);
						}else{
							continue;
						}
						Log.i("Unity", "-->>SDKManager invoke: "+methodName+" ok");
						return true;
					} catch (Exception e) {
						// Any failure, including an exception thrown inside the called method, is
						// printed and the loop goes on to later methods of the same name, after
						// which the caller tries the next class.
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			Log.e("Unity", "====SDKManager invoke Exception: "+e.getMessage());
		}
		// Reached only when nothing was invoked, since success returns true inside the loop; the
		// invoked method's return value is dropped either way.
		return invoked;
	}
	
	public static boolean isUI_World = false;

	@CalledByU3D
	public void GetFeedBackInfo() {
	}

	@CalledByU3D
	public void setUserInfo(String tempInfo) {
		try {
			// Input must be a JSON object holding a "user" object; a missing key throws
			// JSONException, caught below, leaving fields assigned before that key updated and
			// later ones unchanged.
			JSONObject object = new JSONObject(tempInfo)
					.getJSONObject("user");
			// A non-numeric accountid throws NumberFormatException, which the JSONException catch
			// does not handle.
			accountID = Long.valueOf(object.getString("accountid"));// 账号id

			username = object.getString("username");
			
			puid =object.getString("roleid");// 用户角色id
			String mServerId = object.getString("serverid");
			// An empty serverid string maps to 0 instead of failing to parse.
			if(mServerId != null && mServerId.length() > 0){
				serverid = Integer.valueOf(object.getString("serverid"));// 服务器id
			}else{
				serverid = 0;
			}
			servername = object.getString("servername");// 服务器名
			roleid = object.getString("roleid");// 角色id
			roleName = object.getString("rolename");// 角色姓名
			rolelevel = object.getString("rolelevel");// 角色等级
			pid = object.getInt("pid");
			paymentString = object.getString("paymentstring");
			money = object.getString("money");// 充值总额度
			group = object.getString("group");// 阵营id
			vipLevel = object.getString("viplevel");// vip等级

			SharedPreferences preferences = UnityPlayer.currentActivity
					.getSharedPreferences("accountid", Context.MODE_PRIVATE);
			// Stores the account id under "account" in the "accountid" preferences file; commit
			// writes synchronously.
			preferences.edit().putLong("account", accountID).commit();
			

			if(object.has("createtime")){
				createtime = object.getString("createtime");
				Log.i("Unity" ,"==setuserinfo createtime==" + createtime);
			}
			// A missing or "0" createtime falls back to the current time in seconds (ten digits).
			if(createtime.equals("0") || !object.has("createtime") ){
				String time = String.valueOf(System.currentTimeMillis() / 1000);
				createtime = time.substring(time.length()-10, time.length());
				Log.i("Unity"  ,"==setuserinfo 0==" + createtime);
			}
			// enterGame runs after createtime is updated, so the SDK sees this role's value.
			if (sdk instanceof SDKEnterGameInterface) {
				((SDKEnterGameInterface) sdk).enterGame();
			}
			
		} catch (JSONException e) {
			Log.i("Unity" ,"==setuserinfo error==" + e.toString());
			e.printStackTrace();
		}
	}
	
	
	@CalledByU3D
	public static boolean hasThirdExit() {
		boolean result = false;
		// When the SDK implements SDKThirdExit its answer is returned and code 4 is queued to log
		// out whatever that answer is; otherwise false is returned and nothing is queued.
		if(sdkManager.sdk instanceof SDKThirdExit){
			SDKThirdExit thirdLogout = (SDKThirdExit)sdkManager.sdk;
			result = thirdLogout.hasThirdExit();
			
			sdkManager.m_Handler.sendEmptyMessage(4);
		}
		return result;
	}
	
	

	@CalledByU3D
	public void createRoleSuccess(String info) {

		if (sdk instanceof SDKRoleInterface) {
			SDKRoleInterface roleSdk = (SDKRoleInterface) sdk;
			roleSdk.createRoleSuccess(info);
		}
	}

	@CalledByU3D
	public void upgradeRoleLevel(String levelStr) {
		if (sdk instanceof SDKRoleInterface) {
			SDKRoleInterface roleSdk = (SDKRoleInterface) sdk;
			// A non-numeric level throws NumberFormatException; when reached through invoke it is
			// caught there and the search moves on.
			int level = Integer.parseInt(levelStr);
			roleSdk.upgradeRoleSuccess(level);
		}
	}

	private void feedbackSendMessageToUnity() {
	}

	@CalledByU3D
	public void clipboardText(final String text) {

		Log.e("Unity", "clipboardText1:"+text);
		// Null or empty text is ignored; the clipboard write is posted to the main thread.
		if (!TextUtils.isEmpty(text)) {
			m_Handler.post(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					Log.e("Unity", "clipboardText2:"+text);
					ClipboardManager clip = (ClipboardManager) UnityPlayer.currentActivity
							.getSystemService(Context.CLIPBOARD_SERVICE);

					clip.getText();

					Log.e("Unity", "clipboardText3:"+text);
					clip.setText(text);
					Log.e("Unity", "clipboardText4:"+text);

				}
			});

		}

	}
	
	@CalledByU3D
	public void onUmengEvent(String message) {
	}
	
	@CalledByU3D
	public String getNetworkType(){
		String type = CommonUtils.getNetworkType(UnityPlayer.currentActivity); 
		return type;
	}
	
	@CalledByU3D
	public String getCurrentAvailableMemorySize(){
		long memorySize = AutoUpdate.getCurrentAvailableMemorySize();
		return ""+memorySize;
	}
	
	@CalledByU3D
	public String getMD5(String text){
		String md5 = CommonUtils.md5(text);
		return md5;
	}
	
	@CalledByU3D
	public String getResDownloadUrl() {
		return AppConfig.getInstance().getPropertie("resdownurl");
	}
	
	public static void sendUnityMessage(String callbackName, String messageContent){
		JSONObject jsonObject = new JSONObject();
		try {
			Log.e("unity", "callbackName="+callbackName);
			jsonObject.put("callbackName", callbackName);
			Log.e("unity", "messageContent="+messageContent);
			jsonObject.put("messageContent", messageContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String messageStr = jsonObject.toString();
		// Unity receives one JSON string such as {"callbackName":"login","messageContent":"ok"} on
		// the PT_ThirdNoticer object's OnGetMessageSuc method; a null messageContent is left out
		// of the object.
		UnityPlayer.UnitySendMessage("PT_ThirdNoticer","OnGetMessageSuc", messageStr);
	}

}
