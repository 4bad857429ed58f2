/*
 * Message whose payload is any Serializable object, so the whole message stays serializable.
 */
package com.ai.msgframe.message;

import java.io.Serializable;

/**
 * 对象消息
 */
public class MsgFObjectMessage extends MsgFMessage
{
	private static final long serialVersionUID = 1L;

	private Serializable msg;

	public Serializable getMsg()
	{
		return msg;
	}

	public void setMsg(Serializable msg)
	{
		this.msg = msg;
	}
}
