package com.ai.msgframe.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 公共常量
 */
public class Constants
{
	/** 集群名称到是否可用 */
	public static final Map<String, Boolean> MQ_ACTIVE_CLUSTER = new ConcurrentHashMap<String, Boolean>();
}
