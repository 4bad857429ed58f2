/*
 * Integration tests for the RocketMQ producers against the rmq cluster of producerConfig.xml. They
 * cover plain sends of all four message types, ordered sends by keyword, half messages with commit
 * and rollback, storage of failed sends, and factory checks. Each test uses a fresh topic from
 * topic(). await polls the broker every 200 ms for up to 15 s, because stored messages show up
 * with a delay.
 */
package com.ai.msgframe.producer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.bean.config.MfConfigXmlParser;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IHalfMsgForProducer;
import com.ai.msgframe.message.MsgFByteMessage;
import com.ai.msgframe.message.MsgFMapMessage;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;
import com.ai.msgframe.producer.client.MfProducerClient;
import com.ai.msgframe.producer.facade.rocketmq.RocketMQMsgForProducer;
import com.ai.msgframe.producer.facade.rocketmq.RocketMQTranMsgForProducer;
import com.ai.msgframe.producer.factory.MsgProducerFactory;
import com.ai.msgframe.producer.resource.ResourceClusterPool;
import com.ai.msgframe.producer.route.loadbalance.RandomStrategy;
import com.ai.msgframe.util.MessageCovertUtil;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RocketMQJobsTest
{
	private static MfConfig config;

	@BeforeClass
	public static void brokers() throws Exception
	{
		TestBrokers.start();
		config = new MfConfigXmlParser().initConfigFile("producerConfig.xml");
	}

	/** What the topic holds once it holds at least count messages, or after 15 s. */
	static List<MessageExt> await(String topic, int count) throws Exception
	{
		List<MessageExt> list = new ArrayList<MessageExt>();
		// The loop stops when count is reached or 15 s have passed. It returns the last list read,
		// which may be shorter, so callers assert on its size.
		for (long end = System.currentTimeMillis() + 15000; list.size() < count && System.currentTimeMillis() < end;)
		{
			Thread.sleep(200);
			try
			{
				// A failed read is ignored and retried on the next round.
				list = TestBrokers.rocketMessages(topic);
			}
			catch (Exception routeNotYetKnown)
			{
			}
		}
		return list;
	}

	static String topic()
	{
		// The nanosecond suffix keeps each test's topic separate from the others.
		return "rq_" + System.nanoTime();
	}

	@Test
	public void clientSendDeliversEachTypeWithItsProperties() throws Exception
	{
		TestBrokers.route("rmq");
		MfProducerClient client = new MfProducerClient();
		String topic = topic();
		MsgFTextMessage text = ActiveMQJobsTest.text("text");
		MsgFObjectMessage object = new MsgFObjectMessage();
		object.setMsg(Long.valueOf(42));
		MsgFByteMessage bytes = new MsgFByteMessage();
		bytes.setBytearray(new byte[] { 1, 2, 3 });
		MsgFMapMessage map = new MsgFMapMessage();
		map.setMapmessage(new HashMap<String, String>(Collections.singletonMap("k", "v")));
		for (MsgFMessage m : new MsgFMessage[] { text, object, bytes, map })
		{
			client.send(topic, m);
		}

		List<MessageExt> got = await(topic, 4);
		assertEquals(4, got.size());
		for (MessageExt m : got)
		{
			assertNotNull(m.getUserProperty("msgId"));
			// Arrival order isn't assumed. Each message is rebuilt through its messageType code
			// and then checked against the original of that type.
			MsgFMessage back = MessageCovertUtil.CovertToBean(m);
			assertEquals(m.getUserProperty("msgId"), back.getMsgId());
			int type = Integer.parseInt(m.getUserProperty("messageType"));
			if (type == 1)
				assertEquals("text", ((MsgFTextMessage) back).getText());
			else if (type == 2)
				assertEquals(object.getMsg(), ((MsgFObjectMessage) back).getMsg());
			else if (type == 3)
				assertArrayEquals(bytes.getBytearray(), ((MsgFByteMessage) back).getBytearray());
			else
				assertEquals(map.getMapmessage(), ((MsgFMapMessage) back).getMapmessage());
		}
	}

	@Test
	public void orderMessagesWithOneKeywordLandOnOneQueueInOrder() throws Exception
	{
		RocketMQMsgForProducer producer = new RocketMQMsgForProducer(config.getClusterList().get("rmq"));
		String topic = topic();
		for (int i = 0; i < 5; i++)
		{
			// All five sends use keyword order-42, so the test expects a single queue id and the
			// original sequence.
			producer.sendOrderMsg(topic, "order-42", ActiveMQJobsTest.text("seq-" + i));
		}
		List<MessageExt> got = await(topic, 5);
		assertEquals(5, got.size());
		for (int i = 0; i < 5; i++)
		{
			assertEquals(got.get(0).getQueueId(), got.get(i).getQueueId());
			assertEquals("seq-" + i, new String(got.get(i).getBody()));
		}
	}

	@Test
	public void halfMessageDeliveredOnlyAfterCommitAndNeverAfterRollback() throws Exception
	{
		TransactionCheckListener listener = new TransactionCheckListener() {
			public LocalTransactionState checkLocalTransactionState(MessageExt msg)
			{
				// The check-back answers UNKNOW, so it neither commits nor rolls back any half
				// message during the test.
				return LocalTransactionState.UNKNOW;
			}
		};
		// The config holds two activemq clusters beside the rocketmq one: only its producer is routed.
		RandomStrategy strategy = new RandomStrategy(config, new ResourceClusterPool(config, new MsgProducerFactory(), listener));
		for (int i = 0; i < 10; i++)
		{
			// Ten random picks must all be the rocketmq transactional producer.
			assertTrue(strategy.routeHalfMsgProducer() instanceof RocketMQTranMsgForProducer);
		}
		IHalfMsgForProducer producer = strategy.routeHalfMsgProducer();
		String topic = topic();
		// The third argument must arrive as user property relatedId; the second send passes none.
		SendResult committed = producer.send(topic, ActiveMQJobsTest.text("commit-me"), "related-1");
		SendResult rolledBack = producer.send(topic, ActiveMQJobsTest.text("roll-me"), null);
		// Before commit nothing may be visible; this wait runs the full 15 s because count 1 is
		// never reached.
		assertTrue(await(topic, 1).isEmpty());

		producer.commitMessage(committed);
		producer.rollbackMessage(rolledBack);
		// Waits the full 15 s for a second message, which the rollback must never let through.
		List<MessageExt> got = await(topic, 2);
		assertEquals(1, got.size());
		assertEquals("commit-me", new String(got.get(0).getBody()));
		assertEquals("related-1", got.get(0).getUserProperty("relatedId"));
	}

	@Test
	public void failedSendIsStoredAndNotThrownWhileLiveClusterProducersStillSend() throws Exception
	{
		Cluster live = config.getClusterList().get("rmq");
		RocketMQMsgForProducer plain = new RocketMQMsgForProducer(live);
		RocketMQTranMsgForProducer half = new RocketMQTranMsgForProducer(live, null);
		Cluster dead = new Cluster();
		dead.setName("dead");
		dead.setType("rocketmq");
		// Nothing answers on port 1, so this cluster's sends fail.
		dead.getUrlList().add("127.0.0.1:1");
		dead.setParentCfg(config);
		new RocketMQTranMsgForProducer(dead, null);
		String topic = topic();
		// The test expects this send to return without throwing and to store one
		// MSG_PRODUCER_EXCEPTION row for the topic.
		new RocketMQMsgForProducer(dead).send(topic, ActiveMQJobsTest.text("lost"));
		assertEquals(1, TestBrokers.column("SELECT MSG_ID FROM MSG_PRODUCER_EXCEPTION WHERE TOPIC = ?", topic).size());

		// Each facade sends through the producer its own cluster started.
		plain.send(topic, ActiveMQJobsTest.text("plain"));
		half.commitMessage(half.send(topic, ActiveMQJobsTest.text("half"), null));
		assertEquals(2, await(topic, 2).size());
	}

	@Test
	public void factoryRefusesUnknownTypeAndMakesNoActiveMQHalfProducer() throws Exception
	{
		Cluster unknown = new Cluster();
		unknown.setType("kafka");
		try
		{
			new MsgProducerFactory().createProducer(unknown);
			fail();
		}
		catch (MsgFrameClientException e)
		{
			// R90000 is the code expected for an unknown cluster type.
			assertEquals("R90000", e.getCode());
		}
		// For an activemq cluster the factory returns null rather than a transactional producer.
		assertNull(new MsgProducerFactory().createTransactionProducer(config.getClusterList().get("amq1"), null));
	}
}
