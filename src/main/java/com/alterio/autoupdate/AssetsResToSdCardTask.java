/*
 * Unpacks a zip bundled in the app's assets into external storage as a Task. It picks the base
 * package when its marker asset exists and the full package otherwise. start runs doing on a new
 * thread, which calls copyAssetsResToSdCard; that sets the AutoUpdate paths and calls unZip. On
 * success it records the package type and version in AppStateSaved before completedCallBack; each
 * failure sets errorText and calls errorCallBack with UNZIPFAIL. unZip checks free space against a
 * size found by caculate or kept in preferences, then extracts entry by entry. Progress goes to
 * mHandler as PROPORTIONSIZE, from update during extraction and from a polling handler while
 * caculate scans.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * assets资源解压
 * 
 */
public class AssetsResToSdCardTask extends Task {

	/**
	 * Compressed total from the scan, capped at zipFileSize; it drives the progress shown while
	 * polling.
	 */
	private long zipSize = 0;
	private long unSize = 0;
	/**
	 * Number of entries counted by the scan, shown in the polling message.
	 */
	private long count = 0;
	/**
	 * Asset length minus 5 MiB, used as the denominator for scan progress.
	 */
	private long zipFileSize = 0;
	private ZipInputStream zipInputStream;
	private long fileSize;
	// 解压大小
	private long unzipSize;
	/**
	 * Set to true once a scan finishes. It stops the polling and lets update report extraction
	 * progress.
	 */
	private boolean isOver = false;

	private WelcomeLoadingView dialog;

	/**
	 * Created on the thread that builds the task, so its messages run on that thread's looper
	 * rather than on the unzip thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (dialog == null) {

			} else {
				dialog.setPressText("\u0110ang \u0111\u1ecdc file gi\u1ea3i n\u00e9n: \u0110\u00e3 \u0111\u1ecdc" + count + "file n\u00e0y");
				if (fileSize > 0 && zipSize > 0) {
					// Example: with zipFileSize at 95 MiB and zipSize at 19 MiB the progress is
					// 20. PROPORTIONSIZE is sent only once both sizes are positive.
					setCurrentProcess((int) (zipSize / (double)zipFileSize * 100.00));
					ResourceLoader.downTaskCount = 0;
					mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
				}
			}

			if (isOver == false) {
				// Re-posts itself every 100 ms until the scan sets isOver, so the single message
				// sent by caculate starts a loop that ends on its own.
				handler.sendEmptyMessageDelayed(0, 100);
			} else {
				if (dialog == null) {
				} else
					dialog.setPressText("\u0110ang gi\u1ea3i n\u00e9n\u2026\u2026");
			}
		}
	};

	public AssetsResToSdCardTask(int taskId, WelcomeLoadingView dg) {
		super(taskId);
		taskType = TASK_TYPE_UNZIP;
		this.dialog = dg;
	}

	@Override
	public void start() {
		super.start();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				doing();
			}
		});
		thread.start();
	}

	@Override
	public void doing() {
		copyAssetsResToSdCard();
	}

	@Override
	public void update() {
		// Reports nothing until a scan has finished and the asset length is known; both branches
		// compute the same value.
		if (isOver && fileSize > 0) {
			if (dialog == null) {
				// Example: a fileSize of 200 MiB and an unzipSize of 50 MiB give 25.
				setCurrentProcess((int) (unzipSize / (double)fileSize * 100.00));
				mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
			} else {
				setCurrentProcess((int) (unzipSize / (double)fileSize * 100.00));
				mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
			}
		}
	}

	/**
	 * 资源解压: assets下的zip包直接解压到sdcard
	 */
	public void copyAssetsResToSdCard() {
		// Example: a dirbase of "/a/b/" splits into "", "a" and "b". DATA_PATH then becomes the
		// storage root plus "/a/", and MKDIR becomes "b"; dirbase needs at least three pieces for
		// these lookups.
		AutoUpdate._iMkDirs = AutoUpdate.config.dirbase.split("/");
		AutoUpdate.DATA_PATH = AutoUpdate.getSDPath() + "/" + AutoUpdate._iMkDirs[1] + "/";
		AutoUpdate.MKDIR = AutoUpdate._iMkDirs[2];

		boolean isLarge = false;
		// The asset path is MKDIR plus the zip name, so the zips sit in an assets folder named
		// after the third piece of dirbase.
		String zipFile = AutoUpdate.MKDIR + File.separator;
		if (isBaseAllExists(AutoUpdate.activity)) {
			zipFile += "baseall.zip";
		} else {
			zipFile += "all.zip";
			isLarge = true;
		}
		String outputDirectory = AutoUpdate.DATA_PATH + XMLConfig.DIR2 + File.separator;

		AutoUpdate.Version_Path = AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "config" + File.separator;

		AutoUpdate.fromVersionDir = "version8.txt";

		// Tells the update flow that asset extraction is starting, before any work is done.
		mHandler.sendEmptyMessage(AutoUpdateState.INITRESTOSDCARD);
		try {
			if (unZip(AutoUpdate.activity, zipFile, outputDirectory)) {
				Log.i("Unity", "==解压完成==");
				// Reloads the state file from disk, dropping in-memory values, before the package
				// type is set.
				AppStateSaved.reset();
				AutoUpdate.save_isFirst();
				int resAllVer = AutoUpdate.getResAllVersion();
				if (isLarge) {
					AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_LARGE);
				} else {
					AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_BASE);
				}
				// 初始化后续的准备工作开始
				if (resAllVer != -1) {
					// The version is stored only when getResAllVersion returns something other
					// than -1.
					AutoUpdate.config.curresver = resAllVer;
					AutoUpdate.SaveLocalVer();
				}
				// Writes the state file for BASE; for LARGE it deletes the file instead, which
				// isWithBaseRes reads as not BASE.
				AppStateSaved.refresh();
				// Sets progress to full, which update reports before the completion callback.
				unzipSize = fileSize;
				Log.i("Unity", "==update1111");
				update();
				completedCallBack();
			} else {
				errorCallBack(AutoUpdateState.UNZIPFAIL);
			}
		} catch (FileNotFoundException e) {
			// Raised when the asset cannot be found, for example by openFd. This catch must come
			// before the IOException catch, because FileNotFoundException is its subclass.
			Log.e("AssetsResToSdCardTask", "AssetsResToSdCardTask:" + e.getMessage());
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"ddl_zip_notfound_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("AssetsResToSdCardTask", "---++IOException" + e.toString());
			errorText = AutoUpdate.activity.getString(ResourceUtil
					.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		} catch (Exception e) {
			Log.e("AssetsResToSdCardTask", "AssetsResToSdCardTask:" + e.getMessage());
			errorText = AutoUpdate.activity.getString(ResourceUtil
					.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
		}
	}

	/**
	 * 解压zip文件 assets下的zip到指定目录 递归创建文件夹
	 * 
	 * @param context
	 * @param assetName
	 * @param outputDirectory
	 * @throws IOException
	 */
	public boolean unZip(Context context, String assetName, String outputDirectory) throws IOException {
		// 创建解压目标目錄
		File file = new File(outputDirectory);
		long znsize = 0;
		// 如果目标目錄不存在，則创建

		SafeMkdirs(file);


		AssetManager assetManager = context.getAssets();
		AssetFileDescriptor fd = assetManager.openFd(assetName);
		long assetLength = fd.getLength();
		fileSize = assetLength;
		// Example: a 100 MiB asset gives 95 MiB, and the scan caps its compressed total at that
		// value.
		zipFileSize = fileSize - 5 * 1024 * 1024;
		Log.i("Unity", "==压缩包大小：" + assetLength + "||/assets/" + assetName);

		// 上次空间足够时重新计算解压后的大小，否则使用保存的值
		boolean isStorageEnough = com.alterio.util.PreferencesUtil.getBoolean("isStorageEnough");
		long trueSize = com.alterio.util.PreferencesUtil.getLong("unzipSize");
		Log.i("Unity", "==unzipSize：" + trueSize);
		// When an earlier run found enough space, the archive is rescanned and its size saved;
		// after a shortage, the saved size is reused without a scan.
		if (isStorageEnough) {
			trueSize = caculate(context, assetName);
			com.alterio.util.PreferencesUtil.saveLong("unzipSize", trueSize);
		}

		// Adds 50 MiB of headroom: a 300 MiB uncompressed archive needs 350 MiB free, shown in the
		// error as whole MiB.
		long needMemorySize = trueSize + 50 * 1024 * 1024;
		Log.i("Unity", "==计算压缩包大小：needMemorySize" + needMemorySize + "||AvailableMemorySize:"
				+ AutoUpdate.getCurrentAvailableMemorySize());
		if (needMemorySize > AutoUpdate.getCurrentAvailableMemorySize()) {
			Log.i("Unity", "==手机空间不够==");
			// Stored so that the next attempt skips the scan and compares the same saved size.
			com.alterio.util.PreferencesUtil.saveBoolean("isStorageEnough", false);
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"ddl_extract_sd_failed"), needMemorySize / (1024 * 1024));
			errorCallBack(AutoUpdateState.UNZIPFAIL);
			return false;
		} else {
			com.alterio.util.PreferencesUtil.saveBoolean("isStorageEnough", true);
			Log.i("Unity", "==手机空间足够==" + assetName);
			// 打开压缩文件
			InputStream inputStream = assetManager.open(assetName);
			if (inputStream == null) {
				Log.i("Unity", "==inputStream is null==");
			}
			zipInputStream = new ZipInputStream(inputStream);
			// 读取一个进入点
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// 使用100K buffer
			byte[] buffer = new byte[1024 * 100];
			// 解压时字节计数
			int count = 0;
			boolean hasVersionTxt = false;
			// 如果进入点为空说明已经遍历完所有压缩包中文件和目录
			while (zipEntry != null) {
				// Entry names are joined onto the output directory as they are, so nested paths
				// land in matching subfolders.
				File file1 = new File(outputDirectory + File.separator + zipEntry.getName());
				// The archive must contain this exact entry; without it, extraction still runs to
				// the end and then fails.
				if ("config/version.txt".equals(zipEntry.getName())) {
					hasVersionTxt = true;
				}
				if (!zipEntry.isDirectory()) { // 创建一个文件
					// Parent folders are made first, because file entries can appear without their
					// directory entries.
					SafeMkdirs(file1.getParentFile());
					file1.createNewFile();
					// 将字节流传入文件
					FileOutputStream fileOutputStream = new FileOutputStream(file1);
					// The local count is bytes per read and shadows the entry-count field; read
					// returns -1 at the end of the current entry.
					while ((count = zipInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, count);
					}
					// Progress adds compressed bytes per entry against the asset length and is
					// capped so it never passes 100.
					znsize += zipEntry.getCompressedSize();

					unzipSize = znsize;
					if (unzipSize >= fileSize)
						unzipSize = fileSize;
					update();
					// 关闭流
					fileOutputStream.close();
				} else {
					SafeMkdirs(file1);
				}
				// 定位到下一个文件入口
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();
			inputStream.close();
			if (!hasVersionTxt) {
				errorText = AutoUpdate.activity.getResources().getString(
						ResourceUtil.getStringId(AutoUpdate.activity, "ddl_allzip_no_versiontxt_failed"));
				errorCallBack(AutoUpdateState.UNZIPFAIL);
				return false;
			}
		}
		return true;
	}

	private long caculate(Context context, String assetName) {
		Log.i("Unity", "==caculate==");
		// Starts the 100 ms polling loop in the handler.
		handler.sendEmptyMessage(1);
		// A retry scans again, so the totals start from zero.
		zipSize = 0;
		unSize = 0;
		count = 0;
		try {
			// 打开压缩文件
			InputStream inputStream = context.getAssets().open(assetName);
			zipInputStream = new ZipInputStream(inputStream);
			// 读取一个进入点
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// 如果进入点为空说明已经遍历完所有压缩包中文件和目录
			while (zipEntry != null) {
				// Only entry headers are read, because getNextEntry skips each entry's data, so
				// the scan makes a single pass over the archive.
				zipSize += zipEntry.getCompressedSize();
				unSize += zipEntry.getSize();
				count++;

				// 定位到下一个文件入口
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Unity", "==caculate.e==" + e.toString());

		}
		if (zipSize >= zipFileSize)
			zipSize = zipFileSize;
		Log.i("Unity", "==caculate=zipSize=" + zipSize + "||unsize:" + unSize + "||fileCount:" + zipFileSize);
		// Ends the polling loop and enables update.
		isOver = true;
		Log.i("Unity", "==over文件个数：" + zipFileSize);
		// The uncompressed total is the size that the space check in unZip compares.
		return unSize;
	}

	/**
	 * 判断base.zip是否存在，用以判断 包右没有基础资源 or 没有所有资源
	 * 
	 * @param ctxDealFile
	 * @return true: 存在
	 */
	public boolean isBaseAllExists(Context ctxDealFile) {
		boolean bFileExists = false;
		try {
			AssetManager am = ctxDealFile.getAssets();
			// Opening and closing the asset is the existence test, and any IOException means the
			// asset is absent.
			InputStream inStream = am.open(XMLConfig.ASSETSALLRES_BASE);
			inStream.close();
			bFileExists = true; 
		} catch (IOException e) {
		}
		return bFileExists;
	}

	@Override
	public void completedCallBack() {
		super.completedCallBack();
	}

	@Override
	public void retry() {
		super.retry();
		// Sizes and progress are cleared before start runs a fresh thread, and unZip sets fileSize
		// again.
		fileSize = 0;
		unzipSize = 0;
		setCurrentProcess(0);
		this.start();
	}

	static void SafeMkdirs(File file) {
		// The result of mkdirs is not checked, so a failure shows up only when a file inside is
		// opened.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

}
