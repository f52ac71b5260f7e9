package com.taldelor;

/**
 * TaldelorStatusCode
 * 
 * 
 */
public interface TaldelorStatusCode {
	/**
	 * 正常
	 */
	public static final int STATUS_OK = 0;

	/**
	 * 未知错误
	 */
	public static final int STATUS_UNKOWN_ERROR = 9999;

	/**
	 * 请求超时
	 */
	public static final int STATUS_TIMEOUT = 300;

	/**
	 * 验证失败
	 */
	public static final int STATUS_VERIFY_FAILED = 301;

	/**
	 * 登陆失败
	 */
	public static final int STATUS_LOGIN_FAILED = 302;

	/**
	 * login on another client
	 */
	public static final int STATUS_FORCE_LOGOUT = 303;

	/**
	 * 网络未连接，socket未连接
	 */
	public static final int STATUS_NETWORK_DISCONNECTED = 304;

	/**
	 * 服务器已经禁止发送聊天消息
	 */
	public static final int STATUS_FORBIDDEN_SEND_MSG = 500;

	/**
	 * 用户不存在
	 */
	public static final int STATUS_USER_NOT_EXISTS = 501;

	/**
	 * 发送消息给自己了
	 */
	public static final int STATUS_SEND_MSG_TO_SELF = 502;

	/**
	 * 请求mic时失败
	 */
	public static final int STATUS_REQUEST_MIC_FAILED = 503;
	/**
	 * 语音太长了
	 */
	public static final int STATUS_VOICE_TIME_UP = 504;
	/**
	 * 聊天室不存在
	 */
	public static final int STATUS_ROOM_NOT_EXISTS = 400;

	/**
	 * 聊天室人满
	 */
	public static final int STATUS_ROOM_FULL = 401;

	/**
	 * 聊天室未进入
	 */
	public static final int STATUS_NOT_IN_ROOM = 402;
	
	/**
	 * 录音错误
	 */
	public static final int STATUS_RECORDING_ERROR = 600;
	
	/**
	 * 参数错误
	 */
	public static final int STATUS_PARAME_ERROR = 700;
	
	/**
	 * 系统错误
	 */
	public static final int STATUS_SYSTEM_ERROR = 800;
}
