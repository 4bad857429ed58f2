/*
 * Queue and topic lists plus the sending settings they share, filled from the attributes of the
 * destinations element.
 */
package com.ai.msgframe.bean.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 队列和主题，以及发送相关的公共设置
 */
public class Destinations
{
	private List<Queue> queueList = new ArrayList<Queue>();

	/**
	 * Topic extends Queue, so topics carry the same fields and can be searched together with
	 * queues.
	 */
	private List<Topic> topicList = new ArrayList<Topic>();

	/** 每个目的地、每个地址的生产者数 */
	private int number;

	/** 发送超时（毫秒） */
	private int timeout;

	/** 重发间隔（毫秒） */
	private int resenddelay;

	/**
	 * Parsed with Integer.parseInt like the other three settings, so a missing or non-numeric
	 * attribute fails the whole configuration load.
	 */
	private int resendtimes;

	public List<Queue> getQueueList()
	{
		return queueList;
	}

	public void setQueueList(List<Queue> queueList)
	{
		this.queueList = queueList;
	}

	public List<Topic> getTopicList()
	{
		return topicList;
	}

	public void setTopicList(List<Topic> topicList)
	{
		this.topicList = topicList;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getResenddelay()
	{
		return resenddelay;
	}

	public void setResenddelay(int resenddelay)
	{
		this.resenddelay = resenddelay;
	}

	public int getResendtimes()
	{
		return resendtimes;
	}

	public void setResendtimes(int resendtimes)
	{
		this.resendtimes = resendtimes;
	}
}
