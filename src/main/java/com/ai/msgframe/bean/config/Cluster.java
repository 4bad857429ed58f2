/*
 * One named broker cluster read from a cluster element: urlList holds the trimmed text of each url
 * child in document order, and parentCfg points back to the owning MfConfig.
 */
package com.ai.msgframe.bean.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个集群：activemq 时每个地址一个连接工厂，rocketmq 时第一个地址是name server
 */
public class Cluster
{
	private String name;

	/** activemq 或 rocketmq */
	private String type;

	private List<String> urlList = new ArrayList<String>();

	/**
	 * Back reference set by the parser, so a single cluster can reach the shared settings.
	 */
	private MfConfig parentCfg;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public List<String> getUrlList()
	{
		return urlList;
	}

	public void setUrlList(List<String> urlList)
	{
		this.urlList = urlList;
	}

	public MfConfig getParentCfg()
	{
		return parentCfg;
	}

	public void setParentCfg(MfConfig parentCfg)
	{
		this.parentCfg = parentCfg;
	}
}
