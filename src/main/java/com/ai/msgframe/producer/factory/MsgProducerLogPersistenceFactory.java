/*
 * Chooses file or database storage for producer logs from the config's log type; any value other
 * than exactly "file" or "db", null included, raises a client exception.
 */
package com.ai.msgframe.producer.factory;

import com.ai.msgframe.adapt.IMsgProducerLogPersistenceFactory;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.persistence.IMsgProducerLogPersistenceInterface;
import com.ai.msgframe.persistence.impl.MsgProducerLogDbPersistenceImpl;
import com.ai.msgframe.persistence.impl.MsgProducerLogFilePersistenceImpl;

public class MsgProducerLogPersistenceFactory implements IMsgProducerLogPersistenceFactory{
	@Override
	public IMsgProducerLogPersistenceInterface createProducerLogPersist(MfConfig mfConfig)
			throws MsgFrameClientException {
		// Example: a log type of "File" matches neither branch and ends in the exception.
		if("file" .equals(mfConfig.getLogType())){
			return new MsgProducerLogFilePersistenceImpl(mfConfig);
		}else if("db" .equals(mfConfig.getLogType())){
			return new MsgProducerLogDbPersistenceImpl(mfConfig);
		}else{
			throw new MsgFrameClientException("初始化客户端日志存储失败");
		}
	}
}
