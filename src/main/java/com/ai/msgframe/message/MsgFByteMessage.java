/*
 * Message whose payload is a byte array, stored by reference without copying.
 */
package com.ai.msgframe.message;

/**
 * 字节消息
 */
public class MsgFByteMessage extends MsgFMessage
{
	private static final long serialVersionUID = 1L;

	private byte[] bytearray;

	public byte[] getBytearray()
	{
		return bytearray;
	}

	public void setBytearray(byte[] bytearray)
	{
		this.bytearray = bytearray;
	}
}
