/*
 * Root of the producer configuration, built by MfConfigXmlParser from the attributes of the
 * document root. Clusters and destinations hang beneath it, and each Cluster points back here.
 */
package com.ai.msgframe.bean.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生产者配置（producerConfig.xml）
 */
public class MfConfig
{
	/**
	 * Written into the CENTER_NAME column and into the send-log file name by the log stores.
	 */
	private String centerName;

	/** 事务消息存储方式：db 或 cache */
	private String storageType;

	/**
	 * Parsed with Boolean.parseBoolean, so only a case-insensitive "true" enables it; a missing or
	 * misspelled attribute leaves it false.
	 */
	private boolean logPersistence;

	/** 发送日志存储方式：file 或 db */
	private String logType;

	/**
	 * Read the same way as logPersistence: any value other than "true" means false.
	 */
	private boolean exceptionPersistence;

	private boolean remoteLog;

	/** 接入方的统一日志中心实现类（IMsgRemoteLogInterface） */
	private String logimplclass;

	/** 集群名称到集群配置 */
	private Map<String, Cluster> clusterList = new LinkedHashMap<String, Cluster>();

	/**
	 * Set by the parser only after all clusters have been read.
	 */
	private Destinations destinations;

	public String getCenterName()
	{
		return centerName;
	}

	public void setCenterName(String centerName)
	{
		this.centerName = centerName;
	}

	public String getStorageType()
	{
		return storageType;
	}

	public void setStorageType(String storageType)
	{
		this.storageType = storageType;
	}

	public boolean isLogPersistence()
	{
		return logPersistence;
	}

	public void setLogPersistence(boolean logPersistence)
	{
		this.logPersistence = logPersistence;
	}

	public String getLogType()
	{
		return logType;
	}

	public void setLogType(String logType)
	{
		this.logType = logType;
	}

	public boolean isExceptionPersistence()
	{
		return exceptionPersistence;
	}

	public void setExceptionPersistence(boolean exceptionPersistence)
	{
		this.exceptionPersistence = exceptionPersistence;
	}

	public boolean isRemoteLog()
	{
		return remoteLog;
	}

	public void setRemoteLog(boolean remoteLog)
	{
		this.remoteLog = remoteLog;
	}

	public String getLogimplclass()
	{
		return logimplclass;
	}

	public void setLogimplclass(String logimplclass)
	{
		this.logimplclass = logimplclass;
	}

	/**
	 * Insertion-ordered, so clusters keep document order; a repeated name replaces the earlier
	 * cluster but keeps its original position.
	 */
	public Map<String, Cluster> getClusterList()
	{
		return clusterList;
	}

	public void setClusterList(Map<String, Cluster> clusterList)
	{
		this.clusterList = clusterList;
	}

	public Destinations getDestinations()
	{
		return destinations;
	}

	public void setDestinations(Destinations destinations)
	{
		this.destinations = destinations;
	}
}
