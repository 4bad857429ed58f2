/*
 * AsynContainer task: work casts its argument to a send-log bean and saves it through the store
 * that the factory builds from that bean's own config.
 */
package com.ai.msgframe.persistence.task;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.producer.factory.MsgProducerLogPersistenceFactory;

/**
 * 存储发送日志的异步任务
 */
public class MsgProducerSendLogTaskImpl implements AsynContainer.Task
{
	public void work(Object bean) throws Exception
	{
		BOMsgSendLogBean log = (BOMsgSendLogBean) bean;
		new MsgProducerLogPersistenceFactory().createProducerLogPersist(log.getMfConfig()).saveSendLog(log);
	}
}
