/*
 * Producer contract covering single sends, ordered lists of messages, and transactional sends that
 * are settled per topic by commit or rollback.
 */
package com.ai.msgframe.facade;

import com.ai.msgframe.message.MsgFMessage;

import java.util.List;

/**
 * 生产者接口
 */
public interface IMsgForProducer
{
	public void send(String topic, MsgFMessage message) throws Exception;

	public void sendOrderMsg(String topic, List<MsgFMessage> message) throws Exception;

	public void sendTran(String topic, MsgFMessage message) throws Exception;

	public boolean commit(String topic);

	public boolean rollback(String topic);
}
