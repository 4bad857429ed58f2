/*
 * Data access for MSG_PRODUCER_SEND: it inserts messages, reads a transaction's messages back,
 * updates their state together and deletes them in one batch. The insert helper and COLUMNS also
 * serve ProducerMsgLogDAOImpl, which copies the same six fields into MSG_PRODUCER_LOG.
 */
package com.ai.msgframe.dao.impl;

import com.ai.msgframe.bean.BOMsgSendBean;
import com.ai.msgframe.dao.interfaces.IProducerMsgInfoDAO;
import com.ai.msgframe.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ProducerMsgInfoDAOImpl implements IProducerMsgInfoDAO
{
	/**
	 * Column order fixes the parameter indexes in insert and the getter indexes in getMsgInfo, so
	 * all three must change together.
	 */
	static final String COLUMNS = "S_MSGID, S_TRANSACTIONID, S_TOPIC, S_STATE, S_CREATEDATE, S_MSGCONTECT";

	public void saveMsg(BOMsgSendBean bean) throws Exception
	{
		// A single message goes through the batch path as a one-element array.
		insert("MSG_PRODUCER_SEND", new BOMsgSendBean[] { bean });
	}

	/**
	 * 按消息的六个字段批量插入到表table
	 */
	static void insert(String table, BOMsgSendBean[] beans) throws Exception
	{
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + COLUMNS
						+ ") VALUES (?, ?, ?, ?, ?, ?)"))
		{
			for (BOMsgSendBean bean : beans)
			{
				ps.setLong(1, bean.getS_MsgId());
				ps.setString(2, bean.getS_TransactionId());
				ps.setString(3, bean.getS_Topic());
				ps.setString(4, bean.getS_State());
				ps.setTimestamp(5, bean.getS_CreateDate());
				ps.setBytes(6, bean.getS_MsgContect());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	public BOMsgSendBean[] getMsgInfo(String transactionId) throws Exception
	{
		List<BOMsgSendBean> list = new ArrayList<BOMsgSendBean>();
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT " + COLUMNS
						+ " FROM MSG_PRODUCER_SEND WHERE S_TRANSACTIONID = ? ORDER BY S_CREATEDATE, S_MSGID"))
		{
			ps.setString(1, transactionId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				BOMsgSendBean bean = new BOMsgSendBean();
				bean.setS_MsgId(rs.getLong(1));
				bean.setS_TransactionId(rs.getString(2));
				bean.setS_Topic(rs.getString(3));
				bean.setS_State(rs.getString(4));
				bean.setS_CreateDate(rs.getTimestamp(5));
				bean.setS_MsgContect(rs.getBytes(6));
				list.add(bean);
			}
		}
		// An unknown transaction id yields an empty array, not null.
		return list.toArray(new BOMsgSendBean[list.size()]);
	}

	public void updateMsgInfo(String transactionId, String state) throws Exception
	{
		// Sets the state of every row in the transaction at once; an unknown id updates no rows
		// and raises no error.
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("UPDATE MSG_PRODUCER_SEND SET S_STATE = ? WHERE S_TRANSACTIONID = ?"))
		{
			ps.setString(1, state);
			ps.setString(2, transactionId);
			ps.executeUpdate();
		}
	}

	public void deleteSendMsg(BOMsgSendBean[] beans) throws Exception
	{
		try (Connection conn = DBUtil.getConnection();
				PreparedStatement ps = conn.prepareStatement("DELETE FROM MSG_PRODUCER_SEND WHERE S_MSGID = ? AND S_TRANSACTIONID = ?"))
		{
			for (BOMsgSendBean bean : beans)
			{
				ps.setLong(1, bean.getS_MsgId());
				ps.setString(2, bean.getS_TransactionId());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}
}
