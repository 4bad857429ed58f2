/*
 * Inserts one failed message into MSG_PRODUCER_EXCEPTION with its content bytes, center name,
 * topic and exception text.
 */
package com.ai.msgframe.dao.impl;

import com.ai.msgframe.dao.interfaces.IMsgProducerExceptionDAO;
import com.ai.msgframe.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class MsgProducerExceptionDAOImpl implements IMsgProducerExceptionDAO
{
	public void saveException(String msgId, byte[] content, String centerName, String topic, String excep)
			throws Exception
	{
		// Connection and statement are closed by try-with-resources; any SQL error reaches the
		// caller unwrapped.
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSG_PRODUCER_EXCEPTION (MSG_ID, MSG_CONTENT, CENTER_NAME, TOPIC, EXCEPTION_INFO) VALUES (?, ?, ?, ?, ?)"))
		{
			ps.setString(1, msgId);
			ps.setBytes(2, content);
			ps.setString(3, centerName);
			ps.setString(4, topic);
			ps.setString(5, excep);
			ps.executeUpdate();
		}
	}
}
