/*
 * Wraps a single Downloader for a DownloadTask, forwarding start, stop, delete and size queries to
 * it. Stopping discards the downloader.
 */
package com.alterio.autoupdate;

import android.os.Handler;

public class DownLoadMgr {

	private Downloader downloader = null;
	
	public DownLoadMgr(Handler _mHandler,XMLConfig _mXmlConfig,DownloadTask task, String _url, String _savePath) 
	{
		downloader = new Downloader(_mHandler,_mXmlConfig,task, _url, _savePath);
	}

	public static void computeTotalSize(String _url,Handler _mHandler,DownloadTask _t)
	{
		Downloader.computeTotalSize(_url,_mHandler,_t);
	}

	public long getTotalBytes() 
	{
		return downloader.getTotalBytes();
	}

	public void toStart() 
	{
		if (downloader != null) 
		{
			downloader.toStart(); 
		}
	}

	public void toStop() 
	{
		if (downloader != null) 
		{
			downloader.toStop();
			// After this, toStart does nothing and toDelete returns false, so a new DownLoadMgr is
			// needed to resume.
			downloader = null;
		}
	}

	public boolean toDelete() 
	{
		if (downloader != null) 
		{
			return downloader.toDelete();
		}
		return false;
	}
}
