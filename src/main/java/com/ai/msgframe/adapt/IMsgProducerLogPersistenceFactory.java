/*
 * Creates the store that send logs are written to, given the whole producer configuration.
 */
package com.ai.msgframe.adapt;

import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.persistence.IMsgProducerLogPersistenceInterface;

/**
 * 发送日志存储工厂
 */
public interface IMsgProducerLogPersistenceFactory
{
	public IMsgProducerLogPersistenceInterface createProducerLogPersist(MfConfig mfConfig)
			throws MsgFrameClientException;
}
