/*
 * Contract for writing one send-log entry; the file store and the database store both implement
 * it.
 */
package com.ai.msgframe.persistence;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.exception.MsgFrameClientException;

/**
 * 发送日志的存储
 */
public interface IMsgProducerLogPersistenceInterface
{
	public void saveSendLog(BOMsgSendLogBean bean) throws MsgFrameClientException;
}
