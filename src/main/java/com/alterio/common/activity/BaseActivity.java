/*
 * Hosts a Unity player inside an Android activity and gives it platform services: dialogs, toasts,
 * camera and birthday screens, photo saving, and server lists built from configuration. onCreate
 * reads configuration, shows a placeholder GL layout, creates the player, initializes SDKManager,
 * and then either prompts for network settings or starts the AutoUpdate check. StartGame later
 * makes the player the content view and registers a connectivity receiver. UI work is funnelled
 * through mHandler, where code 3 toasts whatever pendingMessage holds, so callers set that field
 * before sending the message. Lifecycle and input callbacks are forwarded to the player whenever
 * one exists.
 */
package com.alterio.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceUtil;
import com.alterio.autoupdate.ServerBean;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.common.receiver.ConnectionChangeReceiver;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;

import alterio.phone.fixed.PhoneFixed;
import alterio.phone.message.PhoneGLSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public abstract class BaseActivity extends Activity{

	protected UnityPlayer mUnityPlayer;
	public static boolean isPause = false;
	
	/**
	 * Singleton configuration that getServers and getServerJson read all server, upload and
	 * download properties from.
	 */
	private AppConfig appConfig = AppConfig.getInstance();
	
	/**
	 * Stays null until DDLNetworkAndInit finds a network, so the delegating methods below must
	 * only be called after that branch has run.
	 */
	protected AutoUpdate au = null;

	/**
	 * Assigned only by shorProgressBar; message 1 cancels it if it was ever shown.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Replaced with a fresh list on every getServers call.
	 */
	private List<ServerBean> serverList;
	
	/**
	 * Message shown by the next toast request.
	 */
	private String pendingMessage = "";
	
	// values read from the configuration
	protected String verUrl = "";
	/**
	 * Filled in onCreate from ConstantUtil; a non-empty platformTag selects the six-argument
	 * AutoUpdate constructor.
	 */
	protected String testverurl = "";
	protected String platformTag;
	
	/**
	 * Null until StartGame registers a receiver; onDestroy unregisters only when it is non-null.
	 */
	private ConnectionChangeReceiver mReceiver = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so every case runs where dialogs and toasts may be shown.
	 */
	public Handler mHandler = new Handler()	{
		public void handleMessage(Message msg) {
			Log.d("Unity", "=======msg.what:" + msg.what);
			switch (msg.what) {
				case 1: // close the progress dialog and exit
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					System.exit(0);
					break;
				case 2: // show the repair progress dialog
					shorProgressBar();
					break;
				// pendingMessage is read when the message is handled, not when it is sent, so two
				// quick requests both show the text set last.
				case 3: // show the pending toast message
					if(!"".equals(pendingMessage))
						Toast.makeText(UnityPlayer.currentActivity, pendingMessage, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must run before any setContentView, which initGLSurfaceView calls
		// below, and ConstantUtil must be initialized before the getStringValue reads.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ConstantUtil.init(this);
		super.onCreate(savedInstanceState);
		AutoUpdate.activity = this;
		verUrl = ConstantUtil.getStringValue("verUrl");
		testverurl = ConstantUtil.getStringValue("testverurl");
		platformTag = ConstantUtil.getStringValue("platformTag");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The placeholder GL layout stays on screen until StartGame replaces the content view with
		// the Unity player.
		initGLSurfaceView();

		UnityPlayer.currentActivity = this;
		SDKManager.currentActivity = this;
		// Releasing the window surface and using an RGBX_8888 format lets the player's own views
		// draw into the window.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		// gles_mode falls back to 1 when the player settings do not hold it.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);

		// Passes the subclass-chosen SDKInterface class, so subclasses decide which SDK
		// implementation is used.
		SDKManager.init(getSDKInterface());

		// Runs last, because the AutoUpdate it may create takes this fully initialized activity.
		DDLNetworkAndInit();	

	}
	
	
	
	/**
	 * Each call builds and registers a new receiver and overwrites mReceiver, so only the latest
	 * one is known to onDestroy.
	 */
	private void initReceiver(){
		mReceiver = new ConnectionChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
	}

	/**
	 * Shows a non-cancelable spinner; only message 1 dismisses it, and that message also exits the
	 * process.
	 */
	private void shorProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getResources().getString(R.string.ddl_prompt));
		progressDialog.setMessage(getResources().getString(
				R.string.ddl_fix_prompt));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * Safe to call from any thread, because the toast itself is shown by mHandler on the main
	 * thread.
	 */
	public void showToast(String mStr) {
		pendingMessage = mStr;
		mHandler.sendEmptyMessage(3);
	}
	
	/**
	 * These delegates dereference au directly and rely on DDLNetworkAndInit having taken its
	 * network branch.
	 */
	public void showDownloadExtraPackage() {
		au.showDownloadExtraPackage();
	}

	public boolean isBasePackage() {
		return au.isBasePackage();
	}
	
	public String getExtraPackageSize() {
		return au.getExtraPackageSize();
	}
	
	public boolean isDownloadExtraPackage() {
		return au.isDownloadExtraPackage();
	}
	
	public String getExtraVersion() {
		return au.getExtraVersion();
	}

	public void getShowChooseOptions() {
		// Posts to the main looper after 100 ms so that PhoneFixed is built and shown on the UI
		// thread, with mHandler handed to it.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			public void run() {
				// run on ui thread
				PhoneFixed pFixed = new PhoneFixed(BaseActivity.this, mHandler);
				pFixed.showChooseOptions();
			}
		}, 100);
	}

	/**
	 * Checks whether a network connection is available.
	 */
	public static boolean isNetworkAvailable(Context context) {
        boolean bRet = false;
		// Any exception, such as a missing service, leaves the result false, as does a null or
		// disconnected active network.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			if (netinfo != null && netinfo.isConnected()) {
                bRet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	
	@CalledByU3D
	public void captureTexture(byte type, String roleId, String savePath) {
		// type is stored as a byte extra, so the receiving activity has to read it with
		// getByteExtra.
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("roleId", roleId);
		intent.putExtra("savePath", savePath);
		startActivity(intent);
	}

	@CalledByU3D
	public void captureTexture(byte type, String roleId, String savePath, int bigWidth, int bigHeight, int smallWidth, int smallHeight) {
		Log.d("Unity", "==captureTexture new=="+bigWidth+"||"+bigHeight+"||"+smallWidth+"|"+smallHeight);
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("roleId", roleId);
		intent.putExtra("savePath", savePath);
		intent.putExtra("bigWidth", bigWidth);
		intent.putExtra("bigHeight", bigHeight);
		intent.putExtra("smallWidth", smallWidth);
		intent.putExtra("smallHeight", smallHeight);
		startActivity(intent);
	}
	
	/**
	 * Returns the external storage directory when it is mounted.
	 * 
	 * @return
	 * @throws FileNotFoundException when it is not mounted
	 */
	private String getSDPath() throws FileNotFoundException {
		File sdDir = null;
		// Any state other than MEDIA_MOUNTED throws, with the state string as the exception
		// message.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		} else {
			throw new FileNotFoundException(Environment.getExternalStorageState());
		}
		return sdDir.toString();
	}
	
	/**
	 * Saves the picture under DCIM/Camera and registers it with the media store.
	 * @return the path of the saved picture, or "" when it could not be saved
	 */
	public String savePhoto(byte[] data, String fileName) {
		// Returns the computed DCIM/Camera path on success and "" on any IO failure; a success
		// also queues a saved-photo toast through message 3.
		OutputStream outStream = null;
		String filepath = "";
		try {
			// getSDPath runs on every API level, so an unmounted storage ends here in the
			// FileNotFoundException branch on Q and later too.
			File f = new File(getSDPath() + "/DCIM/Camera/" + fileName);
			Log.e("Unity", "[patch]----->" + f.getAbsolutePath());
			ContentValues values = new ContentValues();  
			values.put(MediaStore.Images.Media.DESCRIPTION, "save image ---");  
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");  
			ContentResolver mContentResolver = getContentResolver();  
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: only the media store writes under DCIM; it makes the file there.
				values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
				outStream = mContentResolver.openOutputStream(mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
				outStream.write(data);
			} else {
				// Before Q the file is written directly, so its parent folders are created first
				// and the store entry points at it through DATA.
				f.getParentFile().mkdirs();
				outStream = new FileOutputStream(f);
				outStream.write(data);
				values.put(MediaStore.Images.Media.DATA, f.toString());  
				mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
			}
			filepath = f.getAbsolutePath();
			pendingMessage = getString(R.string.ddl_photo_saved);
			mHandler.sendEmptyMessage(3);
			
		} catch (FileNotFoundException e) {
			Log.e("Unity", "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Unity", "IOException");
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, whether the write succeeded or failed.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return filepath;
	}
	

	protected void DDLNetworkAndInit() {
		// Without a network the user chooses between opening system settings and exiting, and
		// AutoUpdate is never created on this path.
		if (!BaseActivity.isNetworkAvailable(BaseActivity.this)) {
			final com.alterio.autoupdate.AlertDialog ab = new com.alterio.autoupdate.AlertDialog(
					this);
			ab.initDialog();
			ab.setMessage(getResources()
					.getString(R.string.ddl_net_prompt));
			ab.setTitle(getResources()
					.getString(R.string.ddl_app_name));

			Button yes = ab.getButtonYes();
			yes.setText(getResources().getString(R.string.ddl_setting));
			yes.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});

			Button no = ab.getButtonNo();
			no.setText(getResources().getString(R.string.ddl_exit));
			no.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					ab.myDialogCancel();
					System.exit(0);
				}
			});

			ab.myDialogShow();
		} else {
			// "".equals(null) is false, so a null platformTag passes the first test and is
			// rejected by the second; for example null gives !false && false, which selects the
			// five-argument constructor.
			if(!"".equals(platformTag)&& platformTag!=null){
				au = new AutoUpdate(this, R.drawable.app_icon, verUrl, testverurl ,this,platformTag);
			}else{
				au = new AutoUpdate(this, R.drawable.app_icon, verUrl, testverurl ,this);
			}
			initAutoUpdat();
		}
	}
	
	/**
	 * Protected so subclasses can replace or extend the update check that DDLNetworkAndInit
	 * starts.
	 */
	protected void initAutoUpdat() {
		au.Check();
	}
	
	protected void initGLSurfaceView() {
		// The layout and its container are looked up by resource name through ResourceUtil instead
		// of through generated R ids.
		GLSurfaceView glView = new PhoneGLSurfaceView(this);
		View v = LayoutInflater.from(BaseActivity.this).inflate(
				ResourceUtil.getLayoutId(this, "main"), null);
		LinearLayout layout = (LinearLayout) v.findViewById(ResourceUtil
				.getId(this, "activity_layout"));
		layout.addView(glView);
		
		setContentView(v);
	}
	
	/**
	 * Starts the Unity player and shows it.
	 */
	public void StartGame()
	{
		// Repeats the surface setup from onCreate; an existing player is reused and init is called
		// on it again.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		
		if(mUnityPlayer == null){
			mUnityPlayer = new UnityPlayer(this);
		}
		
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		// The connectivity receiver is registered here, so network changes are only observed once
		// the game has started.
		initReceiver();

	}//StartGame
	
	
	@CalledByU3D
	public void showBirthdaySet()
	{
		Intent m_Intent = new Intent(BaseActivity.this,BirthdayActivity.class);
		
		// type "create" or "change" tells BirthdayActivity which mode to use; only the change mode
		// also receives the current birthday.
		m_Intent.putExtra("type", "create");
		
		startActivity(m_Intent);
	}
	
	@CalledByU3D
	public void changeBirthdaySet(String birthday )
	{
		Intent m_Intent = new Intent(BaseActivity.this,BirthdayActivity.class);
		
		m_Intent.putExtra("type", "change");
		m_Intent.putExtra("birthday", birthday);
		
		startActivity(m_Intent);
	}
	
	/**
	 * Builds the server list, upload and download addresses and the version name as JSON.
	 */
	public String getServers(){
		// With section "3", the loop reads sectionname1 through sectionname3 and the matching
		// keys; a missing section gives an empty list, while a non-numeric one throws from
		// parseInt.
		int serverCount=0;
		String section = appConfig.getPropertie("section");
		if(CommonUtils.isNotEmpty(section)){
			serverCount = Integer.parseInt(section);
		Log.d("Unity","========serverCount======="+serverCount);
		}
		serverList = new ArrayList<ServerBean>(serverCount);
		ServerBean serverBean;
		int i=0;
		String ismaintain = appConfig.getPropertie("ismaintain");
		String strmaintain = appConfig.getPropertie("strmaintain");
		for (i=0;i<serverCount;i++){
			serverBean = new ServerBean();
			serverBean.name = appConfig.getPropertie("sectionname"+(i+1));
			serverBean.ip = appConfig.getPropertie("sectionip"+(i+1));
			// sectionstate must be numeric, because parseInt is not guarded here.
			serverBean.state = Integer.parseInt(appConfig.getPropertie("sectionstate"+(i+1)));
			serverBean.stateMessage = appConfig.getPropertie("sectionstatestr"+(i+1));
			serverBean.section = appConfig.getPropertie("sectionrecommend"+(i+1));
			serverBean.id = appConfig.getPropertie("sectionsortid"+(i+1));

			// Maintenance mode overrides each server's state to 1 and its message to strmaintain,
			// whatever its own properties say.
			if("1".equals(ismaintain)) {
				serverBean.state = 1;
				serverBean.stateMessage = strmaintain;
			}

			serverList.add(serverBean);
		}

		return getServerJson(serverList);
	}
	
	/**
	 * Produces {"servers":[...],"upload":[{ip,port}],"download":[{ip,port}],"versioncode":...} and
	 * returns "" after a toast if any step throws.
	 */
	private String getServerJson(List<ServerBean> serverlist){
		String jsonresult="";
		JSONObject object_a=new JSONObject();
		try {
			JSONArray jsonArray_a = new JSONArray();
			ServerBean server ;
			JSONObject jsonObject_a ;
			for (Iterator<ServerBean> iterator_a = serverlist.iterator(); iterator_a.hasNext();) {
				server = iterator_a.next();
				jsonObject_a = new JSONObject();
				jsonObject_a.put("id", server.id);
				jsonObject_a.put("name", server.name);
				jsonObject_a.put("ip", server.ip);
				// The numeric state is written as a string value.
				jsonObject_a.put("state", String.valueOf(server.state));
				jsonObject_a.put("str", server.stateMessage);
				jsonObject_a.put("section", server.section);
				jsonArray_a.put(jsonObject_a);
			}
			object_a.put("servers", jsonArray_a);
			
			JSONArray jsonArray_ul = new JSONArray();
			JSONObject uploadobj = new JSONObject();
			uploadobj.put("ip", appConfig.getPropertie("uploadip"));
			uploadobj.put("port", appConfig.getPropertie("uploadport"));
			jsonArray_ul.put(uploadobj);
			object_a.put("upload", jsonArray_ul);
			
			JSONArray jsonArray_dl = new JSONArray();
			JSONObject downloadobj = new JSONObject();
			downloadobj.put("ip", appConfig.getPropertie("downloadip"));
			downloadobj.put("port", appConfig.getPropertie("downloadport"));
			jsonArray_dl.put(downloadobj);
			object_a.put("download", jsonArray_dl);
			
			PackageManager manager;  
			PackageInfo info = null;  
			manager = getPackageManager();  
			info = manager.getPackageInfo(this.getPackageName(), 0);  
			// The versioncode key carries the package's versionName, not its numeric version code.
			String versioncode = info.versionName;
			object_a.put("versioncode", versioncode);
			
			jsonresult = object_a.toString();
		} catch (Exception e) {
			Toast.makeText(this, "json\u6570\u636e\u683c\u5f0f\u9519\u8bef", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return jsonresult;
	}
	
	@CalledByU3D
	public void showFeedBackDialog(String accountId, String serverId) {
	}
	
	/**
	 * Subclasses supply the SDKInterface class that onCreate hands to SDKManager.init.
	 */
	public abstract Class<? extends SDKInterface> getSDKInterface();
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Stops the player first, then unregisters the receiver only if StartGame registered one.
        if (mUnityPlayer != null)
            mUnityPlayer.quit();
        if(mReceiver != null){
        	this.unregisterReceiver(mReceiver);
        }
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        if (mUnityPlayer != null)
        {
            mUnityPlayer.pause();
            // When finishing, the player is quit here already instead of waiting for onDestroy.
            if (isFinishing()) {
                mUnityPlayer.quit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUnityPlayer != null)
            mUnityPlayer.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null)
            mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key, touch and generic motion events all go only to the player; with no player they are
        // reported as unhandled.
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE key events go straight to the player, while every other key event takes
        // normal dispatch, which ends in onKeyDown or onKeyUp above.
        if (event.getAction() == android.view.KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
}
