/*
 * Contract for batch-saving sent transactional messages to the log table.
 */
package com.ai.msgframe.dao.interfaces;

import com.ai.msgframe.bean.BOMsgLogBean;

/**
 * 已发送事务消息日志表
 */
public interface IProducerMsgLogDAO
{
	public void saveLogMsg(BOMsgLogBean[] beans) throws Exception;
}
