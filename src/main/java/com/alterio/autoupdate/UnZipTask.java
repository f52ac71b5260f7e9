/*
 * Extracts one zip archive into a folder on its own thread, publishing progress through two static
 * counters that update() turns into a percentage for the loader's handler. It sizes the entries
 * first and fails with UNZIPFAIL when free space is short; otherwise it writes each entry, removes
 * the archive, saves the resource version and reports completion so the loader starts the next
 * task. Any exception closes open streams and posts UNZIPFAIL, and retry() clears the counters and
 * starts again.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnZipTask extends Task {

	int BUFF_SIZE = 1024 * 100; // 定义了一个常量BUFF_SIZE,值为1024 * 100，缓存区的大小
	private InputStream is; // 声明一个输入流InputStream
	private OutputStream os; // 声明一个输出流OutputStream
	private ZipFile zfile; // 声明了一个压缩文件ZipFile
	private File zipFile; // 压缩文件
	private String folderPath; // 解压目录
	/**
	 * Cleared by stop() and checked only before each entry, so a stop takes effect after the
	 * current file finishes.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true); // 标识任务是否正常运行
	
	/**
	 * Static, so shared by every unzip task; update() reads both.
	 */
	public static long fileSize = 0; // 当前压缩包的总大小
	public static long unzipSize = 0; // 当前压缩包已经解压的大小
	 
	public UnZipTask(int taskId, File zipFile, String folderPath)
	{
		super(taskId);

		this.taskType = TASK_TYPE_UNZIP;// 解压任务
		this.zipFile = zipFile;
		this.folderPath = folderPath;
	}

	@Override
	public void completedCallBack()
	{
		super.completedCallBack();
	}

	@Override
	public void start()
	{
		System.out.println("UnZipTask 任务" + taskId + " 开始.....");
		super.start();
		// Extraction blocks, so it runs on a new thread and start() returns at once.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doing();
			}
		});
		thread.start();
	}

	@Override
	public void doing()
	{
		try
		{
			upZipFile(zipFile, folderPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Closes what an error in upZipFile left open.
			try
			{
				if (is != null) is.close();
				if (os != null) os.close();
				if (zfile != null) zfile.close();
			}
			catch (IOException e1)
			{
			}
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		}
	}

	@Override
	public void stop()
	{
		isRunning.set(false);
		super.stop();
	}

	@Override
	public void retry()
	{
		super.retry();
		// Zeroes the counters so progress restarts from 0 before the new extraction thread begins.
		fileSize = 0;
		unzipSize = 0;
		start();
	}

	@Override
	public void update()
	{
		// Skips until the size is known, avoiding division by zero; e.g. 25 MB done of 100 MB
		// gives 25.
		if(UnZipTask.fileSize > 0){
			long precent = unzipSize; //拿到已经解压的文件大小
			setCurrentProcess((int)(precent / (double) fileSize * 100));
			mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
		}
	}
	
	/**
	 * 解压任务里会用到
	 * 先计算出需要解压内存的大小，
	 * 判断内存是否充足，如果充足，就开始解压，累计解压量，当达到指定量时，通知更新
	 * 
	 * @param zipFile
	 *            压缩包
	 * @param folderPath
	 *            解压的路径
	 * @return
	 * @throws ZipException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public int upZipFile(File zipFile, String folderPath) throws ZipException, IOException
	{
		File desDir = new File(folderPath); // 存放文件的目标路径的file对象
		if (!desDir.exists())
		{
			desDir.mkdirs(); // 创建目录，包括必需但不存在的目录
		}
		
		zfile = new ZipFile(zipFile); // 当前压缩文件对象
		Enumeration zList = zfile.entries(); // 获取压缩包里得内容
		byte[] buf = new byte[BUFF_SIZE]; // 用来存储读取到的内容
		
		// 计算解压的文件总目录大小
		int length = 0;
		Log.i("Unity", "==UnZipTask==开始计算");
		while (zList.hasMoreElements()) 
		{ 
			ZipEntry ze = (ZipEntry) zList.nextElement(); // 将对应的压缩包里得信息叫给ze
			if (!ze.isDirectory())
			{
				// Sum of uncompressed entry sizes, directories excluded.
				length += ze.getSize(); // 统计有效文件的大小
			}
		}
		Log.i("Unity", "==UnZipTask==计算结束" + length);

		//判断机器空间是否充足
		Log.i("Unity","==手机可用空间："+AutoUpdate.getCurrentAvailableMemorySize());
		UnZipTask.fileSize = length;
		// Needs the contents plus 50 MB spare, e.g. 120 MB of entries needs 170 MB, and the error
		// message shows 170.
		long needMemorySize =  UnZipTask.fileSize + 50 * 1024 * 1024;
		if(needMemorySize > AutoUpdate.getCurrentAvailableMemorySize()){//不够50M缓存空间的话
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"),
					String.valueOf(needMemorySize / (1024 * 1024)));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
			return 0 ;
		}
		// 解压文件
		zList = zfile.entries();
		// An archive with no file bytes extracts nothing but is still deleted and reported
		// complete.
		if (length > 0)
		{
			int nCount = 0;
			if ((length / (1024 * 1024)) > 0)
			{
			}
			else
			{

			}
			// Report step of about 1%, e.g. 1,000,000 bytes gives 10,000.
			int nPerCount = length / 100;
			int nPerNoticeCount = 0;
			while (zList.hasMoreElements())
			{
				if (this.isRunning.get() == false)
				{
					zfile.close();
					return 0;
				}
				ZipEntry ze = (ZipEntry) zList.nextElement();
				// Rejects an entry whose path resolves outside the target folder; the ZipException
				// reaches doing(), which posts UNZIPFAIL.
				checkEntryPath(desDir, new File(desDir, ze.getName()), ze.getName());
				if (ze.isDirectory())
				{
					String dirstr = folderPath + ze.getName();
					// Reinterprets the name's ISO-8859-1 bytes as GB2312, so the re-decoded path
					// is checked again.
					dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
					File f = new File(dirstr);
					checkEntryPath(desDir, f, ze.getName());
					if (!f.exists())
					{
						f.mkdir();
					}
				}
				else
				{
					// Streams are kept in fields so doing() can close them if a read or write
					// fails.
					os = new BufferedOutputStream(new FileOutputStream(AutoUpdate.getRealFileName(folderPath, ze.getName())));
					is = new BufferedInputStream(zfile.getInputStream(ze));
					int numread;
					while ((numread = is.read(buf, 0, BUFF_SIZE)) != -1)
					{
						os.write(buf, 0, numread);
						nCount += numread;
						if (nCount - nPerNoticeCount >= nPerCount)
						{
							nPerNoticeCount = nCount;
							UnZipTask.unzipSize = nCount;
							update();
						}
						else if (nCount >= length)
						{
							nCount = length;
							UnZipTask.unzipSize = nCount;
							update();
						}
					}
					is.close();
					os.close();
				}
			}
		}
		// 结束
		zfile.close(); // 压缩文件对象关闭
		// 删除zip文件
		if (zipFile != null && zipFile.exists() == true)
		{
			zipFile.delete(); // 删除压缩包
			// A version of -1 keeps the current one, but the local version is saved either way.
			int version = AutoUpdate.getResAllVersion(); // 获取版本号，-1 表示无效
			if(version != -1){
				AutoUpdate.config.curresver = version; // 更新当前版本号
			}
			AutoUpdate.SaveLocalVer(); // 保存当前版本号
		}
		// Lets the loader start the next waiting task.
		completedCallBack(); // 通知任务完成
		return 0;
	}

	private static void checkEntryPath(File baseDir, File target, String entryName) throws IOException
	{
		// Canonical paths resolve .. and links; appending the separator stops a sibling such as
		// /data/res2 passing for /data/res.
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
		{
			throw new ZipException("Invalid zip entry: " + entryName);
		}
	}

		
}
