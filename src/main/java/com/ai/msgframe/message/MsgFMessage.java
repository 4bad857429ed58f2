/*
 * Serializable base for all message kinds, holding only the string message id that every subtype
 * shares.
 */
package com.ai.msgframe.message;

import java.io.Serializable;

/**
 * 消息基类，各类消息都带有消息编号
 */
public abstract class MsgFMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String msgId;

	public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}
}
