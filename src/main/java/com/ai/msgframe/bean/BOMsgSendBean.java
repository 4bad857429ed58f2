/*
 * One row of MSG_PRODUCER_SEND; ProducerMsgInfoDAOImpl binds these six fields to its six COLUMNS
 * in the same order, and BOMsgLogBean reuses this shape for MSG_PRODUCER_LOG.
 */
package com.ai.msgframe.bean;

import java.sql.Timestamp;

/**
 * 待发送的事务消息（表MSG_PRODUCER_SEND的一行）
 */
public class BOMsgSendBean
{
	private long s_MsgId;

	/**
	 * Groups the messages of one transaction; lookup and state update key on it, and delete
	 * matches it together with the message id.
	 */
	private String s_TransactionId;

	private String s_Topic;

	private String s_State;

	private Timestamp s_CreateDate;

	/**
	 * Message body as raw bytes, written with setBytes and read back with getBytes.
	 */
	private byte[] s_MsgContect;

	public long getS_MsgId()
	{
		return s_MsgId;
	}

	public void setS_MsgId(long s_MsgId)
	{
		this.s_MsgId = s_MsgId;
	}

	public String getS_TransactionId()
	{
		return s_TransactionId;
	}

	public void setS_TransactionId(String s_TransactionId)
	{
		this.s_TransactionId = s_TransactionId;
	}

	public String getS_Topic()
	{
		return s_Topic;
	}

	public void setS_Topic(String s_Topic)
	{
		this.s_Topic = s_Topic;
	}

	public String getS_State()
	{
		return s_State;
	}

	public void setS_State(String s_State)
	{
		this.s_State = s_State;
	}

	public Timestamp getS_CreateDate()
	{
		return s_CreateDate;
	}

	public void setS_CreateDate(Timestamp s_CreateDate)
	{
		this.s_CreateDate = s_CreateDate;
	}

	public byte[] getS_MsgContect()
	{
		return s_MsgContect;
	}

	public void setS_MsgContect(byte[] s_MsgContect)
	{
		this.s_MsgContect = s_MsgContect;
	}
}
