package com.ai.msgframe.producer.services.interfaces;

import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;

/**
 * 提供者消息的发送接口
 * 
 */
public interface IProducerMsgSendInterface {

	/**
	 * 消息发送
	 * 
	 * @param topic
	 * @param message
	 * @throws MsgFrameClientException
	 */
	public void send(String topic, MsgFMessage message)
			throws MsgFrameClientException;

	/**
	 * 提交
	 * @throws MsgFrameClientException 
	 */
	public boolean commit() throws MsgFrameClientException;

	/**
	 * 回滚
	 * @throws MsgFrameClientException 
	 */
	public boolean rollback() throws MsgFrameClientException;

}
