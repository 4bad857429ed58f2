/*
 * Holds one row of MSG_PRODUCER_ERROR as written by ProducerMsgErrorDAOImpl.saveErrorMsg, whose
 * four columns take these four fields in declaration order.
 */
package com.ai.msgframe.bean;

/**
 * 三次发送都失败的事务消息（表MSG_PRODUCER_ERROR的一行）
 */
public class BOMsgErrorBean
{
	/**
	 * A numeric id bound with setLong, unlike the String message ids used by the other beans.
	 */
	private long s_MsgId;

	private String s_State;

	private String s_Topic;

	private String s_ExceptionInfo;

	public long getS_MsgId()
	{
		return s_MsgId;
	}

	public void setS_MsgId(long s_MsgId)
	{
		this.s_MsgId = s_MsgId;
	}

	public String getS_State()
	{
		return s_State;
	}

	public void setS_State(String s_State)
	{
		this.s_State = s_State;
	}

	public String getS_Topic()
	{
		return s_Topic;
	}

	public void setS_Topic(String s_Topic)
	{
		this.s_Topic = s_Topic;
	}

	public String getS_ExceptionInfo()
	{
		return s_ExceptionInfo;
	}

	public void setS_ExceptionInfo(String s_ExceptionInfo)
	{
		this.s_ExceptionInfo = s_ExceptionInfo;
	}
}
