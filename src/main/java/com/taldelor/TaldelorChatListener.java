package com.taldelor;

import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorVoiceMessage;
import com.taldelor.media.WhineMode;

import java.util.List;

/**
 * TaldelorChatListener
 * 
 * 
 */
public interface TaldelorChatListener {

	/**
	 * 发送消息返回
	 * 
	 * @param appkey
	 *            应用key
	 * @param username
	 *            用户名
	 * @param msg
	 *            消息
	 * @param status
	 *            状态码
	 * 
	 *            {@link com.taldelor.TaldelorStatusCode}
	 */
	public void onSendMessage(String appkey, String username, TaldelorMessage msg, int status);

	/**
	 * 获得历史消息返回
	 * 
	 * @param appkey
	 *            应用key
	 * @param username
	 *            用户名
	 * @param target
	 *            发送用户或者是聊天室
	 * @param fromMsgid
	 *            开始消息id
	 * @param msgs
	 *            消息列表
	 * @param hasNext
	 *            是否有更多
	 * @param status
	 *            状态码
	 * 
	 *            {@link com.taldelor.TaldelorStatusCode}
	 */
	public void onGetHistoryMessages(String appkey, String username, TaldelorTargetable target, long fromMsgid, List<TaldelorMessage> msgs, boolean hasNext, int status);

	/**
	 * 接收消息返回
	 * 
	 * @param appkey
	 *            应用key
	 * @param username
	 *            用户名
	 * @param msg
	 *            消息
	 */
	public void onReceiveMessage(String appkey, String username, TaldelorMessage msg);

	/**
	 * 接收语音消息返回
	 * 
	 * @param appkey
	 *            应用key
	 * @param username
	 *            用户名
	 * @param sender
	 *            发送目标
	 * @param receiver
	 *            接收目标
	 */
	public void onReceiveVoiceMessage(String appkey, String username, TaldelorTargetable sender, TaldelorTargetable receiver);

	/**
	 * 开始说话返回
	 * 
	 * @param appkey
	 *            应用key
	 * @param username
	 *            用户名
	 * @param target
	 *            发送目标
	 * @param mode
	 *            模式
	 * @param isSucceed
	 *            是否说话成功
	 */
	public void onStartTalkTo(String appkey, String username, TaldelorTargetable target, WhineMode mode, boolean isSucceed);

	/**
	 * 停止说话返回
	 * 
	 * @param appkey
	 *            应用key
	 * @param username
	 *            用户名
	 * @param target
	 *            目标
	 * @param mode
	 *            模式
	 * @param isReceiverValid
	 *            接受方是否有效
	 * @param audioMsg
	 *            收到的语音消息
	 * @param duration
	 *            说话时间
	 * @param status
	 *            {@link com.taldelor.TaldelorStatusCode}
	 */
	public void onStopTalkTo(String appkey, String username, TaldelorTargetable target, WhineMode mode, boolean isReceiverValid, TaldelorVoiceMessage audioMsg,
			long duration, int status);

	/**
	 * 语音消息结束
	 * @param appkey
	 * @param username
	 * @param sender
	 * @param receiver
	 */
	public void onVoiceMessageEnd(String appkey, String username, TaldelorTargetable sender, TaldelorTargetable receiver);
}
