/*
 * A server address list plus system settings, grouped for callers that build connections per
 * module.
 */
package com.ai.msgframe.bean.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端配置：服务器地址和系统配置（按模块建连接的旧资源池使用）
 */
public class MsgFClientConfig
{
	/**
	 * Starts empty, so callers can add addresses without calling the setter.
	 */
	private List<String> serverUrlList = new ArrayList<String>();

	private MsgFSystemConfig systemConfig;

	public List<String> getServerUrlList()
	{
		return serverUrlList;
	}

	public void setServerUrlList(List<String> serverUrlList)
	{
		this.serverUrlList = serverUrlList;
	}

	public MsgFSystemConfig getSystemConfig()
	{
		return systemConfig;
	}

	public void setSystemConfig(MsgFSystemConfig systemConfig)
	{
		this.systemConfig = systemConfig;
	}
}
