/*
 * Abstract base for a message holding an ID, a creation time, a receiving target and a sending
 * user. The constructor sets these four, and setters can change them later. A separate recordID is
 * set only through its setter.
 */
package com.taldelor.bean;

public abstract class TaldelorMessage {

	/**
	 * 消息ID
	 */
	private String messageID;
	/**
	 * 创建时间
	 */
	private long createTime;
	/**
	 * 消息所属接收目标
	 */
	private TaldelorTargetable target;
	/**
	 * 消息发送者
	 */
	private TaldelorUser sender;
	
	/**
	 * The constructor does not set this, so it reads 0 until setRecordID is called.
	 */
	private long recordID;

	public TaldelorMessage(String messageID, long createTime,
			TaldelorTargetable target, TaldelorUser sender) {
		super();
		this.messageID = messageID;
		this.createTime = createTime;
		this.target = target;
		this.sender = sender;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public TaldelorTargetable getTarget() {
		return target;
	}

	public void setTarget(TaldelorTargetable target) {
		this.target = target;
	}

	public TaldelorUser getSender() {
		return sender;
	}

	public void setSender(TaldelorUser sender) {
		this.sender = sender;
	}

	/**
	 * Builds a debug string from the four constructor fields only; recordID is left out.
	 */
	@Override
	public String toString() {
		return "TaldelorMessage [messageID=" + messageID + ", createTime="
				+ createTime + ", target=" + target + ", sender=" + sender
				+ "]";
	}

	public long getRecordID() {
		return recordID;
	}

	public void setRecordID(long recordID) {
		this.recordID = recordID;
	}
}
