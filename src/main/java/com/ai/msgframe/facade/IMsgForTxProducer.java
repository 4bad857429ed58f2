/*
 * The transactional subset of IMsgForProducer: send within a transaction, then commit or roll back
 * by topic.
 */
package com.ai.msgframe.facade;

import com.ai.msgframe.message.MsgFMessage;

/**
 * 事务生产者接口
 */
public interface IMsgForTxProducer
{
	public void sendTran(String topic, MsgFMessage message) throws Exception;

	public boolean commit(String topic);

	public boolean rollback(String topic);
}
