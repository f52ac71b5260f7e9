/*
 * Builds human-readable device reports for display or logging. getPhoneMessage joins the GPU text
 * captured by PhoneGLSurfaceView with model, OS release, app versionCode, resource version,
 * external storage path and resource folder listing. getPhoneNeic joins total memory from
 * /proc/meminfo, available memory from ActivityManager and the non-blank lines of /proc/cpuinfo.
 * Read failures are logged under the "Unity" tag and leave empty or default values.
 */
package alterio.phone.message;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.alterio.autoupdate.AutoUpdate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

/**
 * 获取手机机型、系统版本、GPU等信息
 *
 */
public class PhoneMessage {

	/**
	 * Instance fields that persist between calls, so calling a report method twice on the same
	 * object returns the earlier text followed by a new copy.
	 */
	private String strMessage = ""; 
    private String strNeiCun = "";
	
    /**
     *  获取手机机型、系统版本等信息
     *  Context context: 当前Context
     */
	public String getPhoneMessage(Context context){
        // The GPU section is empty unless a PhoneGLSurfaceView surface was created before this
        // call.
        strMessage = strMessage + PhoneGLSurfaceView.strMessage + "\n";
        strMessage = strMessage + "手机机型：" + android.os.Build.MODEL + "\n";
        strMessage = strMessage + "系统版本号：" + Build.VERSION.RELEASE + "\n";
        // getAppVersionCode yields -1 when the package lookup fails.
        strMessage = strMessage + "游戏版本号：" + getAppVersionCode(context) + "，";
        strMessage = strMessage + "资源版本号：" + getResVersion() + "\n";
        strMessage = strMessage + "扩展卡：" + Environment.getExternalStorageDirectory() + "\n";
        strMessage = strMessage + "资源目录：\n" + getResDirectory();
		return strMessage;
	}
	
    /**
     *  获取手机内存及CPU信息
     *  Context context: 当前Context
     */
    public String getPhoneNeic(Context context) {
        // Each CPU line arrives tab-prefixed and newline-terminated, so the CPU block starts on
        // the line after the label.
        String strCPUInfo = getCPUInfo();
        strNeiCun = strNeiCun + "总内存：" + getTotalMemory(context) + "，可用内存：" + getAvailMemory(context) + "\n";
        strNeiCun = strNeiCun + "CPU信息：" + strCPUInfo + "\n";
        return strNeiCun;
    }
    
	
	/**
	 * 获取当前应用程序版本号(关联到Android:versionCode)
	 */
	private int getAppVersionCode(Context context) {
        int res = -1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            res = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Unity", "读取应用版本号信息有误." + e);
        }
        return res;
    }
	
	/**
	 * 获取系统总内存大小
	 */
	private String getTotalMemory(Context context) { 
		long totalRAM = 0; 
        String path = "/proc/meminfo"; 
        try { 
        	FileReader fileReader = new FileReader(path);
            BufferedReader bufReader = new BufferedReader(fileReader, 8192); 

            String firstLine = bufReader.readLine();
        	// The second whitespace-separated token of the first meminfo line is in kB. For
        	// example, "MemTotal: 2048000 kB" gives 2048000 * 1024 = 2097152000 bytes. A parse
        	// failure is caught below and leaves 0.
        	totalRAM = Integer.valueOf(firstLine.split("\\s+")[1])*1024L; 
        	
        	bufReader.close();
        	fileReader.close();
        } catch (Exception e) {
        	Log.e("Unity", "读取内存信息有误." + e);
		}
	        
		// The cast requires the caller to pass an Activity; any other Context throws
		// ClassCastException here, outside the try.
		return Formatter.formatFileSize(((Activity) context ).getBaseContext(), totalRAM); 
	} 
	
	/**
	 * 获取系统可用内存大小
	 */
	private String getAvailMemory(Context context) { 
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
        am.getMemoryInfo(mi); 
        
        // Same Activity requirement as getTotalMemory. availMem is in bytes, so formatFileSize
        // renders it directly.
        String r = Formatter.formatFileSize(((Activity) context).getBaseContext(), mi.availMem);
        
        return r; 
    } 	  
	
	/**
	 * 获取系统CPU信息
	 */
	private String getCPUInfo() 
    { 
        String result = "";
        String path = "/proc/cpuinfo";
        try {
        	FileReader fileReader = new FileReader(path);
            BufferedReader bufferReader = new BufferedReader(fileReader, 8192);
            String str; 
            while((str = bufferReader.readLine()) != null) {
            	// Blank lines are dropped, so processor blocks are not separated in the output.
            	if(!"".equals(str))
            		result += "\t" + str + "\n";
            }                 
            
            bufferReader.readLine();
            bufferReader.close();
            fileReader.close();
        } catch (Exception e) {
        	Log.e("Unity", "读取CPU信息有误." + e);
		}
        
        return result;
    }

	/**
	 * 读取资源版本号
	 */
	private String getResVersion(){
		// Only files whose names contain "version" in this config folder are candidates. The
		// highest single-digit index wins.
		String path = AutoUpdate.getSDPath() + "/xuanqu/lwts/config";
		File rootFile = new File(path);
		File[] files = rootFile.listFiles();
		int tempFileIndex = -1;
		String tempFileName = "";
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.contains("version")) {
					// Names longer than "version.txt" take the single character right after
					// "version" as the index, so only indices 0 to 9 are read; a name with a
					// non-digit there is skipped.
					if (fileName.length() > "version.txt".length()) {
						String strIndex = fileName.substring("version"
								.length(), "version".length() + 1);
						if (strIndex == null || "".equals(strIndex) || !Character.isDigit(strIndex.charAt(0)))
							continue;
						// For example, "version3.txt" yields strIndex "3" and index 3, which beats
						// a plain "version.txt" at 0.
						int index = Integer.valueOf(strIndex);
						if (tempFileIndex < index) {
							tempFileIndex = index;
							tempFileName = fileName;
						}
					} else {
						// Plain "version.txt" counts as index 0, taken only while no numbered
						// file has been found.
						if (fileName.equals("version.txt") && tempFileIndex < 0) {
							tempFileIndex = 0;
							tempFileName = fileName;
						} else {
							continue;
						}
					}
				}
			}
		}

		// -1 means no matching file was found, so the resource version is reported as empty.
		if (tempFileIndex == -1)
			return "";
		File ret = new File(path + "/" + tempFileName);
		if (ret.exists()) {
			try {
				FileInputStream istream = new FileInputStream(ret);
				if (istream != null) {
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					int len = 0;
					while ((len = istream.read(buffer)) != -1) {
						ostream.write(buffer, 0, len);
					}
					istream.close();
					ostream.close();

					// The whole file is returned as is, decoded with the platform default charset,
					// including any trailing newline.
					return new String(ostream.toByteArray());
				}
			} catch (Exception e) {
				Log.e("Unity", "读取资源版本号有误." + e);
			}
		}

		return "";
	}
	
	/**
	 * 读取资源目录
	 */
	private String getResDirectory(){
		String strDirectory = "";
		String path = AutoUpdate.getSDPath() + "/xuanqu/lwts";
		File rootFile = new File(path);
		File[] files = rootFile.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Each entry is prefixed "lwts/" and followed by a full-width comma, so the list
				// ends with a trailing separator. Order is whatever listFiles returns.
				strDirectory += "lwts/" + files[i].getName() + "，";
			}
		}
		return strDirectory;
	}
	
}
