/*
 * Two-phase sending: send returns a SendResult, which is later passed to commitMessage or
 * rollbackMessage to settle the half message, each reporting success as a boolean.
 */
package com.ai.msgframe.facade;

import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.SendResult;

/**
 * 半消息（两阶段）生产者接口
 */
public interface IHalfMsgForProducer
{
	public SendResult send(String topic, MsgFMessage message, String relatedId) throws MsgFrameClientException;

	public boolean commitMessage(SendResult sendResult);

	public boolean rollbackMessage(SendResult sendResult);
}
