/*
 * Message whose payload is a single text string, with no other fields.
 */
package com.ai.msgframe.message;

/**
 * 文本消息
 */
public class MsgFTextMessage extends MsgFMessage
{
	private static final long serialVersionUID = 1L;

	private String text;

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
