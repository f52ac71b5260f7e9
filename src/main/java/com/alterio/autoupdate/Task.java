package com.alterio.autoupdate;

import android.os.Handler;
import android.os.Message;

public abstract class Task {
	protected byte taskType;// 任务类型

	public final byte TASK_TYPE_DOWNLOAD = 1; // 下载任务
	public final byte TASK_TYPE_UNZIP = 2; // 解压任务

	/**
	 * Shared by all tasks: only one task list is tracked at a time.
	 */
	public static int allTaskCount = 0; // 任务总数
	public static int nowTaskIndex = -1; // 当前正在下载的任务索引

	protected Handler mHandler;
	protected int taskId;
	protected boolean started; // 是否开始
	protected boolean completed; // 是否完成
	protected boolean stoped; // 是否停止
	protected int needTaskId = -1; // 依赖任务id
	protected String errorText; // 错误信息的文字提示
	protected String tipText; // 各个任务的文字提示

	private volatile int currentProcess; // 当前进度
	private volatile String downAndAllBytes = "";  // 已下载/总量
	
	public Task(int taskId)
	{
		this.taskId = taskId;
		// Constructing a task creates the ResourceLoader singleton if needed, which needs
		// AutoUpdate.activity to be set.
		this.mHandler = ResourceLoader.getInstance().mHandler;
	}

	public void start()
	{
		started = true;
	}

	public void stop()
	{
		stoped = true;
		// Reports to the loader, which ends the batch once every task is stopped or completed.
		ResourceLoader.getInstance().stopedCallBack(this);
	}

	public void retry(){}
	
	public abstract void update();

	public abstract void doing();

	public void completedCallBack()
	{
		// Under the loader's lock, as its stopedCallBack is, so a task finishing on another thread
		// can't clear the list between this task's end and the loader's scan.
		synchronized (ResourceLoader.getInstance()) {
			completed = true;
			// Cleared so completedCallBack counts this task as completed, not as still running.
			started = false;
			ResourceLoader.getInstance().completedCallBack(this);
		}
	}

	public void errorCallBack(int errorType)
	{
		Message message = new Message();
		message.what = errorType;
		message.obj = this;
		mHandler.sendMessage(message);
	}

	public boolean isCancelled()
	{
		return false;
	}

	/**
	 * Read by the UI thread while worker threads write it.
	 */
	public synchronized int getCurrentProcess()
	{
		return currentProcess;
	}

	public synchronized void setCurrentProcess(int currentProcess)
	{
		this.currentProcess = currentProcess;
	}

	public synchronized String getDownAndAllBytes()
	{
		return downAndAllBytes;
	}

	public synchronized void setDownAndAllBytes(String currentBytes)
	{
		this.downAndAllBytes = currentBytes;
	}
}
