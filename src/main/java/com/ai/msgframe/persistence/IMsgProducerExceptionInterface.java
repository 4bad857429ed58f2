/*
 * Contract for storing a message whose send failed, reporting storage failure as a JMSException.
 */
package com.ai.msgframe.persistence;

import com.ai.msgframe.message.MsgFMessage;

import javax.jms.JMSException;

/**
 * 发送失败消息的存储
 */
public interface IMsgProducerExceptionInterface
{
	public void saveException(String msgId, MsgFMessage message, String topic, String excep) throws JMSException;
}
