/*
 * Contract for recording one transactional message that could not be sent.
 */
package com.ai.msgframe.dao.interfaces;

import com.ai.msgframe.bean.BOMsgErrorBean;

/**
 * 发送失败的事务消息表
 */
public interface IProducerMsgErrorDAO
{
	public void saveErrorMsg(BOMsgErrorBean bean) throws Exception;
}
