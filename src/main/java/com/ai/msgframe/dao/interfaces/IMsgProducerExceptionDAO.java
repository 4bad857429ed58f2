/*
 * Contract for saving one failed message with its raw content and error text.
 */
package com.ai.msgframe.dao.interfaces;

/**
 * 发送异常消息表
 */
public interface IMsgProducerExceptionDAO
{
	public void saveException(String msgId, byte[] content, String centerName, String topic, String excep)
			throws Exception;
}
