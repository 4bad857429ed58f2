/*
 * Plain holder for one message log entry passed to IMsgRemoteLogInterface.work, which the
 * integrating system implements. Every field is a String, so ids and content arrive already
 * rendered as text.
 */
package com.ai.msgframe.bean;

/**
 * 交给统一日志中心的一条消息日志
 */
public class BOMsgRemoteLogBean
{
	private String msg_id;

	private String broker_url;

	private String msg_destination;

	private String msg_type;

	/**
	 * Free-text error detail, the same kind of text the DAO layer stores in its exception columns.
	 */
	private String exception_info;

	/**
	 * Content travels as text here, while the send beans keep message content as raw bytes.
	 */
	private String msg_content;

	private String msg_center;

	public String getMsg_id()
	{
		return msg_id;
	}

	public void setMsg_id(String msg_id)
	{
		this.msg_id = msg_id;
	}

	public String getBroker_url()
	{
		return broker_url;
	}

	public void setBroker_url(String broker_url)
	{
		this.broker_url = broker_url;
	}

	public String getMsg_destination()
	{
		return msg_destination;
	}

	public void setMsg_destination(String msg_destination)
	{
		this.msg_destination = msg_destination;
	}

	public String getMsg_type()
	{
		return msg_type;
	}

	public void setMsg_type(String msg_type)
	{
		this.msg_type = msg_type;
	}

	public String getException_info()
	{
		return exception_info;
	}

	public void setException_info(String exception_info)
	{
		this.exception_info = exception_info;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public void setMsg_content(String msg_content)
	{
		this.msg_content = msg_content;
	}

	public String getMsg_center()
	{
		return msg_center;
	}

	public void setMsg_center(String msg_center)
	{
		this.msg_center = msg_center;
	}
}
