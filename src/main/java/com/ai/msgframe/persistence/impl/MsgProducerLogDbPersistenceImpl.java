/*
 * Database send-log store: each call inserts one row of message id, topic and the center name
 * captured at construction, and wraps any failure in MsgFrameClientException.
 */
package com.ai.msgframe.persistence.impl;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.persistence.IMsgProducerLogPersistenceInterface;
import com.ai.msgframe.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 发送日志存入表MSG_PRODUCER_SEND_LOG
 */
public class MsgProducerLogDbPersistenceImpl implements IMsgProducerLogPersistenceInterface
{
	private final String centerName;

	public MsgProducerLogDbPersistenceImpl(MfConfig mfConfig)
	{
		// Read once, so later changes to the configuration do not reach this store.
		centerName = mfConfig.getCenterName();
	}

	public void saveSendLog(BOMsgSendLogBean bean) throws MsgFrameClientException
	{
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSG_PRODUCER_SEND_LOG (MSG_ID, TOPIC, CENTER_NAME) VALUES (?, ?, ?)"))
		{
			ps.setString(1, bean.getMsgId());
			ps.setString(2, bean.getTopic());
			// The center name comes from this store, not from the bean's own mfConfig.
			ps.setString(3, centerName);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			throw new MsgFrameClientException("保存发送日志失败", e);
		}
	}
}
