/*
 * Holds update configuration: static relative paths and file names for config files and resource
 * zips, plus instance fields for URLs, versions, server endpoints and MD5 lists. IsConfigValid
 * checks the minimum fields an update needs, and AddCurVer advances the current resource version.
 * GetMd5ResByIndex returns the checksum for a numbered resource package. It reads it from one of
 * two arrays, chosen by AppStateSaved.isWithBaseRes().
 */
package com.alterio.autoupdate;

import java.io.File;

public class XMLConfig
{
    /**
     * These are not final, but the static paths below are built from DIR2 once at class load, so
     * later changes to DIR2 do not reach them. Each new instance's dirbase does use the values
     * current at construction.
     */
    public static String DIR1 = "xuanqu";
    public static String DIR2 = "lwts";
 
    /**
     * ALL_ZIP is a compile-time constant, so it is already set here even though it is declared
     * further down.
     */
    public static final String ASSETSALLRES = DIR2 + java.io.File.separator+XMLConfig.ALL_ZIP;  
    public static final String ASSETSALLRES_BASE = DIR2 + File.separator+XMLConfig.BASEALL_ZIP; 
    public static final String RES_DIR  	= "res"; 
    public static final String CONFIG_DIR   = "config"; 
    public static final String VERSIONFILENAME = CONFIG_DIR+"/version8.txt";
    public static final String ISFIRST =  CONFIG_DIR + "/isFirst11.txt" ;
    public static final String ISFIRST_BASE =  "config=/isBaseFirst11.txt" ;
    public static final String ISCLEAN = CONFIG_DIR+"/clean.txt";
    public static final String LOCALSERVERSINI   = CONFIG_DIR+"/Servers.ini"; 

    public static final String VERSION_OF_RES_PKG = CONFIG_DIR + "/version.txt" ;
    public static final String EXTVERSIONFILE = CONFIG_DIR + "/extallver.txt" ;
    public static final String ALL_ZIP = "all.zip";
    public static final String BASEALL_ZIP = "baseall.zip";
    public static final String EXT_RES_ALL_ZIP = "extall.zip";
    /**
     * Glob-style patterns naming zip leftovers under the config directory.
     */
    public static final String CLEAN_NAME_ZIP = "config/*.zip";
    public static final String CLEAN_NAME_ZIP_ = "config/*.zip_";
    public static final String CLEAN_NAME_ZIP_CONFIG = CONFIG_DIR+"/*.zip_config";

    public static String isFirst = null;

    public String verurl         = "";   
    public String apkurl         = "";    
    public String resurl         = "";    
    public String allresurl      = "";
    public int svrapkver       = 0;   
    public int svrresver       = 0;
    
    public int baseIVersion;
    public int baseResVersionUpdated;
    public int baseResVersionAll;
    
    public int nIsServerMaintain=0;
    public String strServerMaintain = "";
    /**
     * With the default names and a "/" separator this is "/xuanqu/lwts/".
     */
    public String dirbase        = File.separator  + DIR1+File.separator+DIR2+File.separator;
    public int curresver       = 0;
    public int picsize;
    
    public int section = 0;
    public String[] sectionName;
    public String[] sectionIp;

    public int  iver;	
    public String[] md5Res;
    public String[] md5BaseResUpdated;
    public String ApkTempFile;
    
    public int nIsServerOpen = 1;
    public String strServerOpen = "";
    public int allresver = 0;
    public String feedbackUrl = "";
    public String serverip = "";
    public String md5Apk = "";
    public String md5AllRes = "";
    public String notice = "";
    public String tips = "";
    public String versionCode = "";
    public int nDownloadSpeed=0;
    public String curdownloadurl = "";
    
    public String testverurl = "";
    
    public String UploadIp="";
    public String UploadPort="";
    public String DownloadIp="";
    public String DownloadPort="";
    public String apkUrlBase="";
    public String md5ApkBase="";
    public String extResUrl="";
    public String baseResUrl="";
    public String md5ExtResAll="";
    public String md5BaseResAll="";
    public String picurl;
    public String resdownurl = "";
    
    public String loginUrl="";
    public String billUrl="";
    
    public String photoWallDownloadPort="";
    public String photoWallDownloadUrl="";
    
    public String photoWallUploadPort="";
    public String photoWallUploadUrl="";
    
    /**
     * Starts as an empty array rather than null, so length checks work before any server data
     * fills it.
     */
    public String[] md5Pic = new String[0];
    
    public int extraVersion = 0;
    public int currentExtVer = 0;

    /**
     * svrresver and curresver may be zero, but svrapkver must be positive. The length calls throw
     * if any of these strings has been set to null.
     */
    public boolean IsConfigValid()
    {
        return (apkurl.length() > 0 && dirbase.length() > 0 && resurl.length() > 0 &&
                svrapkver > 0 && svrresver >= 0 && curresver >= 0);          
    }

    public void AddCurVer()
    {
        curresver++;
    }

    public String GetResUrl()
    {
        return resurl;
    }

    /**
     * Indices are 1-based, so entry 0 of either array is never returned. For example, with
     * svrresver 3, indices 1 to 3 return md5Res[1] to md5Res[3], and both 0 and 4 return null. The
     * array therefore needs at least svrresver+1 entries.
     */
    public String GetMd5ResByIndex(int nIndex)
    {
        // 如果下载的是增量资源包，则通过md5BaseResUpdated来提供增量资源包中的md5
        // 校验码，否则采用md5Res来校验从资源服务器上下载的单个资源包
        if (AppStateSaved.isWithBaseRes()) {
            // The same 1-based range applies here, bounded by baseResVersionUpdated.
            if (nIndex < 1 || nIndex > baseResVersionUpdated) {
                return null;
            } else {
                return md5BaseResUpdated[nIndex];
            }
        } else {
            if (nIndex < 1 || nIndex > svrresver) {
                return null;
            } else {
                return md5Res[nIndex];
            }
        }
    }
}
