/*
 * Downloads one URL as a Task. start sends a start event and runs doing on a new thread, which
 * checks the network and then creates a DownLoadMgr that saves to AutoUpdate.getSavePath. Byte
 * counters are set through synchronized setters. update turns them into a percentage and a size
 * text and posts handler messages. completedCallBack tells ResourceLoader and sends an end event.
 */
package com.alterio.autoupdate;

import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.SDKInterfaceImpl;
import com.alterio.util.Strings;

public class DownloadTask extends Task{
	private DownLoadMgr dm ;
	public DownloadTask(int taskId, String url) {
		super(taskId);
		taskType = TASK_TYPE_DOWNLOAD;
		this.url = url;
	}
	private String url;
	private volatile long fileBytes = 0;
	private volatile long totalBytes = 0;
	private volatile long downBytes = 0;
	private volatile long lastDownBytes = 0;
	@Override
	public void doing() {
		try{
			boolean isNetWorkConnect = ResourceLoader.isNetworkAvailable(AutoUpdate.activity);
			if(!isNetWorkConnect){
				// No manager is created on this path, so a later retry falls back to calling doing
				// again.
				this.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_wifi_weak"))+"！！！！";
				this.errorCallBack(AutoUpdateState.NETWORK_FAIL);
			}else{

				dm = new DownLoadMgr(mHandler,AutoUpdate.config,this,this.url,AutoUpdate.getSavePath(this.url));
				dm.toStart();
			}

		}catch (Exception e) {
			this.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
			this.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
		}
	}

	@Override
	public synchronized  void update() {  
		// Skipped until the total size is known, which avoids dividing by zero.
		if(totalBytes>0){
			// Bytes gained since the previous update call, so the rate depends on how often update
			// runs.
			ResourceLoader.speedType = downBytes-lastDownBytes;

			lastDownBytes = downBytes;
			// With fileBytes 200, downBytes 300 and totalBytes 1000, progress is 50.
			double temp = (double) (downBytes + fileBytes);
			setCurrentProcess((int)((temp/totalBytes)*100));
			setDownAndAllBytes(Strings.getUnitFileSize(downBytes + fileBytes)+"/"+Strings.getUnitFileSize(totalBytes));

			this.mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
			this.mHandler.sendEmptyMessage(AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS);
		}
	}
	
	@Override
	public void start(){
		super.start();
		Log.d("Unity", "====Event KSXZ");
	    SDKManager.sendMessage(SDKInterfaceImpl.RESOURCE_START_DOWNLOAD);
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				doing();
			}
		});

		thread.start();
	}

	@Override
	public void stop() {
		if(this.completed)
		{
			super.stop();
			return;
		}
		// The base stop runs only after the manager has stopped, and only if one exists; if dm is
		// null, nothing happens.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				if(dm != null) {
					dm.toStop();
					DownloadTask.super.stop();
				}
			}
		});
		thread.start();
	}

	@Override
	public void completedCallBack(){
		super.completedCallBack() ;
		ResourceLoader.getInstance().stopedCallBack(this);	
		
		SDKManager.sendMessage(SDKInterfaceImpl.RESOURCE_END_DOWNLOAD);
	}
	@Override
	public void retry(){
		super.retry();
		// Reuses the existing manager, otherwise runs doing on the caller's thread rather than a
		// new one.
		if(dm != null)
		{
			dm.toStart();
		}
		else
		{
			this.doing();
		}	
	}
	/**
	 * The result is reported back through mHandler and this task.
	 */
	public void computeTotalSize()
	{
		DownLoadMgr.computeTotalSize(this.url,this.mHandler,this);
	}

 
	public synchronized long getFileBytes() {
		return fileBytes;
	}


	public synchronized void setFileBytes(long fileBytes) {
		this.fileBytes = fileBytes;
	}

	 
	public synchronized long getTotalBytes() {
		return totalBytes;
	}
 

	public synchronized void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}


	public synchronized long getDownBytes() {
		return downBytes;
	}


	public synchronized void setDownBytes(long downBytes) {
		this.downBytes = downBytes;
	}
}
