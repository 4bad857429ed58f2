/*
 * Builds producers for a configured cluster: a plain one for ordinary sends, or a two-phase one
 * for half messages.
 */
package com.ai.msgframe.adapt;

import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IHalfMsgForProducer;
import com.ai.msgframe.facade.IMsgForProducer;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;

/**
 * 生产者工厂
 */
public interface IMsgProducerFactory
{
	public IMsgForProducer createProducer(Cluster cluster) throws MsgFrameClientException;

	/**
	 * The listener is the RocketMQ callback the broker uses to check the outcome of a half message
	 * that was never settled.
	 */
	public IHalfMsgForProducer createTransactionProducer(Cluster cluster, TransactionCheckListener tcl)
			throws MsgFrameClientException;
}
