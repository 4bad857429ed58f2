/*
 * A named destination with a timeout and the names of the clusters it routes to; Topic extends it
 * without adding fields.
 */
package com.ai.msgframe.bean.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 队列（集群消费）及其路由到的集群
 */
public class Queue
{
	private String name;

	private int timeout;

	/**
	 * Names as the parser splits them from the clusters attribute; ConfigTool returns this list
	 * itself.
	 */
	private List<String> clusterList = new ArrayList<String>();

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

	public List<String> getClusterList()
	{
		return clusterList;
	}

	public void setClusterList(List<String> clusterList)
	{
		this.clusterList = clusterList;
	}
}
