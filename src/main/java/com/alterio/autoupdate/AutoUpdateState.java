package com.alterio.autoupdate;

/**
 * 更新状态
 */

public interface AutoUpdateState {
	/** 资源路径信息 */
    public String RESOURCE_PATH_KEY = "resource_path";
	/** 检查完成,可以运行游戏了 */
	public static final int CHECKRES_OK = 10000025;
	/** 下完APK,显示安装 apk*/
	public static final int APK_DOWN_OVER = 10000013;
	/** 开始更新 显示dialog*/
	public static final int DOWN_UPDATE = 10000012;
 	/** SDK 初始化失败 */
	public static final int INIT_FAIL = 10000011;
	/** SDK 初始化好了 */
	public static final int INIT_OK = 10000010;
	/** APK 下载完成。开始 解压 Apk*/
	public static final int UNZIP_RES = 10000016;
	/** SDX 卡 有问题 比如位置不对 空间不够之类的 */
	public static final int checkSDXuanqu = 10000031;
	/** SDX 卡没问题了 */
	public static final int checkSDXuanquSuc = 10000032;
	/** 再次尝试下载APK */
	public static final int REDOWNLOAD = 10000019;
	/** 更新资源的时候提醒是否更新 */
	public static final int DOWN_CONFIRM_PROCESS = 10000037;
	/** 验证本地时候成功 或者 mem sdcard 的问题 */
	public static final int jieyaFiald=10000030; 
	/** 是否重复下载的提示*/
	public static final int ISREDOWNLOAD = 10000020; 
	/** 初始化资源到sdcard */
	public static final int INITRESTOSDCARD = 10000026; 
	/** 初始化资源到sdcard的进度 */
	public static final int PROPORTIONSIZEFOINITRESTOSDCARD = 10000027;
	/** //解压缩失败，请文件丢失*/
	public static final int UNZIPFAIL = 10000021; 
	/** 开始检查本地是否有zip包资源，如果有直接解压，使用  */
	public static final int CHECKDATA = 10000022; 
	/** 此处是请求扩展资源*/
	//扩展资源，测试联通性，成功调用getfilelist，与服务端进行通信
	public static final int TESTSERVERCONNECTION = 10000029; 
	/** 服务器连接错误*/
	public static final int NETWORK_FAIL= 10000023; 
	/** 下载文件的大小，百分比*/
	public static final int PROPORTIONSIZE = 10000024; 
	/** //服务器状态已经返回了，选择的服务器，可以链接了*/
	public static final int SELECTSERVER_OK= 10000028; 
	/** 下载失败*/
	public static final int DOWNLOAD_FAIL= 10000017; 
	/** 更新基础*/
	public static final int DOWN_RESALL= 10000015; 
	/** 更新扩展*/
	public static final int DOWN_RES= 10000014; 
	/** 开始下载*/
	public static final int START_TASK=10000033; 
	/** 停止下载*/
	public static final int EXTPACKAGE_CANCEL_LISTENER=10000036; 
	/** 停止下载*/
	public static final int EXTPACKAGE_CANCEL=10000034; 
	/** 暂停线程*/
	public static final int ALLTASK_STOPED=10000035; 
	/** 删除资源完毕*/
	public static final int DELETE_RES_COMPLETE=10000041; 
	/** 无网络*/
	public static final int NONET=10000057; 
	/** 有限网络模式*/
	public static final int NONET_MORE=10000058; 
	/** 有限网络模式下，删除资源，更新更新资源倒计时完毕*/
	public static final int FINISH_TASK=10000040; 
	/** 开始解压了*/
	public static final int BEGIN_EXTPACKAGE=10000039; 
	/** 主界面显示正在更新。*/
	public static final int DOWN_TEXT_UPDATE_PROCESS_TIMER=10000039;
	/** 主界面显示正在更新。*/
	public static final int DOWN_TEXT_UPDATE_PROCESS=10000038;
	/** 成功检测到WIFI网络并且进行网络跳转*/
	public static final int WIFIBROKEN=10000056; 
	/** 更新的线程状态，初始状态*/
	public static final int STATE_NONE = 10000078;
	/** 更新的线程状态，正常结束*/
	public static final int STATE_FINISH = 10000079;
	/** 更新的线程状态，工作*/
	public static final int STATE_LOADING  = 10000080;
	/** 更新的线程状态，打断*/
	public static final int STATE_STOPPED  = 10000081;
}
