/*
 * Base for routing strategies, holding the config and the cluster pool whose producers they choose
 * among; both public fields are set by the constructor.
 */
package com.ai.msgframe.producer.route.loadbalance;

import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.producer.resource.ResourceClusterPool;

/**
 * 抽象策略
 */
public abstract class AbstractStrategy {

	public MfConfig config;//配置文件

	public ResourceClusterPool resourcePool;//连接池

	/**
	 * 策略
	 * @param config
	 * @param resourcePool
	 */
	public AbstractStrategy(MfConfig config,ResourceClusterPool resourcePool){
		this.config = config;
		this.resourcePool = resourcePool;
	}
}
