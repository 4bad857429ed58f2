/*
 * Writes one BOMsgErrorBean as a row of MSG_PRODUCER_ERROR, using a connection taken from DBUtil
 * and closed afterwards.
 */
package com.ai.msgframe.dao.impl;

import com.ai.msgframe.bean.BOMsgErrorBean;
import com.ai.msgframe.dao.interfaces.IProducerMsgErrorDAO;
import com.ai.msgframe.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class ProducerMsgErrorDAOImpl implements IProducerMsgErrorDAO
{
	public void saveErrorMsg(BOMsgErrorBean bean) throws Exception
	{
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSG_PRODUCER_ERROR (S_MSGID, S_STATE, S_TOPIC, S_EXCEPTIONINFO) VALUES (?, ?, ?, ?)"))
		{
			// Parameters follow the column list: the id as a long, then state, topic and exception
			// text.
			ps.setLong(1, bean.getS_MsgId());
			ps.setString(2, bean.getS_State());
			ps.setString(3, bean.getS_Topic());
			ps.setString(4, bean.getS_ExceptionInfo());
			ps.executeUpdate();
		}
	}
}
