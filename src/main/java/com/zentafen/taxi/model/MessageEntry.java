/*
 * A mutable Serializable bean for one chat message. ChatActivity creates these both for outgoing
 * messages and for broadcasts from the driver. Upload and download callbacks then change the state
 * fields on the same instance the list adapter holds, and the list is redrawn. compareTo uses time
 * alone, so sorting puts messages in time order.
 */
package com.zentafen.taxi.model;

import java.io.Serializable;

/**
 * 一条聊天消息。name 为 "me"（乘客）或 "you"（司机）；time 为毫秒；type 1 文字、3 语音；
 * content 为文字，或我的语音文件路径，或司机语音的 media id（下载后为保存的文件名）；
 * downloadState/uploadState：1 失败，2 完成，3 进行中；voiceLength 单位秒；
 * msgId 为会话 id，orderId 为订单 id。按时间排序。
 */
public class MessageEntry implements Serializable, Comparable<MessageEntry> {

	private static final long serialVersionUID = 4360178917368702213L;

	private String name;
	private long time;
	private String content;
	private int type;
	private int downloadState;
	private int uploadState;
	private int voiceLength;
	/**
	 * ChatActivity fills this only for the driver's messages, using the head address from the
	 * broadcast.
	 */
	private String imageUrl;
	private String msgId;
	private String orderId;
	/**
	 * Set to true for messages the user sends. Driver messages keep the default false.
	 */
	private boolean read;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	@Override
	public int compareTo(MessageEntry another) {
		// Compares the values directly instead of returning (int)(time - another.time), which
		// could overflow. Two messages with the same ms compare as 0 even if their content
		// differs.
		return time < another.time ? -1 : (time == another.time ? 0 : 1);
	}

	@Override
	public String toString() {
		// msgId, orderId, imageUrl and read are left out of the log text.
		return "MessageEntry[name=" + name + ", time=" + time + ", type=" + type
				+ ", content=" + content + ", downloadState=" + downloadState
				+ ", uploadState=" + uploadState + ", voiceLength=" + voiceLength + "]";
	}
}
