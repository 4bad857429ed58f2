/*
 * Integration tests for the ActiveMQ producer path against brokers started by TestBrokers. They
 * cover plain, ordered and transactional sends, cluster deactivation and return through the shared
 * MQ_ACTIVE_CLUSTER flags, storage and remote logging of refused sends, and pool construction. The
 * helper text builds messages with random msgIds, and byId indexes received JMS messages by msgId
 * through MsgUtil.transMessage. Tests share brokers, queues and flags, so most drain their
 * consumer first and call TestBrokers.route before creating a client.
 */
package com.ai.msgframe.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.msgframe.bean.BOMsgRemoteLogBean;
import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.MfConfigXmlParser;
import com.ai.msgframe.bean.config.MsgFClientConfig;
import com.ai.msgframe.bean.config.MsgFDestination;
import com.ai.msgframe.bean.config.MsgFModule;
import com.ai.msgframe.bean.config.MsgFSystemConfig;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMapMessage;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;
import com.ai.msgframe.producer.client.MfProducerClient;
import com.ai.msgframe.producer.client.MfProducerTranClient;
import com.ai.msgframe.producer.facade.activemq.ActiveMQProducerProxy;
import com.ai.msgframe.producer.facade.activemq.MsgFActiveMQChannel;
import com.ai.msgframe.producer.factory.MsgProducerFactory;
import com.ai.msgframe.producer.resource.activemq.ActiveMQResourcePool;
import com.ai.msgframe.util.Constants;
import com.ai.msgframe.util.MsgUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveMQJobsTest
{
	@BeforeClass
	public static void brokers() throws Exception
	{
		TestBrokers.start();
	}

	static MsgFTextMessage text(String text)
	{
		MsgFTextMessage message = new MsgFTextMessage();
		message.setText(text);
		// A random msgId lets a test pick out its own message among leftovers from other tests.
		message.setMsgId(UUID.randomUUID().toString());
		return message;
	}

	/** The received messages turned back into MsgFMessages, keyed by msgId. */
	static Map<String, MsgFMessage> byId(List<Message> messages) throws Exception
	{
		Map<String, MsgFMessage> map = new HashMap<String, MsgFMessage>();
		for (Message m : messages)
		{
			// Only text, object and map messages are expected here. transMessage gives null for
			// other JMS types, and getMsgId would then throw. A repeated msgId keeps the later
			// message.
			MsgFMessage msg = MsgUtil.transMessage(m);
			map.put(msg.getMsgId(), msg);
		}
		return map;
	}

	@Test
	public void sendDeliversTextObjectAndMapToQueueAndTopic() throws Exception
	{
		// Consumers are created before sending. A non-durable topic subscriber only receives
		// messages published after it subscribes, so the broadcast would otherwise be lost.
		MessageConsumer queue = TestBrokers.consumer(61701, false, "order_test_0");
		MessageConsumer topic = TestBrokers.consumer(61701, true, "order_topic_0");
		TestBrokers.route("amq1");
		MfProducerClient client = new MfProducerClient();
		MsgFTextMessage text = text("text-" + UUID.randomUUID());
		MsgFObjectMessage object = new MsgFObjectMessage();
		object.setMsg(new ArrayList<String>(Arrays.asList("a", "b")));
		MsgFMapMessage map = new MsgFMapMessage();
		map.setMapmessage(new HashMap<String, String>(Collections.singletonMap("k", "v")));
		MsgFTextMessage broadcast = text("broadcast-" + UUID.randomUUID());
		// The object and map messages are built without a msgId. The lookups below rely on send
		// assigning one to the passed message.
		client.send("order_test", text);
		client.send("order_test", object);
		client.send("order_test", map);
		client.send("order_topic", broadcast);

		// Results are keyed by msgId, so arrival order and leftover messages on the queue don't
		// matter in this test.
		Map<String, MsgFMessage> got = byId(TestBrokers.receiveAll(queue, 1000));
		assertEquals(text.getText(), ((MsgFTextMessage) got.get(text.getMsgId())).getText());
		assertEquals(object.getMsg(), ((MsgFObjectMessage) got.get(object.getMsgId())).getMsg());
		assertEquals(map.getMapmessage(), ((MsgFMapMessage) got.get(map.getMsgId())).getMapmessage());
		Map<String, MsgFMessage> broadcasted = byId(TestBrokers.receiveAll(topic, 1000));
		assertEquals(broadcast.getText(), ((MsgFTextMessage) broadcasted.get(broadcast.getMsgId())).getText());
	}

	@Test
	public void sendOrderMsgChainsCorrelationIdsThroughOneProducer() throws Exception
	{
		MessageConsumer queue = TestBrokers.consumer(61701, false, "order_test_0");
		// Drains leftovers so that exactly this batch of three is received, in order.
		TestBrokers.receiveAll(queue, 200);
		TestBrokers.route("amq1");
		List<MsgFMessage> batch = new ArrayList<MsgFMessage>();
		for (int i = 0; i < 3; i++)
		{
			batch.add(text("order-" + i));
		}
		new MfProducerClient().sendOrderMsg("order_test", batch);

		List<Message> got = TestBrokers.receiveAll(queue, 1000);
		assertEquals(3, got.size());
		String previous = null;
		for (int i = 0; i < 3; i++)
		{
			assertEquals("order-" + i, ((TextMessage) got.get(i)).getText());
			assertEquals(batch.get(i).getMsgId(), got.get(i).getStringProperty("msgId"));
			// The test expects each message's JMS correlation id to be the JMS message id of the
			// message before it, and null for the first.
			assertEquals(previous, got.get(i).getJMSCorrelationID());
			previous = got.get(i).getJMSMessageID();
		}
	}

	@Test
	public void sendTranDeliversOnCommitAndNothingOnRollback() throws Exception
	{
		MessageConsumer queue = TestBrokers.consumer(61701, false, "order_test_0");
		TestBrokers.receiveAll(queue, 200);
		TestBrokers.route("amq1");
		MfProducerTranClient client = new MfProducerTranClient();
		client.sendTran("order_test", text("tran-1"));
		client.sendTran("order_test", text("tran-2"));
		// Transactional sends must stay invisible until commit; a 500 ms wait must return nothing.
		assertNull(queue.receive(500));
		// commit reports true, and both messages then arrive in send order.
		assertTrue(client.commit("order_test"));
		List<Message> got = TestBrokers.receiveAll(queue, 1000);
		assertEquals(2, got.size());
		assertEquals("tran-2", ((TextMessage) got.get(1)).getText());

		// A rolled-back send must never arrive; the one-second wait checks this.
		client.sendTran("order_test", text("rolled-back"));
		assertTrue(client.rollback("order_test"));
		assertNull(queue.receive(1000));

		// While refuseTransactionEnd is set, the test expects rollback and commit to return false
		// rather than throw. The finally block clears the flag so later tests see normal brokers.
		TestBrokers.refuseTransactionEnd = true;
		try
		{
			client.sendTran("order_test", text("rollback-refused"));
			assertFalse(client.rollback("order_test"));
			client.sendTran("order_test", text("commit-refused"));
			assertFalse(client.commit("order_test"));
		}
		finally
		{
			TestBrokers.refuseTransactionEnd = false;
		}
		// Neither refused transaction may have delivered its message.
		assertNull(queue.receive(500));
		TestBrokers.route("none");
		// The test expects commit on a new client to return false under route none.
		assertFalse(new MfProducerTranClient().commit("order_test"));
	}

	@Test
	public void clusterInactiveWhileItsTransportIsDownAndActiveAgainOnResume() throws Exception
	{
		// The client is built while amq2 is up; amq2 is then stopped beneath it.
		TestBrokers.route("amq2");
		MfProducerClient client = new MfProducerClient();
		TestBrokers.amq2.stop();
		TestBrokers.amq2.waitUntilStopped();
		// The loop sends for at most 50 rounds of 100 ms until amq2's flag turns false, and each
		// failed send is expected. The flag must already exist, because unboxing a missing entry
		// throws NullPointerException.
		for (int i = 0; i < 50 && Constants.MQ_ACTIVE_CLUSTER.get("amq2"); i++)
		{
			Thread.sleep(100);
			try
			{
				client.send("order_test", text("unsent"));
			}
			catch (MsgFrameClientException expected)
			{
			}
		}
		assertFalse(Constants.MQ_ACTIVE_CLUSTER.get("amq2"));
		try
		{
			// Once amq2 is inactive, a send through the old client must raise
			// MsgFrameClientException.
			client.send("order_test", text("unsent"));
			fail("a send with no producer left must fail");
		}
		catch (MsgFrameClientException expected)
		{
		}

		// amq2 is skipped: every new client routes to amq1, the only other active cluster.
		MessageConsumer queue1 = TestBrokers.consumer(61701, false, "order_test_0");
		TestBrokers.receiveAll(queue1, 200);
		// amq1 is marked active explicitly so the five new clients have an active cluster to route
		// to. All five must then land on amq1's queue.
		Constants.MQ_ACTIVE_CLUSTER.put("amq1", true);
		for (int i = 0; i < 5; i++)
		{
			new MfProducerClient().send("order_test", text("rerouted"));
		}
		assertEquals(5, TestBrokers.receiveAll(queue1, 1000).size());

		// Starts a new broker on amq2's port 61702 and replaces the stopped one. The test then
		// polls up to 100 times at 100 ms for amq2's flag to return true.
		TestBrokers.amq2 = TestBrokers.startActiveMQ(61702);
		for (int i = 0; i < 100 && !Constants.MQ_ACTIVE_CLUSTER.get("amq2"); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(Constants.MQ_ACTIVE_CLUSTER.get("amq2"));
		MessageConsumer queue2 = TestBrokers.consumer(61702, false, "order_test_0");
		client.send("order_test", text("resumed"));
		// The old client, built before the outage, must send through amq2 again once its flag is
		// back.
		assertEquals("resumed", ((TextMessage) queue2.receive(3000)).getText());
	}

	@Test
	public void failedSendIsStoredAndEverySendReachesTheRemoteLog() throws Exception
	{
		TestBrokers.route("amq1");
		MfProducerClient client = new MfProducerClient();
		MsgFTextMessage ok = text("logged");
		client.send("order_test", ok);
		MsgFTextMessage refused = text("refused");
		// fail_test sends are refused. The test expects send to return without throwing and the
		// message to be stored in MSG_PRODUCER_EXCEPTION under that topic.
		client.send("fail_test", refused);

		assertEquals(Arrays.asList((Object) "fail_test"), TestBrokers.column(
				"SELECT TOPIC FROM MSG_PRODUCER_EXCEPTION WHERE MSG_ID = ?", refused.getMsgId()));
		// Remote-log beans are indexed by msg id. The success must carry destination, content,
		// center testcenter and no exception info, and the refusal must carry the broker's refusal
		// text.
		Map<String, BOMsgRemoteLogBean> logs = new HashMap<String, BOMsgRemoteLogBean>();
		for (BOMsgRemoteLogBean bean : TestRemoteLog.BEANS)
		{
			logs.put(bean.getMsg_id(), bean);
		}
		BOMsgRemoteLogBean sent = logs.get(ok.getMsgId());
		assertEquals("order_test", sent.getMsg_destination());
		assertEquals("logged", sent.getMsg_content());
		assertEquals("testcenter", sent.getMsg_center());
		assertNull(sent.getException_info());
		assertTrue(logs.get(refused.getMsgId()).getException_info().contains("refused by test broker"));
	}

	/**
	 * Sends to fail_test are refused; a retry goes to a proxy of the channel's list, and one that
	 * finds no connected proxy counts as failed, so the message is stored.
	 */
	@Test
	public void refusedSendsRetryOnlyOnConnectedProxiesAndAreStoredOtherwise() throws Exception
	{
		// A clustering destination with number 1; the proxy list read below sits under key amq1_0.
		MsgFDestination dest = new MsgFDestination();
		dest.setName("fail_test");
		dest.setType("clustering");
		dest.setNumber(1);
		Cluster amq1 = new MfConfigXmlParser().initConfigFile("producerConfig.xml").getClusterList().get("amq1");
		// The fully qualified facade pool is a different class from the imported resource pool
		// that shares its simple name.
		com.ai.msgframe.producer.facade.activemq.ActiveMQResourcePool pool = new com.ai.msgframe.producer.facade.activemq.ActiveMQResourcePool(amq1);
		MsgFActiveMQChannel channel = new MsgFActiveMQChannel(dest, pool);
		ActiveMQProducerProxy proxy = pool.producerProxyMap.get("amq1_0").get(0);
		// A second pool whose connection is then closed supplies a proxy that is no longer
		// connected. Building another channel on that pool must fail with JMSException, because no
		// session can be opened.
		com.ai.msgframe.producer.facade.activemq.ActiveMQResourcePool closedPool = new com.ai.msgframe.producer.facade.activemq.ActiveMQResourcePool(amq1);
		new MsgFActiveMQChannel(dest, closedPool);
		ActiveMQProducerProxy closed = closedPool.producerProxyMap.get("amq1_0").get(0);
		closedPool.getConnection("amq1", "amq1_0").close();
		try
		{
			new MsgFActiveMQChannel(dest, closedPool);
			fail("a channel needs sessions");
		}
		catch (JMSException expected)
		{
		}

		List<MsgFTextMessage> sent = Arrays.asList(text("no-proxy-left"), text("disconnected-retry"), text("disconnected"));
		// First case: after proxy is removed from its channel, its refused send finds no connected
		// proxy to retry on.
		channel.remove(proxy);
		proxy.send(pool.transMessage(proxy.getSession(), sent.get(0)), "fail_test");
		// Second case: the channel's list now holds only the disconnected proxy, so the retry of
		// proxy's refused send also fails.
		channel.add(closed);
		proxy.send(pool.transMessage(proxy.getSession(), sent.get(1)), "fail_test");
		// Third case: the disconnected proxy sends itself. The message is built on proxy's live
		// session because closed's connection is already closed.
		closed.send(pool.transMessage(proxy.getSession(), sent.get(2)), "fail_test");
		for (MsgFTextMessage m : sent)
		{
			// Each of the three messages must be stored exactly once and must have at least one
			// remote-log bean with exception info.
			assertEquals(1, TestBrokers.column("SELECT TOPIC FROM MSG_PRODUCER_EXCEPTION WHERE MSG_ID = ?", m.getMsgId()).size());
			boolean failureLogged = false;
			for (BOMsgRemoteLogBean bean : TestRemoteLog.BEANS)
			{
				failureLogged |= m.getMsgId().equals(bean.getMsg_id()) && bean.getException_info() != null;
			}
			assertTrue(m.getText(), failureLogged);
		}
	}

	@Test
	public void clusterWithAPlainTcpUrlSends() throws Exception
	{
		MessageConsumer queue = TestBrokers.consumer(61701, false, "order_test_0");
		TestBrokers.receiveAll(queue, 200);
		Cluster amq1 = new MfConfigXmlParser().initConfigFile("producerConfig.xml").getClusterList().get("amq1");
		// Replaces the first configured URL with a plain tcp URL for the broker on port 61701.
		amq1.getUrlList().set(0, "tcp://127.0.0.1:61701");
		new MsgProducerFactory().createProducer(amq1).send("order_test", text("over-tcp"));
		assertEquals("over-tcp", ((TextMessage) queue.receive(3000)).getText());
	}

	@Test
	public void perModulePoolSendsThroughEachModuleAndConvertsBothWays() throws Exception
	{
		// Builds a client config by hand, with one server URL and modules m1 and m2.
		MsgFClientConfig config = new MsgFClientConfig();
		config.getServerUrlList().add("tcp://127.0.0.1:61701");
		MsgFSystemConfig system = new MsgFSystemConfig();
		for (String name : new String[] { "m1", "m2" })
		{
			MsgFModule module = new MsgFModule();
			module.setModuleName(name);
			system.getModuleList().add(module);
		}
		config.setSystemConfig(system);
		// A failed first build leaves no pool behind: the next one builds every module.
		config.getServerUrlList().add("tcp://127.0.0.1:1");
		try
		{
			new ActiveMQResourcePool(config);
			fail("port 1 refuses connections");
		}
		catch (MsgFrameClientException expected)
		{
		}
		// Removes the unreachable URL. The second build must succeed and provide producer sessions
		// for both modules.
		config.getServerUrlList().remove(1);
		ActiveMQResourcePool pool = new ActiveMQResourcePool(config);
		MessageConsumer queue = TestBrokers.consumer(61701, false, "legacy_test");
		MsgFObjectMessage object = new MsgFObjectMessage();
		object.setMsg(Integer.valueOf(7));
		for (String module : new String[] { "m1", "m2" })
		{
			Session session = pool.getNewSession(module, ActiveMQResourcePool.TYPE_PRODUCER, 0);
			session.createProducer(session.createQueue("legacy_test")).send(pool.transMessage(session, text(module)));
		}
		Session session = pool.getNewSession("m1", ActiveMQResourcePool.TYPE_PRODUCER, 0);
		session.createProducer(session.createQueue("legacy_test")).send(pool.transMessage(session, object));

		List<Message> got = TestBrokers.receiveAll(queue, 1000);
		// Messages are expected in send order: m1's text, then m2's text, then the object.
		// transMessage on the pool converts them back into framework messages.
		assertEquals("m1", ((MsgFTextMessage) pool.transMessage(got.get(0))).getText());
		assertEquals("m2", ((MsgFTextMessage) pool.transMessage(got.get(1))).getText());
		assertEquals(7, ((MsgFObjectMessage) pool.transMessage(got.get(2))).getMsg());
	}
}
