/*
 * Contract over the pending-message table; the shown implementation keys lookup and state changes
 * on the transaction id.
 */
package com.ai.msgframe.dao.interfaces;

import com.ai.msgframe.bean.BOMsgSendBean;

/**
 * 待发送事务消息表
 */
public interface IProducerMsgInfoDAO
{
	public void saveMsg(BOMsgSendBean bean) throws Exception;

	/** 该事务的全部消息 */
	public BOMsgSendBean[] getMsgInfo(String transactionId) throws Exception;

	/**
	 * The state applies to all messages of the transaction.
	 */
	public void updateMsgInfo(String transactionId, String state) throws Exception;

	public void deleteSendMsg(BOMsgSendBean[] beans) throws Exception;
}
