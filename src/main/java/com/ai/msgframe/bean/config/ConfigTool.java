/*
 * Resolves a destination name to the names of the clusters it routes to, searching queues before
 * topics.
 */
package com.ai.msgframe.bean.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置查询工具
 */
public class ConfigTool
{
	/**
	 * 返回队列或主题路由到的集群名称，没有时返回空列表
	 */
	public static List<String> getClusterByTopic(String name, MfConfig config)
	{
		Destinations destinations = config.getDestinations();
		// Queues are searched first, so a queue and a topic with the same name resolve to the
		// queue's clusters; the returned list is the stored one, not a copy.
		List<Queue> all = new ArrayList<Queue>(destinations.getQueueList());
		all.addAll(destinations.getTopicList());
		for (Queue queue : all)
		{
			if (queue.getName().equals(name))
			{
				return queue.getClusterList();
			}
		}
		return new ArrayList<String>();
	}
}
