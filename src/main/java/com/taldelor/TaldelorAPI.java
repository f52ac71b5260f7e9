package com.taldelor;

import android.graphics.Bitmap;

import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.media.WhineMode;
import com.taldelor.net.TaldelorRequestFuture;

import java.io.IOException;
import java.io.InputStream;

/**
 * TaldelorAPI
 * 
 * 
 */
public interface TaldelorAPI {

	/**
	 * Key for getUserState that reads the rooms the user has entered.
	 */
	static final String STATE_ENTERED_ROOMS = "taldelor_entered_rooms";
	/**
	 * Key for getUserState that reads the user's own id.
	 */
	static final String STATE_USER_ID = "taldelor_self_userid";

	/**
	 * 登录
	 */
	public void login();

	/**
	 * 注销
	 */
	public void logout();

	/**
	 * 加入聊天室
	 * 
	 * @param taldelorRoom
	 *            聊天室
	 */
	public void enterRoom(TaldelorRoom taldelorRoom);

	/**
	 * 离开聊天室
	 * 
	 * @param taldelorRoom
	 *            聊天室
	 */
	public void leaveRoom(TaldelorRoom taldelorRoom);

	/**
	 * 获得历史消息
	 * 
	 * @param target
	 *            用户或者是聊天室
	 * @param lastMsgid
	 *            上一次获取的最大消息id
	 * @param count
	 *            最多获取消息数
	 * @param memoryOnly
	 *            如果本地已经有，就直接返回，否则从服务器获取
	 */
	public TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, long lastMsgid, int count, boolean memoryOnly);

	/**
	 * 发送消息
	 * 
	 * @param msg
	 *            消息
	 */
	public void sendMessageToTarget(TaldelorMessage msg);

	/**
	 * 获取用户资料
	 * 
	 * @param user
	 *            用户
	 */
	public TaldelorRequestFuture getUserInfo(TaldelorUser user);

	/**
	 * 修改用户头像和签名
	 * 
	 * @param user
	 *            用户
	 */
	public TaldelorRequestFuture modifyUserInfo(TaldelorUser user, Bitmap icon);

	/**
	 * 获取用户某个状态
	 * 
	 * @param state
	 */
	public Object getUserState(String state);

	/**
	 * 获取appkey
	 */
	public String getAppKey();

	/**
	 * 获取用户名
	 */
	public String getUsername();

	/**
	 * 上报用户
	 * 
	 * @param user
	 *            用户
	 * @param tag
	 *            上报标签
	 * @param message
	 *            聊天消息
	 */
	public TaldelorRequestFuture report(TaldelorUser user, int tag, String content, TaldelorMessage message);

	/**
	 * 增加一个用户监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void addUserListener(TaldelorUserListener listener);

	/**
	 * 移除用户监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void removeUserListener(TaldelorUserListener listener);

	/**
	 * 移除所有用户监听
	 */
	public void removeAllUserListener();

	/**
	 * 请求聊天室列表
	 * 
	 * @param from
	 *            起始id
	 */
	public TaldelorRequestFuture getRoomList(int from);

	/**
	 * 获取房间用户
	 * 
	 * @param room
	 *            房间
	 * @param from
	 *            起始id
	 */
	public void getRoomUserList(TaldelorRoom room, int from);

	/**
	 * 增加一个房间监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void addRoomListener(TaldelorRoomListener listener);

	/**
	 * 移除房间监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void removeRoomListener(TaldelorRoomListener listener);

	/**
	 * 移除所有房间监听
	 */
	public void removeAllRoomListener();

	/**
	 * 增加一个消息监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void addChatListener(TaldelorChatListener listener);

	/**
	 * 移除消息监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void removeChatListener(TaldelorChatListener listener);

	/**
	 * 移除所有消息监听
	 */
	public void removeAllChatListener();

	/**
	 * 增加一个登陆监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void addLoginListener(TaldelorLoginListener listener);

	/**
	 * 移除登陆监听
	 * 
	 * @param listener
	 *            监听
	 */
	public void removeLoginListener(TaldelorLoginListener listener);

	/**
	 * 移除所有登陆监听
	 */
	public void removeAllLoginListener();

	/**
	 * 是否已经登陆了
	 */
	public boolean isOnline();

	/**
	 * 设置静音
	 * 
	 * @param mute
	 *            静音
	 */
	public void setMute(boolean mute);

	/**
	 * 对某一目标说
	 * 
	 * @param target
	 *            用户或者是聊天室
	 * @param mode
	 *            实时或者说放模式
	 */
	public boolean startTalkTo(TaldelorTargetable target, WhineMode mode, boolean sendImmediately, long talkTime);

	/**
	 * 下载serv上的资源文件
	 * 
	 * @param serv
	 *            serv的url地址
	 * @param local
	 *            文件本地路径
	 */
	public TaldelorRequestFuture downloadRes(String serv, String local,final TaldelorProgressListener listener) throws IOException;

	/**
	 * 播放网络流，请先阅读api文档说明
	 * @param is
	 * @param listener
	 */
	public void startPlayStream(InputStream is,TaldelorStreamPlayListener listener);
	
	/**
	 * 停止正在播放的网络流，请先阅读api文档说明
	 */
	public void stopPlayStream();
	
	/**
	 * 停止说
	 */
	public void stopTalk();
}
