/*
 * Runs the startup update for an Android game that embeds Unity, and decides whether the game can
 * start. Check() verifies storage, then a worker thread fetches the server's version properties
 * into the static XMLConfig. Each step after that arrives on mHandler as an AutoUpdateState
 * message: copy the bundled resources, queue resource and APK downloads for ResourceLoader,
 * install, restart, or start the game. Local progress is kept as small marker and version files in
 * the config folder under getSDPath()+config.dirbase. The activity, context, config and progress
 * dialog are static, so the constructor must run before any other call.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoadingDialog;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.PreferencesUtil;
import com.alterio.util.Strings;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most state here is static, so a second AutoUpdate shares activity, config, context, dialog and
 * the cached resource path with the first. Only allTask, pro, apkUnzipable, proDialog, BUFF_SIZE
 * and mHandler belong to the instance.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class AutoUpdate
{	
	// Set when BEGIN_EXTPACKAGE starts an extension download. DOWN_RESALL reads it to send
	// completion to onExtPackageDownloaded instead of installing or starting the game.
	// ALLTASK_STOPED clears it after a cancel.
	static boolean extpackageDownloading=false;
	public static  BaseActivity activity = null;
	// Chunk size used to read the small text files in the config folder.
	int BUFF_SIZE = 1024;
	// Shared configuration, replaced by a new object in each constructor and again in InitVariable
	// when it switches to the test server. Any reference taken earlier keeps pointing at the older
	// object.
	public static XMLConfig config;
	// Properties parsed from the version document. The field is null until InitVariable parses it,
	// and getProperties returns null until then.
	private Properties pro;
	// Set by copyAssetsResToSdCard. DOWN_RESALL then knows the finished task was the bundled-asset
	// copy rather than a download, and clears it.
	private boolean apkUnzipable;
	// Task list handed to ResourceLoader.init. resUpdate only appends to it, while
	// createExtpackageDownloadTask clears it first. Download tasks take even ids, each unzip task
	// takes its download id plus one, and the APK task takes the next free even id plus one.
	private Vector<Task> allTask = new Vector<Task>();
	ProgressDialog proDialog = null;
	
	static String channel;
	// When true, DOWN_RESALL runs installAPK instead of StartMainGame after the downloads finish.
	static boolean needInstallApk = false;
	// When true, resUpdate queues no APK download even if the server's apkver is newer than the
	// installed versionCode.
	private static boolean thirdUpdatedApk=false;
	// Connect timeout in milliseconds for the version request (100 s); the read timeout below is
	// 300 s.
	static final int OVARTIME_CONNECT = 100000;
	static final int OVARTIME_READ = 300000;
	static String DATA_PATH = "";
	static String MKDIR = "";
	static String Version_Path = "";
	static String fromVersionDir = "";
	static String[] _iMkDirs = null;
	// Stores the activity and context in static fields and starts a fresh XMLConfig holding only
	// the production and test version URLs.
	public AutoUpdate(BaseActivity act, int appIcon, String urlVersion, String testversion, Context context)
	{
		activity = act;
		config = new XMLConfig();
		config.verurl = urlVersion;
		config.testverurl = testversion;

		AutoUpdate.context = context;
	}

	// Same as the other constructor, but also records channel in the static field that eventCount
	// checks.
	public AutoUpdate(BaseActivity act, int appIcon, String urlVersion, String testversion, Context context,
			String channel)
	{
		this.channel = channel;

		activity = act;
		config = new XMLConfig();
		config.verurl = urlVersion;
		config.testverurl = testversion;
		AutoUpdate.context = context;
	}

	// Lets other code mark the APK as already updated, so resUpdate skips the APK task.
	public static void setThirdUpdatedApk(boolean apkAleadyUpdated){
		thirdUpdatedApk = apkAleadyUpdated;
	}

	// Without mounted external storage, this shows a message box whose confirm button exits the
	// process. Free RAM below 200 MB only shows a toast, and the update still begins.
	public void Check()
	{
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			DDLMessageBox(activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_no_sdcard")));
		} else
		{
			if (getAvailableMemorySize() < 200)
			{
				Toast.makeText(
						activity,
						activity.getResources().getString(
								ResourceUtil.getStringId(activity, "ddl_money_short")),
						Toast.LENGTH_SHORT).show();
			}
			Begin();
		}
	}

	private void Begin()
	{
		Log.d("AutoUpdate", "AutoUpdate:Begin");
		// ReadVersionUrl returns false only on an IOException; a missing urlxml.txt keeps the URL
		// given to the constructor. An empty URL leads to the same fatal timeout message.
		if (ReadVersionUrl() && !config.verurl.equals(""))
		{
			InitVariableInThread();
		} else
		{
			DDLMessageBox(activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_connection_timeout")));
		}
	}

	// Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	// that constructed AutoUpdate. Worker threads and ResourceLoader post here, and every UI step
	// then runs on that thread.
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

			// Reached when the server lists more than one section; SELECTSERVER_OK ends in the
			// same place once a server is chosen.
			case AutoUpdateState.INIT_OK:
				chackCopyRes();
				break;
				
            case AutoUpdateState.INIT_FAIL:
            	DDLMessageBox(activity.getResources().getString(
                        ResourceUtil.getStringId(activity, "ddl_server_connection_failed")));
				break;

			case AutoUpdateState.DOWN_UPDATE:
				resUpdate();
				break;

			case AutoUpdateState.SELECTSERVER_OK:
				chackCopyRes();
				break;
			// InitVariable has replaced config with one holding the test URL, so the whole fetch
			// and parse runs again against it.
			case AutoUpdateState.TESTSERVERCONNECTION:
				InitVariableInThread();
				break;
			
			
			// Clears the extension-download state and closes the progress dialog.
			case AutoUpdateState.ALLTASK_STOPED:
				if(extpackageDownloading){
					extpackageDownloading=false;
				}
				if(dialog!= null){
					dialog.colseDialog();
				}
				break;
			case AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER:
				addCancelExtPackageListener();
				break;
		// All queued ResourceLoader tasks have finished.
		case AutoUpdateState.DOWN_RESALL:
			// The bundled-asset copy has finished. A number found in config/version.txt becomes
			// the current resource version and is saved. The first-run marker is written so the
			// next Start() skips the copy and goes on to resUpdate or deleteLocalRes.
			if (apkUnzipable)
				{
				int resver = getResAllVersion();
				if (resver != -1)
				{
					config.curresver = resver;
					SaveLocalVer();
				}
				save_isFirst();
				apkUnzipable = false;
				Start();
			} else
			{
				// The target is baseresver for a base-resource install and resver otherwise. If
				// the saved current version is still below it, for example 3 against 5, the app
				// restarts so the next launch reads the versions again.
				if (config.curresver < (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated : config.svrresver))
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							restartApp();
						}
					});
					break;
				}
				// The AppState file is deleted before the extension completes, and the progress
				// dialog is closed after Unity has been told.
				if (extpackageDownloading)
				{
					extpackageDownloading = false;
					AppStateSaved.deleteAppStateFile();
					onExtPackageDownloaded();
					if (null != dialog)
					{
						dialog.colseDialog();
					}
				} else
				{
					if (needInstallApk)
					{
						installAPK();
					} else
					{
						StartMainGame();
					}
				}
			}
			break;
		// The shared fatal message box is used, so confirming it exits the app.
		case AutoUpdateState.NETWORK_FAIL:
			String strWeak = activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_wifi_weak"));
			DDLMessageBox(strWeak + "！！！！");
			break;

		case AutoUpdateState.BEGIN_EXTPACKAGE:
			extpackageDownloading=true;
			createExtpackageDownloadTask();
			break;
		// The res folder is gone. The Unity version marker is written so Start() will not delete
		// again, and the resource version goes back to 0 and is saved. With curresver 0 and
		// allresver above 0, getAllResUrl then picks the full package URL.
		case AutoUpdateState.DELETE_RES_COMPLETE:
			Log.d("Unity", "----show22222----");
			LoadingDialog.hideLoading();
			boolean ifsave=save_Unity472();
			Log.i("Unity", "--2.存472==="+ifsave);
			AutoUpdate.config.curresver = 0;
			SaveLocalVer(); 
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					restartApp();
				}
			});
			resUpdate();
			break;
		default:
			break;
		}
		
	}

};

	
	// First run means the isFirst marker is missing and there is no AppState.txt. The app then
	// writes the Unity marker and either copies the bundled all.zip or baseall.zip or downloads. A
	// returning user with a saved resource type but no Unity marker has the res folder deleted;
	// all other cases go to resUpdate.
	private void Start()
	{
		
		boolean isBaseAll=isAllExists(activity);
		Log.i("Unity","---是否存在baseall==="+isBaseAll);
		int unityV=getUnityVersion();
		Log.i("Unity","---UnityVersion本地是否存在==="+unityV);
		String resType=AppStateSaved.getResType();
		Log.i("Unity","---本地Res类型==="+resType);
		Log.i("Unity","---AppState本地存在=="+isAppStateExisted());
		if(isFirst() && !isAppStateExisted()){
			boolean is472=save_Unity472();
			Log.i("Unity","---新用户首次安装472==="+is472);
			if(isBaseAll){
				Log.i("Unity","---新用户首次大、中包解压任务===");
				copyAssetsResToSdCard();
			}else{
				Log.i("Unity","---新用户小包===");
				resUpdate();
			}
		}else if(resType!=null){
			if(unityV==0){
				deleteLocalRes();
			}else{
				Log.i("Unity","---老用户正常包===");
				resUpdate();
			}	
		}else{
			resUpdate();
		}
	}

	// Builds allTask from the local and server versions. Example with curresver 3, resver 5 and
	// allresver 2: 3 is not below 2, so the tasks are 4.zip with ids 0 and 1 and 5.zip with ids 2
	// and 3. A newer APK then gets id 5.
	public void resUpdate()
	{
		Log.d("Unity", "---resUpdate-:" + thirdUpdatedApk);
		boolean isNeedUpdate = false;
		// ReadLocalVer fills config.curresver, which every version comparison below uses.
		if (ReadLocalVer())
		{
			{
				if (config.IsConfigValid())
				{
					// Runs before any new task is queued, so a leftover APK from an older update
					// is removed unless it still matches the server's APK MD5.
					DeleteTempApkFile();
					int remoteResver = AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated
							: config.svrresver;
					int nTaskId = 0;
					Log.i("Unity", "==当前资源版本号：" + config.curresver + "==服务器资源版本号：" + remoteResver);
					if (config.curresver < remoteResver)
					{
						isNeedUpdate = true;
						String strResUrl = getResUrl(config.curresver);
						Log.i("Unity", "==资源下载路径：" + strResUrl);
						// A full package replaces every step up to the target, so only one
						// download and unzip pair is queued. Otherwise one pair is queued for each
						// missing version.
						if (strResUrl.endsWith("all.zip") || strResUrl.endsWith("baseall.zip")) {
							createDownLoadTask(nTaskId,strResUrl);
							nTaskId += 2;
						}else{
							int resverdown = getResVersionSub();
							for (int i = 0; i < resverdown; i++) {
								String strSubResUrl = getResUrl(config.curresver+i);
								createDownLoadTask(nTaskId, strSubResUrl);
								nTaskId += 2;
							}
						}
					}
					if (getCurrentVersion() < config.svrapkver && !(thirdUpdatedApk))
					{
						isNeedUpdate = true;
						String strApkUrl = getAppUrl();
						Log.d("AutoUpdate", "AutoUpdate:222 " + strApkUrl);
						Task newTask = new DownloadTask(nTaskId + 1, strApkUrl);
						String strMainUpdateTips = activity.getResources().getString(
								ResourceUtil.getStringId(activity, "ddl_updating_main"));
						newTask.tipText = strMainUpdateTips;
						allTask.add(newTask);
					} else
					{
						Log.d("Unity", "---getCurrentVersion(): " + getCurrentVersion() + "config.svrapkver:"
								+ config.svrapkver + "--" + thirdUpdatedApk);
					}
				} else
				{
					DDLMessageBox(activity.getResources().getString(
							ResourceUtil.getStringId(activity, "ddl_boot_configuration_errors")));
				}
			}
		} else
		{
			DDLMessageBox(activity.getResources()
					.getString(ResourceUtil.getStringId(activity, "ddl_local_res_error")));
		}
		// Only ResourceLoader.init is called here; the other two task paths also call start().
		if (isNeedUpdate)
		{
			showWaitDialog("");
			ResourceLoader loader = ResourceLoader.getInstance();
			loader.init(allTask, mHandler);
		} else
		{
			StartMainGame();
		}
	}

	// Queues a download and the unzip that depends on it through needTaskId. The unzip reads the
	// file at getSavePath(url), for example config/4.zip, and extracts it into
	// getSDPath()+config.dirbase.
	void createDownLoadTask(int nTaskId, String strResUrl)
	{
		Task newTask = new DownloadTask(nTaskId, strResUrl);
		String strMainUpdateTips = activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_updating_res"));
		newTask.tipText = strMainUpdateTips;
		allTask.add(newTask);
		String path = getSavePath(strResUrl);
		File myFile = new File(path);
		Task unZipTask = new UnZipTask(nTaskId + 1, myFile,getSDPath() + config.dirbase);
		unZipTask.needTaskId = newTask.taskId;
		String tips = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
		unZipTask.tipText = tips;
		allTask.add(unZipTask);
	}
	
	// Clears allTask so no earlier update task runs again. The extension zip takes ids 0 and 1 and
	// starts at once without confirmation. The dialog created by showWaitDialog is the one that
	// gets the cancel listener.
	private void createExtpackageDownloadTask(){
		allTask.clear();
		showWaitDialog("");
		createDownLoadTask(0, config.extResUrl);
		ResourceLoader loader = ResourceLoader.getInstance();
		loader.init(allTask,mHandler);
		loader.setNeedConfirm(false);
		Log.i("Unity", "==start()22222222222222222222");
		loader.start();	
		addCancelExtPackageListener();
		 dialog.showProcess();
	}
	// Cancelling the progress dialog asks for confirmation instead of stopping the download. The
	// static dialog must already exist.
	private void addCancelExtPackageListener(){
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelExtPackageMessageBox();
			}
		});
	}
	// Number of incremental packages to fetch, for example resver 5 minus curresver 3 gives 2.
	private int getResVersionSub(){
		return AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated - config.curresver : config.svrresver - config.curresver;
	}
	private String getResUrl(int nCurrentResver){
		return AppStateSaved.isWithBaseRes() ? getBaseResUrl(nCurrentResver) : getAllResUrl(nCurrentResver);
	}
	// The choice between a full and an incremental package uses config.curresver, not the
	// argument, so every call in one resUpdate loop makes the same choice. The incremental name is
	// the next version, for example argument 3 gives resurl+"4.zip".
	private String getAllResUrl(int nCurrentResver){
		String resUrl;
		if(config.curresver<config.allresver){
			resUrl = AppConfig.getInstance().getPropertie("allresurl");
		}else{
			resUrl = config.GetResUrl() + Integer.toString(nCurrentResver + 1) + ".zip";
		}
		return resUrl;
	}
	// Same rule for the base-resource set: below baseallresver it uses the full base package,
	// otherwise baseResUrl+"base"+(n+1)+".zip", for example base3.zip for n 2.
	private String getBaseResUrl(int nCurrentResver) {
		String resUrl;
		if (config.curresver < config.baseResVersionAll) {
			resUrl = AppConfig.getInstance().getPropertie("baseallresurl");
		} else {
			resUrl = (config.baseResUrl + "base" + Integer.toString(nCurrentResver + 1) + ".zip");
		}
		return resUrl;
	}
	private String getAppUrl(){
		return config.apkurl;
	}
	
	private static Context context;


	// Network access is moved off the calling thread; results come back only as handler messages.
	private void InitVariableInThread()
	{
		try {
			new Thread(new Runnable() {
				public void run() {
					try {
						InitVariable();
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The connection opened here only checks that the URL answers. ParseXML.parse is given the URL
	// string and reads the document itself. Any failure before the end posts INIT_FAIL.
	private void InitVariable()
	{
		String strURLVersion = config.verurl;
		if (!URLUtil.isNetworkUrl(strURLVersion))
		{
			mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
		} else
		{
			try
			{
				URL url = new URL(strURLVersion);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setUseCaches(false);
				conn.setConnectTimeout(OVARTIME_CONNECT);
				conn.setReadTimeout(OVARTIME_READ);
				conn.connect();

				InputStream is = conn.getInputStream();
				if (is == null)
				{
					mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
				} else
				{
					ParseXML parser = new ParseXML();
					try {
						parser.parse(strURLVersion);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
						return;
					}
					pro = parser.getProps();

					AppConfig.getInstance().setProperties(pro);

					
					// allresver, resver, ismaintain, isopen, apkver, section and iver must be
					// integers. A missing or non-numeric value throws NumberFormatException, which
					// the outer catch turns into INIT_FAIL.
					config.allresver = Integer.parseInt(pro.getProperty("allresver"));
					Downloader._CURDOWNLOAD=Integer.parseInt(pro.getProperty("resver"));
					config.nIsServerMaintain = Integer.parseInt(pro.getProperty("ismaintain"));
					config.strServerMaintain = pro.getProperty("strmaintain");

					config.nIsServerOpen = Integer.parseInt(pro.getProperty("isopen"));
					config.strServerOpen = pro.getProperty("stropen");

					config.svrapkver = Integer.parseInt(pro.getProperty("apkver"));
					config.svrresver = Integer.parseInt(pro.getProperty("resver"));
					config.apkurl = pro.getProperty("apkurl");
					config.resurl = pro.getProperty("resurl");
					config.dirbase = pro.getProperty("dirbase");
					// dirbase comes from the server and is appended to every local path, so one
					// that resolves outside the resource root, such as one climbing with "..",
					// aborts start-up with INIT_FAIL.
					if (!isInsideBase(getSDPath(), config.dirbase))
					{
						throw new IOException("dirbase outside of resource path: " + config.dirbase);
					}

					config.md5Apk = pro.getProperty("md5apk");
					config.md5AllRes = pro.getProperty("md5allres");
					// One MD5 slot for each resource version from 0 to resver inclusive, so resver
					// 5 gives six slots.
					config.md5Res = new String[config.svrresver + 1];
					
					config.resdownurl = pro.getProperty("resdownurl");
					
					for (int i = 0; i <= config.svrresver; i++)
					{
						config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));
					}
					// AppStateSaved is created for the resource folder that was just checked.
					AppStateSaved.newInstance(getSDPath(), config.dirbase);

					config.md5Apk = pro.getProperty("md5apk");
					config.md5AllRes = pro.getProperty("md5allres");
					config.md5Res = new String[config.svrresver + 1];
					// Default game server; it is replaced by sectionIp[1] when there is only one
					// section, or by selectServerSuccess.
					config.serverip = pro.getProperty("serverip");
					for (int i = 0; i <= config.svrresver; i++)
					{
						config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));
					}

					config.section = Integer.parseInt(pro.getProperty("section"));
					
					// A missing section count is an error, but zero or a negative value becomes
					// one section. The arrays below are indexed from 1, and slot 0 stays empty.
					if (config.section <= 0)
					{
						config.section = 1;
					}

					config.sectionName = new String[config.section + 1];

					for (int i = 1; i <= config.section; i++)
					{
						config.sectionName[i] = pro.getProperty("sectionname" + Integer.toString(i));
					}

					config.sectionIp = new String[config.section + 1];
					for (int i = 1; i <= config.section; i++)
					{
						config.sectionIp[i] = pro.getProperty("sectionip" + Integer.toString(i));
					}
					config.apkUrlBase = pro.getProperty("apkurlbase");
					config.md5ApkBase = pro.getProperty("md5apkbase");
					
					if (pro.containsKey("extresurl")) {
						config.extResUrl = pro.getProperty("extresurl");
						config.md5ExtResAll=pro.getProperty("extmd5");
					}
					// Base-resource versions are read only when baseresurl is present; both values
					// are trimmed before parsing.
					if (pro.containsKey("baseresurl")) {

						config.baseResUrl = pro.getProperty("baseresurl");
						config.md5BaseResAll=pro.getProperty("basemd5allres");
						config.baseResVersionUpdated = Integer.valueOf(pro.getProperty("baseresver").trim());
						config.baseResVersionAll = Integer.valueOf(pro.getProperty("baseallresver").trim());
						config.md5BaseResUpdated = new String[config.baseResVersionUpdated + 1];
					for (int i = 0; i <= config.baseResVersionUpdated; i++) {
						config.md5BaseResUpdated[i] = pro.getProperty("basemd5res" + i);
					}
					}
					
					config.iver = Integer.parseInt(pro.getProperty("iver"));
					config.UploadIp = pro.getProperty("uploadip");
					config.UploadPort = pro.getProperty("uploadport");
					config.DownloadIp = pro.getProperty("downloadip");
					config.DownloadPort = pro.getProperty("downloadport");

					if (pro.containsKey("picurl"))
					{
						config.picurl = pro.getProperty("picurl");

						if (pro.containsKey("picsize"))
						{
							 config.picsize =
							 Integer.parseInt(pro.getProperty("picsize"));
						} else
						{
							config.picsize = 0;
						}
						// Picture MD5s use slots 1 to picsize; a picsize of 0 leaves one empty
						// slot.
						config.md5Pic = new String[config.picsize + 1];
						for (int i = 1; i <= config.picsize; i++)
						{
							config.md5Pic[i] = pro.getProperty("md5pic" + i);
						}
					}

					if (pro.containsKey("notice"))
					{
						config.notice = pro.getProperty("notice");
					}

					if (pro.containsKey("tips"))
					{
						config.tips = pro.getProperty("tips");
					}
					
					if (pro.containsKey("loginurl"))
					{
						config.loginUrl = pro.getProperty("loginurl");
					}
					if (pro.containsKey("billurl"))
					{
						config.billUrl= pro.getProperty("billurl");
					}
					if (pro.containsKey("photowalldownloadport"))
					{
						config.photoWallDownloadPort = pro.getProperty("photowalldownloadport");
						Log.d("Unity", "InitVariable photoWallDownloadPort: " + config.photoWallDownloadPort);
					}
					if (pro.containsKey("photowalldownloadurl"))
					{
						config.photoWallDownloadUrl = pro.getProperty("photowalldownloadurl");
						Log.d("Unity", "InitVariable photoWallDownloadUrl: " + config.photoWallDownloadUrl);
					}
					if (pro.containsKey("photowalluploadport"))
					{
						config.photoWallUploadPort = pro.getProperty("photowalluploadport");
						Log.d("Unity", "InitVariable photoWallUploadPort: " + config.photoWallUploadPort);
					}
					if (pro.containsKey("photowalluploadurl"))
					{
						config.photoWallUploadUrl = pro.getProperty("photowalluploadurl");
						Log.d("Unity", "InitVariable photoWallUploadUrl: " + config.photoWallUploadUrl);
					}

					int nCurApkVer = getCurrentVersion();
					// The installed build is ahead of the server's apkver by at least iver, for
					// example versionCode 120, apkver 118 and iver 2. Start-up then runs again
					// against the test version URL with a fresh config.
					if (nCurApkVer - config.svrapkver >= config.iver)
					{
						String strUrl = config.testverurl;
						config = new XMLConfig();
						config.verurl = strUrl;
						mHandler.sendEmptyMessage(AutoUpdateState.TESTSERVERCONNECTION);
						return;
					}
					
					if (pro.containsKey("feedbackurl"))
					{
						config.feedbackUrl = pro.getProperty("feedbackurl");
					}

					Log.d("Unity", "version=" + config.verurl);
					
					
					if(pro.containsKey("extallver")){
						Log.i("Unity", "==服务器扩展包最新版本："+pro.getProperty("extallver"));
						config.extraVersion=Integer.parseInt(pro.getProperty("extallver"));
					}

					// isClean is true until clean.txt exists, so leftover zip files are purged
					// once for each resource folder.
					if (isClean()) {
						cleanBadFiles();
					}
					
					// The preference is set to YES only when it is empty and is never changed
					// afterwards.
					if(CommonUtils.isEmpty(PreferencesUtil.get("scaz")))
					{
						PreferencesUtil.save("scaz", "YES");
					}
					
					// With a single section there is nothing to choose, so the first section's IP
					// is used directly.
					if(AutoUpdate.config.section<=1)
					{
						AutoUpdate.config.serverip = AutoUpdate.config.sectionIp[1];
						mHandler.sendEmptyMessage(AutoUpdateState.SELECTSERVER_OK);
					}else
					{
						mHandler.sendEmptyMessage(AutoUpdateState.INIT_OK);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
			}
		}
	}

	// Compares canonical paths, so ".." and symbolic links are resolved first. Appending the
	// separator keeps "/a/files2" from passing as being inside "/a/files". subDir is joined to
	// baseDir with no separator added.
	private static boolean isInsideBase(String baseDir, String subDir) throws IOException
	{
		String basePath = new File(baseDir).getCanonicalPath();
		String targetPath = new File(baseDir + subDir).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	// Returns one raw server property, or null before the properties are parsed or when the key is
	// absent.
	public String getProperties(String propertiesName)
	{
		if (pro != null)
		{
			return (String) pro.get(propertiesName);
		} else
		{
			return null;
		}
	}

	// An optional urlxml.txt in the config folder overrides the version URL; all whitespace is
	// stripped from its content.
	private boolean ReadVersionUrl()
	{
		boolean result = false;
		try
		{
			Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl");
			File file = new File(getSDPath()+config.dirbase+"config/urlxml.txt");
			if (file.exists())
			{
				FileInputStream istream = new FileInputStream(file);
				if (istream != null)
				{
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true)
					{
						int len = istream.read(buffer);
						if (len == -1)
						{
							break;
						}
						ostream.write(buffer, 0, len);
					}
					String strTemp = new String(ostream.toByteArray());
					config.verurl = ReplaceBlank(strTemp);
					Log.d("AutoUpdate", "AutoUpdate:" + config.verurl);
					istream.close();
					ostream.close();
				}
			} else
			{
				Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl" + getSDPath()+config.dirbase+"config/urlxml.txt");
			}
			result = true;
		} catch (IOException e)
		{

		}
		return result;
	}


	// Writes an INI-style file with Server, Upload, Download and both photo-wall sections from the
	// current config. The game server port is fixed at 7750, and an unset field is written as the
	// text null.
	public static boolean SaveLocalServerIni()
	{
		boolean result = false;
		try
		{
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase, "config/Servers.ini"));
			if (fos != null)
			{
				fos.write("[Server]".getBytes());
				String newline = System.getProperty("line.separator");
				fos.write(newline.getBytes());
				fos.write(("serverIp=" + config.serverip).getBytes());
				fos.write(newline.getBytes());
				fos.write(("serverport=7750").getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				fos.write("[Upload]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("UploadIp=" + config.UploadIp).getBytes());
				fos.write(newline.getBytes());
				fos.write(("UploadPort=" + config.UploadPort).getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				fos.write("[Download]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("DownloadIp=" + config.DownloadIp).getBytes());
				fos.write(newline.getBytes());
				fos.write(("DownloadPort=" + config.DownloadPort).getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				fos.write("[PhotoWallDownload]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("IP=" + config.photoWallDownloadUrl).getBytes());
				fos.write(newline.getBytes());
				fos.write(("Port=" + config.photoWallDownloadPort).getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				fos.write("[PhotoWallUpload]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("IP=" + config.photoWallUploadUrl).getBytes());
				fos.write(newline.getBytes());
				fos.write(("Port=" + config.photoWallUploadPort).getBytes());
				fos.flush();
				fos.close();
			}
			result = true;
		} catch (IOException e)
		{

		}
		return result;
	}

	// Overwrites version8.txt with curresver as decimal text; the result is false on an
	// IOException.
	public static boolean SaveLocalVer()
	{
		boolean result = false;
		try
		{
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase,"config/version8.txt"));
			if (fos != null)
			{
				Log.d("AutoUpdate", "SaveLocalVer:" + Integer.toString(config.curresver).getBytes());
				fos.write(Integer.toString(config.curresver).getBytes());
				fos.close();
				result = true;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	// A missing version8.txt means version 0 and the file is created. Whitespace-only content also
	// means 0. Content such as "12\r\n" reads as 12. Non-numeric text throws NumberFormatException
	// out of this method, since only IOException is caught.
	private boolean ReadLocalVer()
	{
		boolean result = false;
		try
		{
			File file = new File(getSDPath()+config.dirbase+"config/version8" + ".txt");
			if (file.exists())
			{
				FileInputStream istream = new FileInputStream(file);

				if (istream != null)
				{
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true)
					{
						int len = istream.read(buffer);
						if (len == -1)
						{
							break;
						}
						ostream.write(buffer, 0, len);
					}
					String nVersion = new String(ostream.toByteArray());
					nVersion = ReplaceBlank(nVersion);

					Log.d("ReadLocalVer", "ReadLocalVer:" + nVersion);
					if (nVersion == null || "".equals(nVersion))
					{
						config.curresver = 0;
					} else
					{
						config.curresver = Integer.parseInt(nVersion);
					}
					istream.close();
					ostream.close();
				}
				result = true;
			} else
			{
				config.curresver = 0;
				result = SaveLocalVer();
			}
		} catch (IOException e)
		{

		}
		return result;
	}

	// The installed package's versionCode, or 0 if the package cannot be found.
	private int getCurrentVersion()
	{
		int nCurVersion = 0;
		try
		{
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			nCurVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return nCurVersion;
	}

	// A single-button message box used for every fatal state, including maintenance and a closed
	// server; confirming it ends the process with System.exit.
	private static void DDLMessageBox(String strMessage)
	{
		AlertDialog alertDialog = new AlertDialog(activity);
		alertDialog.initDialog();
		alertDialog.setMessage(strMessage);
		alertDialog.setTitle(activity.getResources().getString(
				ResourceUtil.getStringId(activity, "ddl_app_name")));
		Button buttonYes = alertDialog.getButtonYes();
		buttonYes.setText(activity.getResources()
				.getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
		buttonYes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				alertDialog.myDialogCancel();
				System.exit(0);
			}
		});
		Button buttonNo = alertDialog.getButtonNo();
		buttonNo.setVisibility(View.GONE);
		alertDialog.myDialogShow();
	}
	
	// Confirming cancels the extension download: the progress dialog shows a canceling message and
	// loses its cancel listener, the loader stops, and Unity is notified. The other button only
	// closes this prompt.
	private void cancelExtPackageMessageBox(){
		AlertDialog alertDialog = new AlertDialog(activity);
		alertDialog.initDialog();
		alertDialog.setMessage(activity.getString(ResourceUtil.getStringId(
				activity, "ddl_cancel_extpackage_tip")));
		if (null != alertDialog && !alertDialog.isShowing()) {
			Button buttonYes = alertDialog.getButtonYes();
			buttonYes.setText(activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_confirm")));
			buttonYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.showLoading(activity.getString(ResourceUtil.getStringId(
							AutoUpdate.activity, "ddl_canceling_extpackage")));
					alertDialog.colseDialog();
					dialog.setOnCancelListener(null);
					ResourceLoader.getInstance().stop();
					cancelDownloadExtraPackage();
				}
			});
			Button buttonNo = alertDialog.getButtonNo();
			buttonNo.setText(activity.getResources().getString(
					ResourceUtil.getStringId(activity, "ddl_cancel")));
			buttonNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					alertDialog.colseDialog();
				}
			});
			alertDialog.myDialogShow();
		}
	}


	// Progress dialog shared by the update, the asset copy and the extension download;
	// showWaitDialog closes the old one before replacing it.
	static WelcomeLoadingView dialog=null;

	public  static void showWaitDialog(String strMessage)
	{
		if(dialog!=null){
			dialog.colseDialog();
		}
		dialog = new WelcomeLoadingView(activity);
		dialog.initDialog();
		dialog.myDialogShow();
	}


	// apktemp.txt holds the path of a downloaded APK. That APK is kept only while the server
	// version is newer than the installed one and the file's MD5 matches md5apk. Otherwise the
	// APK, the pointer file and the APK's "_config" file are deleted.
	private void DeleteTempApkFile()
	{
		try
		{
			String strApkTempFile = getSDPath()+config.dirbase + "config/apktemp" + ".txt";
			File file = new File(strApkTempFile);
			String strApkTempFileName = null;
			if (file.exists())
			{
				FileInputStream istream = new FileInputStream(file);
				if (istream != null)
				{
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true)
					{
						int len = istream.read(buffer);
						if (len == -1)
						{
							break;
						}
						ostream.write(buffer, 0, len);
					}
					istream.close();
					ostream.close();

					strApkTempFileName = new String(ostream.toByteArray());
					strApkTempFileName = ReplaceBlank(strApkTempFileName);
					File apkFile = new File(strApkTempFileName);
					if (getCurrentVersion() < config.svrapkver && apkFile.exists()
							&& config.md5Apk.equalsIgnoreCase(MD5Util.getFileMD5String(apkFile)))
					{
						return;
					}
					// Paths shorter than five characters are not deleted.
					if (strApkTempFileName.length() >= 5)
					{
						delFile(strApkTempFileName);
					}
				}
				delFile(strApkTempFile);
				File configFile = new File(strApkTempFileName + "_config");
				if (configFile != null && configFile.exists())
				{
					if (configFile != null && configFile.exists())
					{
						configFile.delete();
					}
				}
			}
		} catch (IOException e)
		{

		}
	}

	// Records the APK path so that DeleteTempApkFile can find it at the next launch.
	private static void SaveTempApkFile(String strTempApkFile)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase, "config/apktemp.txt"));
			if (fos != null)
			{
				fos.write(strTempApkFile.getBytes());
				fos.close();
			}
		} catch (IOException e)
		{

		}
	}

	// Reads the first line of config/version.txt and then deletes the file. The result is -1 if
	// the file is missing, empty or unreadable. Non-numeric text throws NumberFormatException
	// before the file is deleted.
	public static int getResAllVersion() {
			int i = -1;
			String lastPath = getSDPath() + config.dirbase + "config" + "/version.txt";
			File file = new File(lastPath);
			if (file.exists()) {
				FileInputStream is = null;
				DataInputStream dis = null;
				try {
					is = new FileInputStream(file);
					dis = new DataInputStream(is);
					String str = dis.readLine();
					if (str == null || str.trim().equals("")) {
					} else {
						i = Integer.valueOf(str).intValue();
					}
				} catch (IOException e) {
				} finally {
					try {
						if (dis != null) {
							dis.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e1) {
					}
				}
				file.delete();
			}
			return i;
		
	}

	// Closes the progress dialog and resets AppStateSaved. The game starts only when isopen is 1;
	// otherwise the server's stropen text is shown in the fatal message box.
	private void StartMainGame()
	{
		if (dialog != null)
		{
			dialog.myDialogCancel();
			dialog.colseDialog();
		}

		AppStateSaved.reset();
		
		if (config.nIsServerOpen == 1)
		{
			activity.StartGame();
			return;
		} else
		{
			DDLMessageBox(config.strServerOpen);
		}
	}

	public static String getSavePath(String strPath)
	{
		String fileNa = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
		String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());
		return getSDPath()+config.dirbase + "config" + "/" + fileNa + "." + fileEx;

	}

	// The authority packageName+".fileprovider" must match a FileProvider declared for the app.
	// The process exits after handing the APK to the installer.
	private static void InstallAPK(File apkFile)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile), "application/vnd.android.package-archive");
		activity.startActivity(intent);
		activity.finish();
		System.exit(0);
	}

	private void delFile(String strFileName)
	{
		File myFile = new File(strFileName);
		if (myFile.exists())
		{
			myFile.delete();
		}
	}
	
	private static String resPath;
  // Computed once and cached. A saved path is reused only while its config folder for the current
  // dirbase exists; otherwise a new location is chosen and saved.
  public  static String getSDPath(){
	  
	  if (CommonUtils.isEmpty(resPath)) {
			String str = PreferencesUtil.get("resPath");
			if (CommonUtils.isEmpty(str) || !checkResVaild()) {
				str = firstRecordResPath();
				PreferencesUtil.save("resPath", str);
			}
			resPath = str;
		}
	  return resPath;
  }
  private static boolean checkResVaild(){
	  boolean outPath = false;
	  String resPath = PreferencesUtil.get("resPath");
	  if(CommonUtils.isEmpty(resPath)){
		  outPath = false;
	  }else{
		  File dir = new File(resPath+config.dirbase+"config");
		  outPath = dir.exists();
	  }
	  return outPath;
  }
  
  // An existing resource folder on any volume wins. Otherwise the non-removable volume is used if
  // it has more than 2 GiB free, then the removable one under the same rule, then whichever has
  // more space. The constant is computed as an int up to 2097152 and then as a long, giving
  // 2147483648 without overflow.
  private static String firstRecordResPath(){
	  String[] sdPaths = new String[]{
				getStoragePath(context, false),
				getStoragePath(context, true)};
			Log.d("Unity", "==sdPaths[0]=="+sdPaths[0]);
			Log.d("Unity", "==sdPaths[1]=="+sdPaths[1]);
			
			long memorySize = 2*1024*1024*1024l;
			long defaultSize = 0l;
			long externalSize = 0l;
			String existPath = null;
			String sdPath = null;
			if (sdPaths[1] != null) {
				File file = new File(sdPaths[1]);
				externalSize = getAvailableMemorySize(file);
			}
			existPath = findExistingResPath(sdPaths);
			Log.d("Unity", "==existPath=="+existPath);
			if (CommonUtils.isEmpty(existPath)) {
				if (sdPaths[0] != null) {
					File file = new File(sdPaths[0]);
					defaultSize = getAvailableMemorySize(file);
					if (defaultSize > memorySize) {
						Log.d("Unity", "==defaultSize > memorySize==");
						sdPath = sdPaths[0];
					}else if (sdPaths[1] != null) {
						file = new File(sdPaths[1]);
						externalSize = getAvailableMemorySize(file);
						if (externalSize > memorySize) {
							Log.d("Unity", "==externalSize > memorySize==");
							sdPath = sdPaths[1];
						}else {
							Log.d("Unity", "==defaultSize:"+defaultSize+"||externalSize:"+externalSize
									+"||sdPath"+sdPath);
							if (defaultSize > externalSize) {
								sdPath = sdPaths[0];
							}else {
								sdPath = sdPaths[1];
							}
						}
					}else {
						Log.d("Unity", "==all null sdcard==");
						sdPath = getPackageContentPath();
					}
				}else if (sdPaths[1] != null) {
					sdPath = sdPaths[1];
				}else{
					Log.d("Unity", "==all null sdcard==");
					sdPath = getPackageContentPath();
				}
				Log.d("Unity", "==compare size==defaultSize:"+
					defaultSize+"||externalSize:"+externalSize
					+"||sdPath"+sdPath);
				if (CommonUtils.isEmpty(sdPath)) {
					sdPath = getPackageContentPath();
				}else{
					// mkdir creates only the last directory, so its parent must already exist.
					sdPath = sdPath + "/Android/data/"+activity.getPackageName()+"/files";
					File file = new File(sdPath);
					if (!file.exists()) {
						file.mkdir();
					}
				}
				Log.i("Unity", "==first sdPath:"+sdPath);
				existPath = sdPath;
			}	
			
			return existPath;
  }
  
  // Takes the "/Android/data/..." part of the app's external files folder and looks for a config
  // folder under it on each volume. For example, "/storage/sd1" is checked with
  // "/Android/data/pkg/files"+dirbase+"config". A null volume becomes the text "null" and never
  // matches.
  private static String findExistingResPath(String[] sdPaths){
		String result = null;
		if (!CommonUtils.isEmpty(sdPaths)) {
			String dataPath = getPackageContentPath();
			if (CommonUtils.isEmpty(dataPath)) {
				Log.d("Unity", "==dataPath is null=="+dataPath);
				showSDPathExceptionDialog();
			}else {
				Log.e("Unity", "findExistingResPath dataPath:"+dataPath);
				
				int index = dataPath.indexOf("/Android/data");
				// When the app data path has no "/Android/data" part, a storage error toast is
				// shown and null is returned.
				if (index > 0) {
					dataPath = dataPath.substring(dataPath.indexOf("/Android/data"));
					for (String sd : sdPaths) {
						File sdDir = new File(sd+dataPath+config.dirbase+"config");
						if (sdDir.exists()) {
							return sd+dataPath;
						}
					}
				}else {
					showSDPathExceptionDialog();
				}
			}
		}
		return result;
	}
  // The toast is posted to the UI thread of SDKManager.currentActivity; the message text comes
  // from the activity's resources.
  private static void showSDPathExceptionDialog(){
		SDKManager.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				 String message = activity.getResources().getString(
						 ResourceUtil.getStringId(activity, "ddl_sdcard_exception"));
				 Toast.makeText(SDKManager.currentActivity, message, Toast.LENGTH_LONG).show();
				 Log.e("Unity", "游戏进入失败，请您重启手机后，再尝试进入游戏，谢谢！");
			}
		});
	}
  
  	// Reads the path from the resPath preference instead of the cached field; the result is 0
  	// bytes if that folder does not exist.
  	public static long getCurrentAvailableMemorySize(){
		String savePath = PreferencesUtil.get("resPath");
		Log.i("Unity", "==savePath:"+savePath);
		File file = new File(savePath);
		long availableMemorySize = getAvailableMemorySize(file);
		return availableMemorySize;
	}
	// Splits a relative name on "/", rebuilds each segment by reading its ISO-8859-1 bytes as
	// GB2312, creates the parent folders and returns the file. For example, "config/version8.txt"
	// creates base/config and returns base/config/version8.txt.
	public static  File getRealFileName(String baseDir, String absFileName)
	{
		
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1)
		{
			for (int i = 0; i < dirs.length - 1; i++)
			{
				substr = dirs[i];
				try
				{
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				ret = new File(ret, substr);

			}
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			try
			{
				substr = new String(substr.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			ret = new File(ret, substr);
		} else if (dirs.length == 1)
			ret = new File(ret, absFileName);
		return ret;
	}

	// Removes every whitespace character, so " 12\r\n" becomes "12"; null gives an empty string.
	public static String ReplaceBlank(String str)
	{
		String dest = "";
		if (str!=null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n"); 
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		
		return dest;
	}

	// Available RAM in whole megabytes, as reported by ActivityManager.MemoryInfo.
	@SuppressWarnings("deprecation")
	private long getAvailableMemorySize()
	{
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(minfo);
		long availMem = minfo.availMem / (1024 * 1024);
		return availMem;
	}

	
	// Free bytes on the volume holding path, or 0 for a null or missing path. Both int results are
	// widened to long before they are multiplied.
	public static long getAvailableMemorySize(File path){
    	long blockSize = 0,availableBlocks = 0;
    	if(path==null||!path.exists()){
    		return 0;
    	}
		StatFs stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		availableBlocks=stat.getAvailableBlocks();
		return availableBlocks*blockSize;
    }
	
	// Joins all lines of an asset with no separators; returns null if the asset cannot be read.
	public String readAssetTxt(Context context, String filename)
	{
		String testdata = null;
		BufferedReader reader = null;
		InputStreamReader inputReader = null;
		try
		{
			inputReader = new InputStreamReader(context.getResources().getAssets().open(filename));
			reader = new BufferedReader(inputReader);
			LineNumberReader lineReader = new LineNumberReader(reader);
			String s = lineReader.readLine();
			testdata = "";
			while (s != null)
			{
				testdata += s;
				s = lineReader.readLine();
			}
			lineReader.close();
			reader.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			testdata = null;
		}
		return testdata;
	}

	// Queues one asset copy task with id 3, starts it and shows progress. apkUnzipable is set
	// after start(), but DOWN_RESALL is handled later on the same handler thread that Start() runs
	// on.
	public void copyAssetsResToSdCard(){
		Vector<Task> tasks = new Vector<Task>();
		showWaitDialog("");
		Task assetsToSdCardTask =new AssetsResToSdCardTask(3 ,dialog);
		String tips= activity.getResources().getString(
				ResourceUtil
						.getStringId(
								activity,
								"ddl_extract"));
		assetsToSdCardTask.tipText = tips;
		ResourceLoader loader = ResourceLoader.getInstance();
		tasks.add(assetsToSdCardTask);
		loader.init(tasks, mHandler);
		Log.i("Unity", "==start()1111111111111111");
		loader.start();
		 dialog.showProcess();
		apkUnzipable=true;
	}
	
	// The asset isFirst.txt names a marker file in the config folder; a missing marker means first
	// run. A missing asset gives false.
	public boolean isFirst(){
		boolean isFirst=false;
		try {
				InputStream in = activity.getAssets().open("isFirst.txt");
				BufferedReader brd = new BufferedReader(new InputStreamReader(in));
				String path="config"+File.separator+brd.readLine();
				File file=new File(getSDPath()+config.dirbase+path);
				if(!file.exists()){
					isFirst=true;
				}
		} catch (IOException e) {
			e.printStackTrace();
		}  
		return isFirst;
	}
	// A maintenance flag of 1 shows the server's maintenance text in the fatal message box;
	// otherwise the startup decision runs.
	public void chackCopyRes()
	{
		if (config.nIsServerMaintain == 1)
		{
			DDLMessageBox(config.strServerMaintain);
		} else
		{
			Start();
		}
	}
	
	
	// Creates the first-run marker named by isFirst.txt; isFirst checks only that the file exists,
	// not its content.
	static boolean save_isFirst() {
		boolean saved = false;
		try {
			InputStream in = activity.getAssets().open("isFirst.txt");
			BufferedReader brd = new BufferedReader(new InputStreamReader(in));
			String path = "config" + File.separator + brd.readLine();
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase,
					path));
			if (fos != null) {
				fos.write("true".getBytes());
				fos.close();
			}
			saved = true;
		} catch (IOException e) {

		}
		return saved;
	}
	
    // True when the APK assets folder XMLConfig.DIR2 contains all.zip or baseall.zip; an empty or
    // unreadable folder gives false.
    public boolean isAllExists(Context context){
    	boolean isAllExists=false;
    	AssetManager amr = context.getAssets(); 

    	try {
        	String[] fileList = amr.list(XMLConfig.DIR2);
			if (fileList == null || fileList.length == 0)
			{
				return isAllExists;
			}else {
				for(int i = 0; i<fileList.length; i++){
					String fileName = fileList[i];
					if("all.zip".equals(fileName) || "baseall.zip".equals(fileName)){
						isAllExists=true;
						break;
					}
				}
			}
			
		} catch (IOException e) {}
    	return isAllExists; 
    }
    
    // True means the one-time cleanup has not run yet for this resource folder.
    public boolean isClean(){
    	boolean flag = true;
    	try {
          String path = getSDPath()+config.dirbase+"config/clean.txt";
          File file=new File(path);
          if(file.exists()){ flag= false;  }
		} catch (Exception e) {}
    	return flag;
    }
    
    // Removes leftover .zip, .zip_ and .zip_config files in the config folder, then writes
    // clean.txt.
    private boolean cleanBadFiles(){
    	 DeleteFile.deleteFileWithSign(getSDPath()+config.dirbase+"config/*.zip");
		 DeleteFile.deleteFileWithSign(getSDPath()+config.dirbase+"config/*.zip_");
		 DeleteFile.deleteFileWithSign(getSDPath()+config.dirbase+"config/*.zip_config");
		 return save_isClean();
    }
  private boolean save_isClean(){
			boolean saved = false;
			try {
					FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase, "config/clean.txt"));
					if (fos != null) {
						fos.write("true".getBytes());
						fos.close();
					}
					saved = true;
			} catch (IOException e) {
			}
			return saved;
	  }

	// Called once a server has been chosen; the chosen IP replaces serverip and the normal startup
	// continues.
	public void selectServerSuccess(String outIp, String resServerid)
	{
		config.serverip = outIp;
		mHandler.sendEmptyMessage(AutoUpdateState.SELECTSERVER_OK);
	}
	
	public static void eventCount(String id){
		if(CommonUtils.isNotEmpty(channel) && CommonUtils.isNotEmpty(id))
		{
		}
	}
	
	// Blocks until the process exits. The result is true whenever no exception is thrown, whatever
	// the exit code.
	public boolean execCommand(String[] command) {
		Log.d("Unity", "----execCommand-----");
		try {
			Runtime.getRuntime().exec(command).waitFor();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// Does nothing if config.ApkTempFile does not exist. Otherwise the path is recorded first, so
	// the next launch can clean it up after installing.
	static void installAPK()
	{
		File myFile = new File(config.ApkTempFile);
		if (myFile.exists())
		{
			SaveTempApkFile(config.ApkTempFile);
			InstallAPK(myFile);
			return;
		}
	}
	
	public  String getLoginUrl()
	{
		return config.loginUrl;
	}
	
	public  String getBillUrl()
	{
		return config.billUrl;
	}
	
	
	// Saves currentExtVer before posting BEGIN_EXTPACKAGE, which builds and starts the download on
	// the handler thread.
	public void showDownloadExtraPackage(){
		Log.i("Unity", "==扩展包下载开始==");
		saveExtraVerToLocal();
		mHandler.sendEmptyMessage(AutoUpdateState.BEGIN_EXTPACKAGE);
	}
	
	public boolean isBasePackage(){
		return AppStateSaved.isWithBaseRes();
	}
	
	// Makes a network request on the calling thread. The size is formatted from the Content-Length
	// header; any exception gives "-1".
	public String getExtraPackageSize(){
		String temp = "";
		try {
			URL u = new URL(config.extResUrl);
			HttpURLConnection uc = (HttpURLConnection) u.openConnection();
			long totalBytes = 0;
			uc.setRequestProperty("Accept-Encoding", "identity");
			totalBytes = uc.getContentLength();
			temp = Strings.getUnitFileSize(totalBytes);
		} catch (Exception e) {
			temp = "-1";
			Log.d("AutoUpdate", "AutoUpdate:getExtraPackageSize -1");
		}
		return temp;
	}
	// Adopts the server's extension version, saves it, then tells the Unity MainLogic object.
	public void onExtPackageDownloaded(){
		Log.i("Unity", "==扩展包下载完成==");
		config.currentExtVer=config.extraVersion;
		saveExtraVerToLocal();
		UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloaded", "");
	}
	
	
	// Uses reflection to call StorageManager.getVolumeList and returns the first volume whose
	// removable flag matches. The result is null if none matches or a reflective lookup fails.
	@SuppressLint("NewApi")
	private static String getStoragePath(Context mContext, boolean is_removale) {
	    StorageManager mStorageManager = (StorageManager) mContext
	            .getSystemService(Context.STORAGE_SERVICE);
	    try {
	        Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
	        Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
	        Method getPath = storageVolumeClazz.getMethod("getPath");
	        Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
	        Object result = getVolumeList.invoke(mStorageManager);

	        for (int i = 0; i < Array.getLength(result); i++) {
	            Object storageVolumeElement = Array.get(result, i);
	            String path = (String) getPath.invoke(storageVolumeElement);
	            boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
	            if (is_removale == removable) {
	                return path;
	            }
	        }
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	// True when AppState.txt exists in the config folder.
	public static boolean isAppStateExisted() {
		File file= null;
		String path = getSDPath() + config.dirbase + "config/AppState.txt";
		file = new File(path);
		return file.exists();
	}
	// The asset UnityVersion.txt names a marker file; the result is its integer content, or 0 when
	// the marker is missing. An empty marker throws NumberFormatException.
	public static int getUnityVersion(){
		int version = 0;
		try {
			InputStream in = activity.getAssets().open("UnityVersion.txt");
			BufferedReader brd = new BufferedReader(new InputStreamReader(in));
			String path = "config" + File.separator + brd.readLine();
			File file = new File(getSDPath() + config.dirbase
					+ path);
			Log.i("Unity","---isUnity472IsExist==="+file.exists());
			if(file.exists()){
				version = Integer.valueOf(getContent(file));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return version;
	}
	// Writes the fixed text "472" into the marker; getUnityVersion then reads a non-zero value, so
	// Start() does not delete resources.
	public static boolean save_Unity472() {
		boolean saved = false;
		try {
			InputStream in = activity.getAssets().open("UnityVersion.txt");
			BufferedReader brd = new BufferedReader(new InputStreamReader(in));
			String path = "config" + File.separator + brd.readLine();
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase,
					path));
			if (fos != null) {
				fos.write("472".getBytes());
				fos.close();
			}
			saved = true;
		} catch (IOException e) {

		}
		return saved;
	}
	// First line of the file, or an empty string for a blank line, no line or a read error.
	public static String getContent(File file){
		String content = "";
		FileInputStream is = null;
		DataInputStream dis = null;
		try {
			is = new FileInputStream(file);
			dis = new DataInputStream(is);
			String str = dis.readLine();
			if (str == null || str.trim().equals("")) {

			} else {
				content = str;
			}
		} catch (IOException e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e2) {
			}
		}
		return content;
	}
	// Shows the toast and loading indicator on the calling thread, then runs "rm -rf" on the res
	// folder in a worker thread. DELETE_RES_COMPLETE is posted whether or not the folder existed
	// or the command succeeded.
	public void deleteLocalRes(){
		Log.d("Unity", "----开始删除-----");
		Toast.makeText(context, "资源整理中，请稍后……", Toast.LENGTH_LONG).show();
		LoadingDialog.show(context);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String lastPath = AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "res";
				File file = new File(lastPath);
				if (file.exists()){
					Log.d("Unity", "----res exist-----");
					String[] command = {"rm", "-rf", lastPath};
					execCommand(command);
					Log.d("Unity", "----删除完成-----");
				}
				mHandler.sendEmptyMessage(AutoUpdateState.DELETE_RES_COMPLETE);

			}
		});
		thread.start();
	}

	// Depth-first: children are deleted before their folder, since File.delete fails on a
	// non-empty folder.
	public void DeleteFile(File file){
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}else if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
				}
				else {
					for (File f : files) {
						DeleteFile(f);
					}
					file.delete();
				}
			}
		}
	}
	// Schedules the launch intent through AlarmManager at time 1 ms, which is already past, so it
	// fires as soon as the process has been killed.
	public static void restartApp(){
		Log.i("Unity", "==restartApp1=="+activity.getPackageName());
        Intent restartIntent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getPackageName());  
        PendingIntent intent = PendingIntent.getActivity(activity, 0, restartIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, 1, intent);
        activity.finish();
        Log.i("Unity", "==overApp00=="+activity.getApplicationContext());
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
    @SuppressLint("NewApi")
	private static String getPackageContentPath(){
    	String dataPath = null;
    	if (activity == null) {
    		Log.d("Unity", "==AutoUpdate.activity is null=="+AutoUpdate.activity);
    		return dataPath;
		}
    	String storageState = Environment.getExternalStorageState();
    	
    	if (Environment.MEDIA_MOUNTED.equals(storageState)) {
    		File baseDirFile = activity.getExternalFilesDir(null);
    		if (baseDirFile == null) {
    			dataPath = activity.getFilesDir().getAbsolutePath();
			}else {
				dataPath = baseDirFile.getAbsolutePath();
			}
		}else {
			dataPath = activity.getFilesDir().getAbsolutePath();
		}
    	return dataPath;
    }
    
    // Reads extallver.txt into currentExtVer using the same rules as ReadLocalVer; a missing file
    // means 0 and the file is created.
    public void getLocalExtraVersion()
	{
		try
		{
			File file = new File(getSDPath()+config.dirbase+"config/extallver" + ".txt");
			if (file.exists())
			{
				FileInputStream istream = new FileInputStream(file);

				if (istream != null)
				{
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true)
					{
						int len = istream.read(buffer);
						if (len == -1)
						{
							break;
						}
						ostream.write(buffer, 0, len);
					}
					String nVersion = new String(ostream.toByteArray());
					nVersion = ReplaceBlank(nVersion);

					Log.d("Unity", "ReadLocalExtVer:" + nVersion);
					if (nVersion == null || "".equals(nVersion))
					{
						config.currentExtVer= 0;
					} else
					{
						config.currentExtVer = Integer.parseInt(nVersion);
					}
					istream.close();
					ostream.close();
				}
			} else
			{
				config.currentExtVer= 0;
				saveExtraVerToLocal();
			}
		} catch (IOException e)
		{

		}
	}
    
    // Overwrites extallver.txt with currentExtVer as decimal text.
    public boolean saveExtraVerToLocal()
	{
		boolean result = false;
		try
		{
			FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()+config.dirbase,"config/extallver.txt"));
			if (fos != null)
			{
				Log.d("Unity", "SaveLocalExtVer:" + Integer.toString(config.currentExtVer).getBytes());
				fos.write(Integer.toString(config.currentExtVer).getBytes());
				fos.close();
				result = true;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
    
    // Reads the local file again on each call. The result is true while the local version is below
    // the server's extallver, for example 0 against 2.
    @CalledByU3D
	public boolean isDownloadExtraPackage(){
    	getLocalExtraVersion();
		Log.i("Unity","==isDownloadExtraPackage==currentExtVer:"+config.currentExtVer+"extallVersion:"+config.extraVersion);
    			return config.currentExtVer<config.extraVersion;
	}
    
    @CalledByU3D
    public String getExtraVersion(){
    	Log.i("Unity","==getExtraVersion=="+config.extraVersion);
    	return String.valueOf(config.extraVersion);
    }
    
    // Tells the Unity MainLogic object that the extension download was canceled.
    public void cancelDownloadExtraPackage(){
    	Log.i("Unity", "==cancelDownloadExtraPackage==");
    	UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloadCanceled", "");
    }
}
