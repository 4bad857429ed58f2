/*
 * Integration tests for the database-backed outbox. sendByTran stores rows in MSG_PRODUCER_SEND,
 * and commit, rollback and flushMsg2Log act on the calling thread's transaction. Also covers
 * send-log rows, error rows for failed commits, and the choice of log store by log type. The
 * helper states finds outbox rows by deserializing each stored message and matching its text. The
 * helper received drains queue order_test_0 for one second, so every test shares that consumer.
 */
package com.ai.msgframe.producer;

import static com.ai.msgframe.producer.ActiveMQJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.bean.config.MfConfigXmlParser;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFTextMessage;
import com.ai.msgframe.persistence.impl.MsgProducerLogDbPersistenceImpl;
import com.ai.msgframe.persistence.impl.MsgProducerLogFilePersistenceImpl;
import com.ai.msgframe.producer.client.MfProducerClient;
import com.ai.msgframe.producer.factory.MsgProducerLogPersistenceFactory;
import com.ai.msgframe.producer.services.impl.ProducerMsgSendImpl;
import com.ai.msgframe.util.DBUtil;
import com.ai.msgframe.util.MsgUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class OutboxJobsTest
{
	private static MessageConsumer queue;

	@BeforeClass
	public static void brokers() throws Exception
	{
		TestBrokers.start();
		// A single consumer serves the whole class; each test drains it before sending.
		queue = TestBrokers.consumer(61701, false, "order_test_0");
	}

	/** The states of the outbox rows that hold a text message with this text. */
	static List<String> states(String text) throws Exception
	{
		List<String> states = new ArrayList<String>();
		try (Connection conn = DBUtil.getConnection())
		{
			// Every row is read and its S_MSGCONTECT deserialized, because the text exists only
			// inside the serialized message. Rows that are not text messages are skipped.
			ResultSet rs = conn.createStatement().executeQuery("SELECT S_STATE, S_MSGCONTECT FROM MSG_PRODUCER_SEND");
			while (rs.next())
			{
				Object msg = MsgUtil.deserialize(rs.getBytes(2));
				if (msg instanceof MsgFTextMessage && text.equals(((MsgFTextMessage) msg).getText()))
				{
					states.add(rs.getString(1));
				}
			}
		}
		return states;
	}

	static List<String> received() throws Exception
	{
		List<String> texts = new ArrayList<String>();
		for (Message m : TestBrokers.receiveAll(queue, 1000))
		{
			texts.add(((TextMessage) m).getText());
		}
		return texts;
	}

	@Test
	public void sendByTranKeepsMessagesUntilCommitSendsThem() throws Exception
	{
		TestBrokers.receiveAll(queue, 200);
		TestBrokers.route("amq1");
		MfProducerClient client = new MfProducerClient();
		String a = "outbox-a-" + UUID.randomUUID(), b = "outbox-b-" + UUID.randomUUID();
		client.sendByTran("order_test", text(a));
		client.sendByTran("order_test", text(b));
		// State 1 means stored but not sent, and nothing may reach the queue before commit.
		assertEquals(Arrays.asList("1"), states(a));
		assertNull(queue.receive(500));

		assertTrue(client.commit());
		// After commit both messages arrive in send order, and both rows move to state 2.
		assertEquals(Arrays.asList(a, b), received());
		assertEquals(Arrays.asList("2"), states(a));
		assertEquals(Arrays.asList("2"), states(b));

		// The next transaction of the thread holds only what was stored after the commit.
		String d = "outbox-d-" + UUID.randomUUID();
		client.sendByTran("order_test", text(d));
		assertTrue(client.commit());
		assertEquals(Arrays.asList(d), received());
	}

	@Test
	public void rollbackSendsNothingAndMarksRowsRolledBack() throws Exception
	{
		TestBrokers.receiveAll(queue, 200);
		TestBrokers.route("amq1");
		MfProducerClient client = new MfProducerClient();
		String c = "outbox-c-" + UUID.randomUUID();
		client.sendByTran("order_test", text(c));
		assertTrue(client.rollback());
		// Rollback marks the row with state 3 and sends nothing.
		assertEquals(Arrays.asList("3"), states(c));
		assertTrue(received().isEmpty());
	}

	@Test
	public void commitWhoseSendsFailThreeTimesStoresErrorsAndReturnsFalse() throws Exception
	{
		// Under route none and with a fresh random topic, every send of the commit fails. The test
		// expects commit to return false and one MSG_PRODUCER_ERROR row per message carrying code
		// R20009.
		TestBrokers.route("none");
		MfProducerClient client = new MfProducerClient();
		String topic = "unroutable_" + UUID.randomUUID();
		client.sendByTran(topic, text("x"));
		client.sendByTran(topic, text("y"));
		assertFalse(client.commit());
		List<Object> errors = TestBrokers.column("SELECT S_EXCEPTIONINFO FROM MSG_PRODUCER_ERROR WHERE S_TOPIC = ?", topic);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).toString().contains("R20009"));
	}

	@Test
	public void commitReportsFalseWhenTheOutboxCannotBeRead() throws Exception
	{
		MfProducerClient client = new MfProducerClient();
		try (Connection exclusive = DBUtil.getConnection())
		{
			// Puts the database in exclusive mode for this connection, so the outbox read inside
			// commit cannot go through and commit must return false. The finally block resets the
			// mode before the connection closes.
			exclusive.createStatement().execute("SET EXCLUSIVE 1");
			try
			{
				assertFalse(client.commit());
			}
			finally
			{
				exclusive.createStatement().execute("SET EXCLUSIVE 0");
			}
		}
	}

	@Test
	public void flushMsg2LogMovesTheTransactionToTheLogTable() throws Exception
	{
		TestBrokers.receiveAll(queue, 200);
		TestBrokers.route("amq1");
		ProducerMsgSendImpl outbox = new ProducerMsgSendImpl();
		// Reads this thread's transaction id before sending so the log rows can be queried by it
		// afterwards.
		String transaction = outbox.threadLocal.get();
		outbox.send("order_test", text("p"));
		// Threads started now join this thread's transaction. Sending at once, they still get
		// distinct message ids.
		List<Callable<Object>> sends = new ArrayList<Callable<Object>>();
		for (int i = 0; i < 10; i++)
		{
			sends.add(() -> {
				outbox.send("order_test", text("q"));
				return null;
			});
		}
		ExecutorService threads = Executors.newFixedThreadPool(10);
		// invokeAll returns only after all ten sends are done.
		threads.invokeAll(sends);
		threads.shutdown();
		assertTrue(outbox.commit());
		// One p message plus ten q messages gives 11.
		assertEquals(11, received().size());
		// flushMsg2Log must move all 11 rows into MSG_PRODUCER_LOG in state 2 and leave none in
		// MSG_PRODUCER_SEND for this transaction.
		outbox.flushMsg2Log();
		String byTransaction = " WHERE S_TRANSACTIONID = ?";
		assertEquals(Collections.nCopies(11, (Object) "2"), TestBrokers.column("SELECT S_STATE FROM MSG_PRODUCER_LOG" + byTransaction, transaction));
		assertEquals(11, new HashSet<Object>(TestBrokers.column("SELECT S_MSGID FROM MSG_PRODUCER_LOG" + byTransaction, transaction)).size());
		assertTrue(TestBrokers.column("SELECT S_STATE FROM MSG_PRODUCER_SEND" + byTransaction, transaction).isEmpty());
	}

	@Test
	public void sendByTranAndSendOrderMsgStoreASendLogPerMessage() throws Exception
	{
		TestBrokers.route("amq1");
		MfProducerClient client = new MfProducerClient();
		MsgFTextMessage tran = text("logged-tran");
		tran.setMsgId("tran-" + UUID.randomUUID());
		client.sendByTran("order_test", tran);
		List<MsgFMessage> batch = Arrays.asList((MsgFMessage) text("o1"), text("o2"));
		client.sendOrderMsg("order_test", batch);
		for (String id : new String[] { tran.getMsgId(), batch.get(0).getMsgId(), batch.get(1).getMsgId() })
		{
			List<Object> topics = new ArrayList<Object>();
			// The send log is written by an asynchronous task. Each id is polled up to 50 times at
			// 100 ms until exactly one row with topic order_test appears.
			for (int i = 0; i < 50 && topics.isEmpty(); i++)
			{
				Thread.sleep(100);
				topics = TestBrokers.column("SELECT TOPIC FROM MSG_PRODUCER_SEND_LOG WHERE MSG_ID = ?", id);
			}
			assertEquals(Arrays.asList((Object) "order_test"), topics);
		}
		// Rolls back the stored sendByTran message so it doesn't stay in this thread's open
		// transaction.
		client.rollback();
	}

	@Test
	public void logStoreChosenByLogType() throws Exception
	{
		MfConfig config = new MfConfigXmlParser().initConfigFile("producerConfig.xml");
		MsgProducerLogPersistenceFactory factory = new MsgProducerLogPersistenceFactory();
		// Log type file gives the file store, which must append msgId, a tab, the topic and a
		// newline. db gives the database store, and any other type, such as cache, throws
		// MsgFrameClientException.
		config.setLogType("file");
		MsgProducerLogFilePersistenceImpl file = (MsgProducerLogFilePersistenceImpl) factory.createProducerLogPersist(config);
		BOMsgSendLogBean bean = new BOMsgSendLogBean();
		bean.setMsgId("file-" + UUID.randomUUID());
		bean.setTopic("order_test");
		file.saveSendLog(bean);
		String lines = new String(Files.readAllBytes(new File(file.getFileName()).toPath()), "UTF-8");
		assertTrue(lines.contains(bean.getMsgId() + "\torder_test\n"));

		config.setLogType("db");
		assertTrue(factory.createProducerLogPersist(config) instanceof MsgProducerLogDbPersistenceImpl);
		config.setLogType("cache");
		try
		{
			factory.createProducerLogPersist(config);
			fail();
		}
		catch (MsgFrameClientException expected)
		{
		}
	}
}
