package com.taldelor;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;

/**
 * TaldelorUserListener
 * 
 * 
 */
public interface TaldelorUserListener {

	/**
	 * 获取用户信息回调
	 * 
	 * @param appkey
	 *            appkey
	 * @param username
	 *            A的用户名。
	 * @param user
	 *            B的信息
	 * @param status
	 *            {@link com.taldelor.TaldelorStatusCode}
	 */
	public void onGetUser(String appkey, String username, TaldelorUser user, int status);

	/**
	 * 上报回调
	 * 
	 * @param appKey
	 *            appkey
	 * @param username
	 *            A的用户名。
	 * @param user
	 *            B的信息
	 * @param status
	 *            {@link com.taldelor.TaldelorStatusCode}
	 */
	public void onReport(String appKey, String username, TaldelorUser user, int status);

	/**
	 * 修改用户回调
	 * 
	 * @param appKey
	 *            appkey
	 * @param username
	 *            A的用户名。
	 * @param user
	 *            B的信息
	 * @param status
	 *            {@link com.taldelor.TaldelorStatusCode}
	 */
	public void onModifyUser(String appKey, String username, TaldelorUser user, int status);

	/**
	 * 禁止聊天
	 * 
	 * @param appkey
	 *            appkey
	 * @param username
	 *            A的用户名。
	 * @param admin
	 *            B的信息
	 * @param isBan
	 *            禁止/开放
	 * @param topRoom
	 *            禁止所属的房间
	 * @param banTime
	 *            禁止时间
	 */
	public void onGagged(String appkey, String username, TaldelorUser admin, boolean isBan, TaldelorRoom topRoom, long banTime);
}
