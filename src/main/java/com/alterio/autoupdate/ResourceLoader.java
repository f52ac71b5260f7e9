/*
 * Runs an ordered list of update tasks one after another and turns their progress and failures
 * into dialog updates. init stores the task list and an outside handler, and sizes the download
 * tasks. A DOWN_CONFIRM_PROCESS message then sums the bytes still to fetch and either asks the
 * user or calls start(), which launches the first task. Each task reports to completedCallBack,
 * which starts the next eligible task and sends DOWN_RESALL to the outside handler once all are
 * done. Task threads post to mHandler, a one-second Timer polls the current task, and failures
 * open retry-or-exit dialogs on one shared dialog.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.Strings;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ResourceLoader
{
	private static ResourceLoader instance = null;
	private static AlertDialog messageDialog;	
	
	/**
	 * Creates the singleton and its shared message dialog on the first call, titled from the
	 * ddl_app_name string, so AutoUpdate.activity must already be set. Every Task constructor
	 * calls this, so the first task created builds the loader.
	 */
	public static ResourceLoader getInstance()
	{
		if (instance == null)
		{
			instance = new ResourceLoader();
			messageDialog = new AlertDialog(AutoUpdate.activity);
			messageDialog.initDialog();
			messageDialog.setTitle(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_app_name")));
		}
		return instance;
	}
	
	public static AlertDialog getDialog()
	{ 
		return messageDialog;
	}
	
	/**
	 * Bytes left to download, summed afresh in the DOWN_CONFIRM_PROCESS case and shown in the
	 * confirm dialog.
	 */
	public static long needDownBytes = 0;
	/**
	 * Set to (tasks + 1) / 2 by reComputeSize, e.g. 3 tasks give 2 and 1 task gives 1; start()
	 * reads it only as a zero-or-not gate, and an empty list leaves it unchanged.
	 */
	public static int downTaskCount = 0;
	/**
	 * Rendered as a size per second in the download progress text.
	 */
	public static long speedType = 0;
	public static boolean isFirstDown = false;
	
	private Vector<Task> allTask;
	/**
	 * Task last passed to start(Task); the progress timer and the PROPORTIONSIZE and
	 * DOWN_TEXT_UPDATE_PROCESS cases read it.
	 */
	private Task nowTask = null;

	private Handler externalHandler;
	private Timer timer;
	private boolean needConfirm = true;//是否需要确认更新的标志

	public void init()
	{
		allTask = new Vector<Task>();
	}
	
	/**
	 * A null list is replaced by an empty one. Resets the shared task count and sets the index to
	 * -1 before any task runs, and keeps the handler that later receives DOWN_RESALL,
	 * ALLTASK_STOPED and EXTPACKAGE_CANCEL_LISTENER.
	 */
	public void init(Vector<Task> task, Handler handler)
	{
		allTask = task;
		if(task == null){
			init();
		}
		Task.allTaskCount =  allTask.size();
		Task.nowTaskIndex = -1;
		externalHandler = handler;
		reComputeSize();
	}

	public void setNeedConfirm(boolean flag){
		needConfirm = flag;
	}
	
	// 遍历所有下载任务，计算总大小
	private void reComputeSize()
	{
		if (allTask == null || allTask.size() == 0)
		{
			return;
		}
		else{
			//计算可以同时下载的任务数量
			downTaskCount = (allTask.size()+1)/2;
		}

		for(int i = 0 ; i < allTask.size() ; i++)
		{
			Task task = allTask.get(i);
			if(task instanceof DownloadTask)
			{
				DownloadTask dloadTask = (DownloadTask) task;
				// Only download tasks are sized here; their totals feed the byte sum in the
				// DOWN_CONFIRM_PROCESS case.
				dloadTask.computeTotalSize();
			}
		}
	}

	//显示是否继续下载对话框
	public void confirmUpdate(){
		// Builds a fresh dialog each time instead of using messageDialog, so an error dialog
		// already showing can't block it; the message is formatted with needDownBytes in readable
		// units.
		final AlertDialog dialog = new AlertDialog(AutoUpdate.activity);
		dialog.initDialog();
		dialog.setMessage(AutoUpdate.activity.getResources()
				.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_new_res_why"),Strings.getUnitFileSize(needDownBytes)));
		Button btn_yes = dialog.getButtonYes();
		btn_yes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_confirm")));
		btn_yes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.myDialogCancel();
				isFirstDown = true;
				Log.i("Unity", "==start()444444444444444444");
				start();
				//显示下载进度
				AutoUpdate.dialog.showProcess();
			}
		});
		Button btn_cancel = dialog.getButtonNo();
		btn_cancel.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.myDialogCancel();
				// Declining the update ends the whole process.
				System.exit(0);
			}
		});
		dialog.myDialogShow();
	}
	
	/**
	 * Called under the loader's lock from Task.completedCallBack, possibly on a task's worker
	 * thread. It scans in list order, counting finished tasks, and acts only on the first task
	 * that is neither started nor completed: a task with a dependency starts only if that
	 * dependency has completed, otherwise nothing starts this round.
	 */
	public void completedCallBack(Task task)
	{
		Log.i("Unity","==ResourceLoader:completedCallBack--0000"+task.taskType);
		//完成通知
		int completedCount = 0;
		for(Task _task : allTask)
		{
			if (_task.started == true || _task.completed == true)
			{
				if (_task.completed == true)
				{
					completedCount++;
				}
				continue;
			}
			// The candidate starts only once the task it depends on has completed.
			if (_task.needTaskId >= 0)
			{
				Task needTask = getTask(_task.needTaskId);
				if (needTask.completed == true)
				{
					Log.i("Unity","==ResourceLoader:completedCallBack---11111");
					start(_task);
				}
			}
			else
			{
				Log.i("Unity","==ResourceLoader:completedCallBack---22222"+_task.taskType);
				start(_task);
			}
			// 只处理第一个未开始的任务
			break;
		}
		// Because the loop stops at the first waiting task, the count reaches the list size only
		// when every task is completed, e.g. 3 of 3; then the outside handler gets DOWN_RESALL and
		// the poll timer is cancelled.
		if(completedCount == allTask.size()){
			//总的下载进度
			externalHandler.sendEmptyMessage(AutoUpdateState.DOWN_RESALL);
			if (timer != null) timer.cancel();
		}
	}
	
	/**
	 * Advances the shared index on every call, even when the task was already started or completed
	 * and so isn't started again. The START_TASK message lets mHandler update the dialog on its
	 * own thread.
	 */
	private void start(Task task)
	{

		nowTask = task;
		Task.nowTaskIndex++;
		if(task.started == false && task.completed == false){
			task.started = true;
			task.start();
		}
		Message message = new Message();
		message.what = AutoUpdateState.START_TASK;
		message.obj = task;
		mHandler.sendMessage(message);
	}
	
	/**
	 * Launches only the first task in the list; the rest are chained through completedCallBack as
	 * each one finishes. Then asks mHandler to start the once-per-second progress timer.
	 */
	public void start()
	{

		if(downTaskCount == 0) return;
		Log.d("Unity", "====Event : GXKS");
		Iterator<Task> iterator = allTask.iterator();
		if (iterator.hasNext())
		{
			Task task = iterator.next();
			Log.i("Unity","==ResourceLoader:completedCallBack---3333");
			start(task);
		}
		mHandler.sendEmptyMessage(AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS_TIMER);
	}
	
	/**
	 * Re-announces the task to the dialog, then runs its retry on a new thread so the handler
	 * thread isn't blocked.
	 */
	public void retry(final Task task)
	{
		Message message = new Message();
		message.what = AutoUpdateState.START_TASK;
		message.obj = task;
		mHandler.sendMessage(message);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				task.retry();
			}
		});
		thread.start();
	}
	
	/**
	 * Each Task.stop reports back through stopedCallBack; the timer is cancelled so nowTask is no
	 * longer polled.
	 */
	public void stop()
	{
		for (Task task : allTask)
		{
			task.stop();
		}
		if(timer != null){
			timer.cancel();
		}
	}
	
	/**
	 * Synchronized on the loader, as Task.completedCallBack is, so the count isn't taken while a
	 * task is finishing. Once every task is stopped or completed, tells the outside handler and
	 * empties the list.
	 */
	synchronized void stopedCallBack(Task task)
	{ 		
		int stopCount = 0;
		for (Task task1 : allTask)
		{
			if (task1.stoped == true || task1.completed == true)
			{
				stopCount++;
				Log.d("Unity", "stopedCallBack stopCount2:" + task1.stoped);
			}
		}

		if (stopCount == allTask.size())
		{
			externalHandler.sendEmptyMessage(AutoUpdateState.ALLTASK_STOPED);
			allTask.clear();
		}
	}

	/**
	 * Linear search by taskId; returns the first match, or null when no task has that id.
	 */
	private Task getTask(int taskId)
	{
		for (Task task : allTask)
		{
			if (task.taskId == taskId)
			{
				return task;
			}
		}
		return null;
	}
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case AutoUpdateState.APK_DOWN_OVER:
					AutoUpdate.needInstallApk = true;
					break;
				case AutoUpdateState.CHECKDATA:
					Log.i("Unity", "==文件校验==");
					AutoUpdate.dialog.setTipTextShow();
					break;
				case AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER:
					externalHandler.sendEmptyMessage(AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER);
					break;
				case AutoUpdateState.UNZIPFAIL :
					DDLMessageBox2((Task) message.obj);
					break;
				case AutoUpdateState.DOWNLOAD_FAIL:
					AutoUpdate.dialog.setTipTextGone();//隐藏提示信息
					DDLMessageBox2((Task) message.obj);
					break;
				case AutoUpdateState.PROPORTIONSIZE:
					AutoUpdate.dialog.setProgress(nowTask.getCurrentProcess());
					break;
				case AutoUpdateState.START_TASK :
					Task task = (Task) message.obj;
					if(task instanceof DownloadTask){
						AutoUpdate.dialog.showDownText();
					}else{
						// Non-download tasks show their position instead of byte counts, e.g. the
						// second of three tasks gives (2/3).
						String currentTaskCount = "";
						for(int i=0;i<allTask.size();i++){
							if(task == allTask.get(i)){
								currentTaskCount = "(" + (i+1) + "/" + Task.allTaskCount + ")";
							}
						}
						AutoUpdate.dialog.hideDownText(currentTaskCount);
					}
					break;
				case AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS :
					String currentTaskCount = "";
					for(int i=0;i<allTask.size();i++){
						if(nowTask == allTask.get(i)){
							currentTaskCount = "(" + (i+1) + "/" + Task.allTaskCount + ")";
						}
					}
					AutoUpdate.dialog.setDownUpdate(nowTask.getDownAndAllBytes()+currentTaskCount,Strings.getUnitFileSize(speedType)+"/s");
					break;
				case AutoUpdateState.DOWN_CONFIRM_PROCESS :
					// Each download task adds its total minus getFileBytes, e.g. 10 MB total with
					// 4 MB already present adds 6 MB.
					needDownBytes = 0;
					for(Task task_1 : allTask){
						if(task_1 instanceof DownloadTask){
							DownloadTask dTask = (DownloadTask)task_1;
							needDownBytes += dTask.getTotalBytes() - dTask.getFileBytes();
						}
					}
					// With bytes left and confirmation off, this case starts nothing; with nothing
					// left, the index is reset and the tasks run at once without asking.
					if(needDownBytes > 0){//有更新时才显示确认框
						if(needConfirm) confirmUpdate();//需要确认时才显示确认框
					}else{
						Log.i("Unity", "==start()3333333333333333333333Task.nowTaskIndex"+Task.nowTaskIndex);
						Task.nowTaskIndex = -1;
						start();
						AutoUpdate.dialog.showProcess();
					}
					break;
				case AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS_TIMER:
					// Cancels any earlier timer so only one ticks; update() then runs every
					// second, after a one-second delay, on the timer's thread.
					if(timer != null) timer.cancel();
					timer  =new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							nowTask.update();
						}
					}, 1000, 1000);
					break;
				case AutoUpdateState.NONET:
					 // waitForNetwork sleeps, so it runs on its own thread.
					 Thread thread = new Thread(waitForNetwork);
					 thread.start();
					break;
				case AutoUpdateState.NETWORK_FAIL:
					networkMessageBox((Task) message.obj);
					break;
				case AutoUpdateState.WIFIBROKEN:
					wifiBrokenMessageBox((Task) message.obj);
					break;
				case AutoUpdateState.NONET_MORE:
					noNetMessageBox((Task) message.obj);
					break;
				default:
					break;
			}
		}
	};

	private Runnable retryTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Retries whatever task Downloader.task holds.
			Downloader.task.retry();
		}
	};

	/**
	 * 每次观察5秒，观察总次数为6次
	 * 检测网络是否好起来？
	 */
	private Runnable waitForNetwork = new Runnable()
	{
		// Adds 5 to the counter per round after a 5-second sleep, so up to 6 pings over 30
		// seconds; the first successful ping starts retryTask on a new thread and ends the loop.
		@Override
		public void run()
		{
			try
			{
				int checkCount = 0;
				while (checkCount < 30)
				{
					checkCount += 5;
					try
					{
						Thread.sleep(5000);
						boolean flag = Downloader.ping();
						if (flag)
						{
							Log.d("Unity", "==ping通了，网络好了==");
							Thread thread = new Thread(retryTask);
							thread.start();
							break;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// When the counter reached 30, marks the download stopped and posts NONET_MORE so
				// the no-network dialog opens on the handler thread.
				if (checkCount == 30)
				{
					Downloader.downState = Downloader.DOWN_STOPPED;
					Log.d("Unity", "==已经尝试多次,网络太差==");
					mHandler.sendEmptyMessage(AutoUpdateState.NONET_MORE);
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	/**
	 * 判断网络是否可用
	 * @param context : ApplicationContext
	 * @return : true, false
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		// Any exception while querying is swallowed and reported as no network.
		boolean res = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected())
			{
				res = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	private void networkMessageBox(final Task task)
	{
		// Shows the retry dialog only when no network is connected; otherwise this failure
		// produces no dialog.
		if (!isNetworkAvailable(AutoUpdate.activity))
		{
			DDLMessageBox2(task);
		}
	}
	
	/**
	 * Uses the one shared dialog; if it is already showing, this error is not shown. Retry hands
	 * the task to retry(); cancel ends the process.
	 */
	private void DDLMessageBox2(final Task task)
	{
		if (messageDialog == null) return;
		if (!messageDialog.isShowing())
		{
			messageDialog.setMessage(task.errorText);
			Button btn_yes = messageDialog.getButtonYes();
			btn_yes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_retry")));
			btn_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					messageDialog.myDialogCancel();
					Log.i("Unity", "==DDLMessageBox2="+Downloader.downState);
					retry(task);
				}
			});
			Button btn_cancel = messageDialog.getButtonNo();
			btn_cancel.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					messageDialog.myDialogCancel();
					System.exit(0);
				}
			});
			messageDialog.myDialogShow();
		}
	}

	/**
	 * wifi断开
	 * @param task
	 */
	private void wifiBrokenMessageBox(final Task task)
	{
		if (messageDialog == null) return;
		if (!messageDialog.isShowing())
		{
			// The mobile-data hint is added only when mobile data is the active network.
			if(isMobileConnected(AutoUpdate.activity))
				messageDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak)
						+ AutoUpdate.activity.getString(R.string.ddl_wifi_broken_mobile) + "！！！");
			else
				messageDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak) + "！！！！");

			Button btn_yes = messageDialog.getButtonYes();
			btn_yes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_confirm")));
			btn_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// On mobile data, confirming allows 3G downloads; with neither mobile nor
					// wifi, a toast appears and the dialog stays open.
					if(isMobileConnected(AutoUpdate.activity))
						Downloader.isPermit3G = true;
					else if(!WifiChangedReceiver.isHasWifi){//无网或者无wifi
						Toast.makeText(AutoUpdate.activity, AutoUpdate.activity.getString(R.string.ddl_wifi_none), Toast.LENGTH_LONG).show();
						return;
					}
					messageDialog.myDialogCancel();
					// Retries only when the downloader isn't already loading, so confirming
					// doesn't start a second download.
					if(Downloader.downState != Downloader.DOWN_LOADING){
						Thread thread = new Thread(retryTask);
						thread.start();
					}
				}
			});
			Button btn_cancel = messageDialog.getButtonNo();
			btn_cancel.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					messageDialog.myDialogCancel();
					System.exit(0);
					
				}
			});
			messageDialog.myDialogShow();
		}
	}

	/**
	 * 无网络或网络太差时的提示
	 * @param task
	 */
	private void noNetMessageBox(final Task task)
	{
		Log.d("Unity","==showDialog==");
		if (messageDialog == null) return;
		if (!messageDialog.isShowing())
		{
			// The two messages differ only in the trailing exclamation marks.
			if (WifiChangedReceiver.isHasWifi)
			{
				messageDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak) + "！");
			}
			else
			{
				messageDialog.setMessage(AutoUpdate.activity.getString(R.string .ddl_wifi_weak) + "！！");
			}
			Button btn_yes = messageDialog.getButtonYes();
			btn_yes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_retry")));
			btn_yes.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View view)
				{
					// Same rule as the wifi-broken dialog: mobile data allows 3G, no wifi keeps
					// the dialog open with a toast.
					if(isMobileConnected(AutoUpdate.activity)){//判断当前是否使用的是移动网络
						Log.i("NetRetry","==isPermit3G||"+WifiChangedReceiver.isHasWifi);
						Downloader.isPermit3G = true;
					}else{
						Log.i("NetRetry","==isHasWifi||"+WifiChangedReceiver.isHasWifi);
						if(!WifiChangedReceiver.isHasWifi){//无网或者无wifi
							Toast.makeText(AutoUpdate.activity, AutoUpdate.activity.getString(R.string.ddl_wifi_none), Toast.LENGTH_LONG).show();
							return;
						}
					}
					messageDialog.myDialogCancel();
					if(Downloader.downState != Downloader.DOWN_LOADING){
						Thread thread = new Thread(retryTask);
					    thread.start();
					}
				}
			});
			Button btn_cancel = messageDialog.getButtonNo();
			btn_cancel.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
			btn_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					messageDialog.myDialogCancel();
					System.exit(0);
					
				}
			});
			messageDialog.myDialogShow();
		}
	}

	/** 
	 * 检测移动网络是否可用
	 * @param context 
	 * 上下文
	 * @return true 可用,false 不可用
	 */
	public boolean isMobileConnected(Context context)
	{
		// True only when the SIM is ready and the active network is available and of mobile type;
		// a null context gives false.
		boolean result = false;
		if (context != null)
		{
			TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = mTelephonyManager.getSimState();
			if (simState == TelephonyManager.SIM_STATE_READY) 
			{
				ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) 
					result = true; 
			}
		}
		return result;
	}
}
