/*
 * One destination with its own timeout, type and producer count; toString prints all four fields
 * on one line.
 */
package com.ai.msgframe.bean.config;

/**
 * 一个发送目的地
 */
public class MsgFDestination
{
	private String name;

	private int timeout;

	/** clustering（队列） 或 broadcasting（主题） */
	private String type;

	private int number;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	/**
	 * Output looks like MsgFDestination[name=q1,type=clustering,number=2,timeout=3000].
	 */
	public String toString()
	{
		return "MsgFDestination[name=" + name + ",type=" + type + ",number=" + number + ",timeout=" + timeout + "]";
	}
}
