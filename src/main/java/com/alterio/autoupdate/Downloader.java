/*
 * Downloads one resource file over HTTP into a local file, resuming after the bytes already on
 * disk, then checks its MD5 against the value in the XML config and reports the result through the
 * task and the handler. A caller builds the downloader and then calls toStart. The first call runs
 * init, which checks free space and the remote size and registers a network listener. Then loading
 * streams the body while a timer pings every ten seconds to catch a dead link. The static
 * downState, shared by all instances, moves from NONE to STOPPED to LOADING, then to FINISHED or
 * back to STOPPED. processWhenOk picks the MD5 and any extra check from the file's name and
 * extension.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.alterio.util.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader
{
	// 下载前检查通过
	public static final int DIY_BASE_OK 			= 10000024;
	// 所有下载任务的大小计算完成
	public static final int EXTALL_DOWN_OK			= 10000037;
	// 扩展包校验失败（DLC模式）
	public static final int EXTALL_IS_DLC	 		= 10000036;
	
	// 下载初始化或校验失败
	public static final int DOWNLOAD_INIT_FAILED    = 10000017;
	// 无法获取下载文件大小
	public static final int APP_NETINFO_NULL_FAILED = 10000023;
	// 开始校验md5
	public static final int DOWNLOAD_JUDGEMD5       = 10000022;	
	// apk下载并校验成功
	public static final int DWONLOAD_OK   			= 10000013;
	
	// 网络异常
	public static final int DOWNLOAD_RETURN_INVALID         = 10000057;
	// 手机流量信号差
	public static final int MOBILE_SIGNAL_OVERSTEP			= 10000056;
	
	//没有下载
	public static final int DOWN_NONE = 10000078;
	//下载完成
	public static final int DOWN_FINISHED = 10000079;
	//下载中
	public static final int DOWN_LOADING = 10000080;
	//已停止
	public static final int DOWN_STOPPED = 10000081;
	
	/**
	 * Static, so every Downloader instance reads and writes the same state; the read loop in
	 * loading and the ping timer both poll it to decide whether to go on.
	 */
	public static int downState;
	private String url=""; //下载地址（URL）
	private File fileSave; //已下载部分保存完成后的文件
	
	/**
	 * Remote length from the Content-Length header; getContentLength gives -1 when the length is
	 * unknown, and init treats that, or 0, as a failure.
	 */
	private volatile long totalBytes = 0; //文件的总大小
	/**
	 * Bytes on disk when toStart last ran, used as the Range start offset; downBytes counts only
	 * this session, so fileBytes plus downBytes is compared with totalBytes.
	 */
	private volatile long fileBytes = 0; //已经下载过的文件大小
	private volatile long downBytes =0; //当前已经下载的字节数
	
	private	Timer timer;
	public static int _CURDOWNLOAD = -1;
	private int pingCount=0 ;
	public static DownloadTask task;
	private static WifiChangedReceiver wcr;
	public static boolean isPermit3G=false ;           //是否允许3g流量下载  
	/**
	 * Counts computeTotalSize threads that succeeded, guarded by the class lock and reset to zero
	 * once it reaches ResourceLoader.downTaskCount.
	 */
	private static int downTaskId=0; 
 
	private Handler mHandler;
	private XMLConfig mXmlConfig;

	//-------------------------下载操作方法-------------------------------//
	public Downloader (Handler _mHandler,XMLConfig _mXmlConfig,DownloadTask _task, String url, String savePath){
		// The task goes into a static field, so the downloader built last decides which task the
		// static members see.
		task = _task;
		mHandler = _mHandler;
		mXmlConfig = _mXmlConfig;
		this.url = url;
		fileSave = new File(savePath);
		try {
			// Creates an empty file when none exists, so toStart's length read gives 0 instead of
			// failing.
			if(!fileSave.exists()) fileSave.createNewFile();
			URL u = new URL(url);
			HttpURLConnection uc = (HttpURLConnection)u.openConnection();
			// If opening or reading the connection throws, totalBytes stays 0 and init later
			// reports APP_NETINFO_NULL_FAILED.
			totalBytes = uc.getContentLength();		
		} catch (IOException e) {
			e.printStackTrace();
		}
		downState = DOWN_NONE;
	}
	
	/**
	 * Checks space, then the remote size. Each failure sets task.errorText, calls errorCallBack
	 * and returns with downState still NONE, so the next toStart runs init again. Only on success
	 * does the state become STOPPED, which lets toStart go straight on into loading.
	 */
	private void init(){
		//首先判断当前存储空间能否放下该资源包，不能则报错
		try{
			// The first download of a session checks against needDownBytes, the size of all
			// pending packs, then clears the flag; later packs check only their own totalBytes.
			if (ResourceLoader.isFirstDown){
				if(ResourceLoader.needDownBytes > AutoUpdate.getCurrentAvailableMemorySize()){
					task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_sd_failed"),Strings.getUnitFileSize(ResourceLoader.needDownBytes));
					task.errorCallBack(DOWNLOAD_INIT_FAILED);
					return;
				}
				ResourceLoader.isFirstDown = false;
			}else if(totalBytes > AutoUpdate.getCurrentAvailableMemorySize()){
				
					task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_extract_sd_failed"),Strings.getUnitFileSize(totalBytes));		
				task.errorCallBack(DOWNLOAD_INIT_FAILED);
				return;
			}
			if(getTotalBytes() <= 0){
				task.errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_wifi_weak"))+"！！！！";
				task.errorCallBack(APP_NETINFO_NULL_FAILED);
				return;
			}
		}catch(Exception e){
			task.errorText=AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_update_exception"));
			task.errorCallBack(DOWNLOAD_INIT_FAILED);
			return;
		}
		SendDownLoadMsg(DIY_BASE_OK);
		
		downState = DOWN_STOPPED;
		startNetLister();
	}
	
	public synchronized void SendDownLoadMsg(int nMsg)
	{
		if(mHandler != null){
			mHandler.sendEmptyMessage(nMsg);
		}
	}

	
	/**
	 * Runs on the caller's thread and blocks until the body ends, downState leaves LOADING, or an
	 * I/O error occurs. The file is opened in append mode so new data lands after the saved part.
	 */
	private void loading(){
		Log.d("Unity", "==loading()ssssssssss==");
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		HttpGet httpGet;
		FileOutputStream fo = null; 
		WritableByteChannel writeChannel = null;
		
		httpGet = new HttpGet(url);

		// Asks for the rest of the file, e.g. with 3000 bytes saved the header is "bytes=3000-".
		httpGet.setHeader("RANGE", "bytes="+fileBytes+"-");
		int stateCode = 0;
		try {
			HttpResponse r = defaultHttpClient.execute(httpGet);
			fo = new FileOutputStream(fileSave, true);
			writeChannel = Channels.newChannel(fo);
			ByteBuffer bf = ByteBuffer.allocateDirect(1024 * 100);
			
			stateCode = r.getStatusLine().getStatusCode();
			
			if(stateCode == HttpURLConnection.HTTP_OK || stateCode == HttpURLConnection.HTTP_PARTIAL){
				// A 200 reply to a range request means the whole body is coming, so the file is
				// emptied and the offsets zeroed rather than appending a full copy after the
				// partial one.
				if(stateCode == HttpURLConnection.HTTP_OK && fileBytes > 0){//服务器没有按RANGE续传，从头写入
					fo.getChannel().truncate(0);
					fileBytes = 0;
					task.setFileBytes(0);
				}
				InputStream in = r.getEntity().getContent();
				BufferedInputStream bin = new BufferedInputStream(in);
				ReadableByteChannel readChannel = Channels.newChannel(bin);
				Log.d("Unity", "==1loading=="+downState);
				// Each pass flips the buffer to read mode, adds its size to downBytes, writes what
				// the channel takes and compacts leftovers to the front. The loop also ends when
				// toStop or the ping timer changes downState.
				while (readChannel.read(bf) != -1 && downState == DOWN_LOADING) {
					bf.flip();           
					downBytes += bf.limit();
					task.setDownBytes(downBytes);
					writeChannel.write(bf);
					bf.compact();
				}
				timer.cancel();
				// Flips again so any bytes left behind by the last compact are written before the
				// buffer is cleared.
				bf.flip();
		 		while (bf.hasRemaining() && downState == DOWN_LOADING ) {
		 			writeChannel.write(bf);
				}
		 		bf.clear();
			}
			//----------------------------------------------------------------------------------//
			//----------------------------download completed-------------------------------------//
			if (downBytes + fileBytes == totalBytes) {
				downState = DOWN_FINISHED;
				Log.i("Unity", "==DownLoader:processWhenOk11111");
				processWhenOk();
			}else{
				downState = DOWN_STOPPED;
			}
		}catch (IOException e){
			// A stateCode of 0 means execute failed before any status came back; both branches
			// report only while still LOADING, so a stop that breaks the stream raises no error.
			if(stateCode == 0){
				if(downState == DOWN_LOADING){
					downState = DOWN_STOPPED;
					Log.d("Unity", "==boom_e:"+e.toString());
					task.errorCallBack(DOWNLOAD_RETURN_INVALID);
				}		
			}else if(downState == DOWN_LOADING){
 				downState = DOWN_STOPPED;
				task.errorCallBack(DOWNLOAD_RETURN_INVALID);
			}
			e.printStackTrace();
		}
		finally {
			try {
				if (fo != null)  fo.close();
				if (writeChannel != null) writeChannel.close();
		 	} catch (IOException e) {
				e.printStackTrace();
		}
	}
	}
	
	public boolean isNone()
	{
		return (downState == DOWN_NONE);
	}
	
	public boolean isLoading()
	{
		return (downState == DOWN_LOADING);
	}
	
	public boolean isStopped()
	{
		return (downState == DOWN_STOPPED);
	}

	public boolean isFinished()
	{
	return (downState == DOWN_FINISHED);
	}
	
	public void toStart(){
		Log.d("Unity", "==toStart()==");
		try {
			// Re-reads the saved length on every call, so a resume always starts from what is
			// really on disk.
			RandomAccessFile rf = new RandomAccessFile(fileSave, "rw"); //读取已下载部分的大小
			fileBytes = rf.length();
			rf.close();
			downBytes = 0;
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		// Order matters: init moves NONE to STOPPED, and the next check then picks that up in the
		// same call.
		if (downState == DOWN_NONE) {
			init();
		}
		
		if(downState == DOWN_STOPPED){
			task.setDownBytes(0);
			task.setFileBytes(fileBytes);
			task.update();
			downState = DOWN_LOADING;			
			// If the saved part already reaches totalBytes, no request is made and the file goes
			// straight to verification.
			if(fileBytes < totalBytes){//未完成下载
				// Cancels the previous timer so only one probe runs at a time.
				if(timer != null){
					timer.cancel();
					pingCount=0;
				}
				timer =new Timer();
				// First probe after 5 s, then every 10 s, only while loading over Wi-Fi or with
				// mobile data allowed. Two failed pings in a row stop the download and report
				// which network failed; a good ping resets the count.
				timer.schedule(new TimerTask() {   //监听下载网络情况 
					@Override
					public void run() {
						Log.d("Unity", "==begin download=="+downState);
					    if(downState == DOWN_LOADING&&(WifiChangedReceiver.isHasWifi||isPermit3G)){    
					 		if (!ping() && downState==DOWN_LOADING ) { 
								pingCount++;
								Log.d("Unity", "==pingCount:"+pingCount);
					    	    if(pingCount==2){
					    	    	downState =DOWN_STOPPED;
						    		if(WifiChangedReceiver.isHasWifi){
						    			task.errorCallBack(DOWNLOAD_RETURN_INVALID);
						    			Log.d("Unity", "==wifi网络信号差==");		
						    		}else{
						    			task.errorCallBack(MOBILE_SIGNAL_OVERSTEP);
						    			Log.d("Unity", "==手机流量信号差==");
						    		}
					 		       timer.cancel();	
					    	    }
							}else pingCount=0;
					    }
					}
				},5000,10000);
				Log.d("Unity", "==扩展包下载下载==");
				loading();
			}else{//已完成下载，进入完整文件处理
				Log.i("Unity", "==DownLoader:processWhenOk2222");
				processWhenOk();
			}
		}
	}
	
	/**
	 * Only changes the state; loading and the timer see it at their next check. From NONE or
	 * STOPPED it does nothing.
	 */
	public synchronized void toStop(){
		try{
			if(isLoading() || isFinished()){
				Log.d("Unity", "==Downloader==toStop");
				downState = DOWN_STOPPED;
			}
		}catch (Exception e) {
		}
	}

	
	/**
	 * Stops before deleting so the read loop ends; always returns true.
	 */
	public boolean toDelete(){
		toStop();
		
		if(fileSave != null && fileSave.exists()){
			fileSave.delete();
		}
		
		return true;
	}
	
	/**
	 * Splits the absolute path into a name without extension and an extension, e.g. /x/base3.zip
	 * gives "base3" and "zip". If hashing throws, md5str stays empty and no comparison matches.
	 */
	public synchronized void processWhenOk(){	
		String path = fileSave.getAbsolutePath();
		String fileNa = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
		//  为了判断后缀名是否为apk或是zip来讲
		String fileEx = path.substring(path.lastIndexOf(".") + 1, path.length());
		boolean bMd5OK = false;
		String md5str = "";
		try {
			if(fileNa.equalsIgnoreCase("extall")){
				AutoUpdate.dialog.setOnCancelListener(null);
			}
			SendDownLoadMsg(DOWNLOAD_JUDGEMD5);
			md5str = MD5Util.getFileMD5String(fileSave);
		} catch (IOException e1) {
		}
		
		// For an apk, a match stores the path as ApkTempFile, sends DWONLOAD_OK and completes the
		// task; a mismatch deletes the file.
		if(fileEx.equals("apk")){//说明是apk在更新
			bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5Apk);
			if(bMd5OK){
					mXmlConfig.ApkTempFile = path;
					SendDownLoadMsg(DWONLOAD_OK);
					task.completedCallBack();
			}else{// 校验失败
				Log.i("Unity","==下载出错==");
				fileSave.delete();
				task.errorText=AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_down_error"));
				 task.errorCallBack(DOWNLOAD_INIT_FAILED);
			}
		}else if(fileEx.equals("zip")){
			// baseall runs the version-file check only after an MD5 match, all runs it regardless.
			// checkVersionFile reports its own error, so these branches just return.
			if(fileNa.equals("baseall")){
				//判断是否是base_差异包/allres  base.zip allres.zip					
				bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5BaseResAll);	
				if (bMd5OK && !checkVersionFile(fileSave)){
					return;
				}
				//判断是否包含基础资源文件的版本配置，没有则提示下载的整包是无效的
			}else if(fileNa.equals("all")){// 判断是差异包
				bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5AllRes);	
				if (!checkVersionFile(fileSave)){
					return;
				}
			}else if(fileNa.equalsIgnoreCase("extall")){//扩展资源包
				bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5ExtResAll);	
			}else{//分包 
				// Numbered part packs: "base3" and "3" both map to index 3 for GetMd5ResByIndex,
				// so the name must be digits after an optional "base" prefix.
				int curdownload= 0;
				if(fileNa.startsWith("base")){
					curdownload=Integer.parseInt(fileNa.substring("base".length()));//版本号是正确的下载顺序号
					bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.GetMd5ResByIndex(curdownload));	
				}else{
					curdownload = Integer.parseInt(fileNa);//版本号是正确的下载顺序号
					bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.GetMd5ResByIndex(curdownload));	
				}
			}
			if(bMd5OK){
				//存储版本号 基础包与其他包用不同的版本号
				// 如果有更新基础包，则按基础包的版本号比较
					int nNewVersion = AppStateSaved.isWithBaseRes()?AutoUpdate.config.baseResVersionUpdated:AutoUpdate.config.svrresver;
					if(!fileNa.endsWith("all") && AutoUpdate.config.curresver < nNewVersion){
						AutoUpdate.config.AddCurVer();
					}
				
				int version = AutoUpdate.getResAllVersion();				
				if (version!=-1)
					AutoUpdate.config.curresver = version;
				Log.i("Unity", "==DownLoader_bMd5OK==tasktype"+(int)task.taskType);
				task.completedCallBack();
			}else{// 校验失败
				// Deleting the file means the next attempt downloads it from the start.
				fileSave.delete();
				toDelete();
				
				task.errorText=AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_down_error"));
				task.errorCallBack(DOWNLOAD_INIT_FAILED);
				
				// An extall failure also signals DLC mode to the handler.
				if("extall".equals(fileNa)){
					/*
					 * dlc模式
					 */
					SendDownLoadMsg(EXTALL_IS_DLC);
				}
			}
		}
		
	}
	
public String getURL(){
	return url;
	}
	
	public File getFileSave(){
	return fileSave;
	}
	
	public File getFileProcess(){
		return fileSave;
	}

	/**
	 * Each call starts its own thread, which stores the remote length and the local length
	 * (creating the file if missing) in the task. The thread that brings the shared counter to
	 * ResourceLoader.downTaskCount resets it and sends EXTALL_DOWN_OK. With a count of 3, the
	 * third successful call sends it. A failed call reports an error and is not counted.
	 */
	public static void computeTotalSize(final String _url,final Handler _handler, final DownloadTask _t) {
		new Thread(new Runnable() {
			@Override
			public void run() {
		try {
			URL u = new URL(_url);
			HttpURLConnection uc = (HttpURLConnection)u.openConnection();
			long totalBytes = uc.getContentLength();
			
			File fileSave = new File(AutoUpdate.getSavePath(_url));
			if(!fileSave.exists()) fileSave.createNewFile();
			RandomAccessFile rf = new RandomAccessFile(fileSave,"rw");
			long fileBytes = rf.length();
			
			_t.setTotalBytes(totalBytes);
			_t.setFileBytes(fileBytes);
			
			synchronized (Downloader.class) {
				downTaskId++;
				if(downTaskId == ResourceLoader.downTaskCount){
					downTaskId = 0;
					_handler.sendEmptyMessage(EXTALL_DOWN_OK);
				}
			}
		} catch (Exception e) {
			_t.errorText=AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_update_exception"));
			_t.errorCallBack(DOWNLOAD_INIT_FAILED);
		}
		}
		}).start();
	}
	
	public long getTotalBytes(){
		return totalBytes;
	}
	
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	
	public long getDownBytes(){
		return downBytes;
	}
	
	public void setDownBytes(long downBytes) {
		this.downBytes = downBytes;
	}
	
	public long getFileBytes() {
		return fileBytes;
	}
	
	public void setFileBytes(long fileBytes) {
		this.fileBytes = fileBytes;
	}
	
	/**
	 * Scans entry names for an exact "config/version.txt". An unreadable zip or a missing entry
	 * sets the error text, reports DOWNLOAD_INIT_FAILED and returns false.
	 */
	private boolean checkVersionFile(File file){
		try {
			ZipFile zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			ZipEntry entry;
			while (entries.hasMoreElements()) 
			{
				entry = entries.nextElement();
				String zipentryName = entry.getName();
				if("config/version.txt".equals(zipentryName)){
					return true;
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		task.errorText=AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_allzip_no_versiontxt_failed"));
		task.errorCallBack(DOWNLOAD_INIT_FAILED);
		return false;
	}
	
	//开始下载时，针对不同网络情况进行处理。
public void  startNetLister(){      
		
		// Registers a receiver for Wi-Fi and connectivity changes on the activity and seeds the
		// flags that gate the ping timer. Mobile data is allowed only when Wi-Fi is unavailable at
		// this moment. Each call replaces the static receiver reference with a new registration.
		wcr = new WifiChangedReceiver();
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//监听网络连接变化
		AutoUpdate.activity.registerReceiver(wcr,filter);
		WifiChangedReceiver.isHasWifi=isWifiConnected(AutoUpdate.activity);
		isPermit3G=!isWifiConnected(AutoUpdate.activity);    //检测｛无wifi连接时，允许自动使用3g网络下载｝

	}


public static final boolean ping() {
		 
	String ip="www.baidu.com";
		try{
	    // One packet with a 2-second deadline; waitFor blocks the calling thread until ping exits,
	    // and only exit status 0 counts as reachable.
	    Process pro = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 2 " + ip);    	
	    int status = pro.waitFor();
	    Log.d("Unity","==ping--status:"+status);
	    if (status == 0) return true;
	    else return false;

		}catch (IOException e) {
			Log.d("Unity","==ping--IOException:"+e.toString());
		}catch  (InterruptedException e){
			Log.d("Unity","==ping--InterruptedExceptio:"+e.toString());
		}
		return false;
}


     /**
      * 当前网络是否为wifi
      * */
public boolean isWifiConnected(Context context) {
    // Uses isAvailable rather than isConnected on the Wi-Fi network info; a null context or
    // missing Wi-Fi info gives false.
    if (context != null) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);// 获取系统的连接服务
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);// 获取WIFI的连接信息
        if (mWiFiNetworkInfo != null) {
            return mWiFiNetworkInfo.isAvailable();//网络状态 
        }
    }
    return false;
}

}
