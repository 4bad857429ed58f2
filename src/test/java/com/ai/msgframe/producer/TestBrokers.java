/*
 * Starts in-process ActiveMQ and RocketMQ brokers once per JVM and gives tests helpers to pick the
 * active cluster, read back what reached each broker and query the database. The brokers, the
 * RocketMQ pull consumer, the cached JMS consumers and the refuseTransactionEnd flag are static
 * state shared by every test. start() must have run before rocketMessages, which uses the pull
 * consumer created there. route changes Constants.MQ_ACTIVE_CLUSTER, which the producer clients
 * consult when they are created.
 */
package com.ai.msgframe.producer;

import com.ai.msgframe.producer.client.MfProducerClient;
import com.ai.msgframe.producer.client.MfProducerTranClient;
import com.ai.msgframe.util.Constants;
import com.ai.msgframe.util.DBUtil;
import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.TransactionId;

/**
 * Starts, once per test JVM, the brokers that the test producerConfig.xml names (ActiveMQ on
 * 61701 and 61702, RocketMQ name server on 19876), before any client class loads.
 */
public class TestBrokers
{
	public static BrokerService amq1;

	public static BrokerService amq2;

	private static DefaultMQPullConsumer rocketConsumer;

	public static synchronized void start() throws Exception
	{
		// amq1 is assigned first, so any later call returns here; the method is synchronized so
		// two threads cannot both start brokers on the same ports.
		if (amq1 != null)
		{
			return;
		}
		amq1 = startActiveMQ(61701);
		amq2 = startActiveMQ(61702);
		// Set before the name server and broker are built, so the remoting commands they exchange
		// carry the running client's version.
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		// Resolved against the JVM's working directory, so the name server's kv config and the
		// message store live under target.
		String dir = new File("target/rocketmq").getAbsolutePath();
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(dir + "/kvConfig.json");
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(19876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		namesrv.initialize();
		namesrv.start();
		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setNamesrvAddr("127.0.0.1:19876");
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerName("testbroker");
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(19811);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(dir + "/store");
		store.setStorePathCommitLog(dir + "/store/commitlog");
		// Keeps the store small for tests: 4 * 1024 * 1024 = 4,194,304 bytes per commit log file
		// and 20 * 10000 = 200,000 bytes per consume queue file.
		store.setMapedFileSizeCommitLog(4 * 1024 * 1024);
		store.setMapedFileSizeConsumeQueue(20 * 10000);
		// Its own port, distinct from the broker's 19811 and the name server's 19876, so the three
		// listeners do not clash.
		store.setHaListenPort(19812);
		BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
		broker.initialize();
		broker.start();
		rocketConsumer = new DefaultMQPullConsumer("testconsumer");
		rocketConsumer.setNamesrvAddr("127.0.0.1:19876");
		rocketConsumer.setInstanceName("testconsumer");
		rocketConsumer.start();
		// Load both clients now: their pools connect to every cluster and mark each one active.
		Class.forName(MfProducerClient.class.getName());
		Class.forName(MfProducerTranClient.class.getName());
	}

	/** While set, the brokers refuse to commit or roll back a transaction. */
	public static volatile boolean refuseTransactionEnd;

	/**
	 * A non-persistent broker on loopback; sends to a destination whose name starts with
	 * "fail_test" are refused, so the producer sees its send fail.
	 */
	public static BrokerService startActiveMQ(int port) throws Exception
	{
		BrokerService broker = new BrokerService();
		broker.setBrokerName("amq" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		// The filter wraps the rest of the broker chain, so every send and every transaction end
		// passes through the checks below before reaching the real broker.
		broker.setPlugins(new BrokerPlugin[] { new BrokerPlugin() {
			public Broker installPlugin(Broker next)
			{
				return new BrokerFilter(next) {
					public void send(ProducerBrokerExchange exchange, org.apache.activemq.command.Message message)
							throws Exception
					{
						// Only a prefix match: "fail_test.q" is refused while "q.fail_test" is
						// stored normally.
						if (message.getDestination().getPhysicalName().startsWith("fail_test"))
						{
							throw new JMSException("refused by test broker");
						}
						super.send(exchange, message);
					}

					public void commitTransaction(ConnectionContext context, TransactionId xid, boolean onePhase)
							throws Exception
					{
						// The flag is static, so both brokers' filters read the same value and one
						// assignment from a test affects both; volatile makes that write visible
						// to the broker threads.
						if (refuseTransactionEnd)
						{
							throw new JMSException("commit refused by test broker");
						}
						super.commitTransaction(context, xid, onePhase);
					}

					public void rollbackTransaction(ConnectionContext context, TransactionId xid) throws Exception
					{
						if (refuseTransactionEnd)
						{
							throw new JMSException("rollback refused by test broker");
						}
						super.rollbackTransaction(context, xid);
					}
				};
			}
		} });
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/**
	 * Marks only the named cluster active, so a new client routes to it.
	 */
	public static void route(String cluster)
	{
		// Every known key is rewritten: route("amq2") gives amq1=false, amq2=true, rmq=false, and
		// a name not in this list marks all three inactive.
		for (String name : new String[] { "amq1", "amq2", "rmq" })
		{
			Constants.MQ_ACTIVE_CLUSTER.put(name, name.equals(cluster));
		}
	}

	private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<String, MessageConsumer>();

	/**
	 * The one consumer of a destination on a broker (its own connection, trusting all object
	 * message packages), so no other consumer of the test JVM takes its messages.
	 */
	public static synchronized MessageConsumer consumer(int port, boolean topic, String name) throws JMSException
	{
		// For example port 61701, a queue named "q1" gives "61701/queue/q1". The consumer is
		// cached for the rest of the JVM, so its connection stays open and a later call with the
		// same key returns the same consumer.
		String key = port + (topic ? "/topic/" : "/queue/") + name;
		if (CONSUMERS.containsKey(key))
		{
			return CONSUMERS.get(key);
		}
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port);
		factory.setTrustAllPackages(true);
		ActiveMQConnection conn = (ActiveMQConnection) factory.createConnection();
		conn.start();
		// Non-transacted with auto-acknowledge, so each message counts as consumed as soon as
		// receive returns it.
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Destination dest = topic ? session.createTopic(name) : session.createQueue(name);
		CONSUMERS.put(key, session.createConsumer(dest));
		return CONSUMERS.get(key);
	}

	/**
	 * Every message that arrives until none has come for waitMs.
	 */
	public static List<Message> receiveAll(MessageConsumer consumer, long waitMs) throws JMSException
	{
		List<Message> list = new ArrayList<Message>();
		// Stops at the first receive that returns null after waitMs, so even an empty destination
		// costs waitMs, and n messages arriving slowly can take up to about (n + 1) * waitMs.
		for (Message m = consumer.receive(waitMs); m != null; m = consumer.receive(waitMs))
		{
			list.add(m);
		}
		return list;
	}

	/**
	 * Every message stored in the RocketMQ topic, in queue order.
	 */
	public static List<MessageExt> rocketMessages(String topic) throws Exception
	{
		List<MessageExt> list = new ArrayList<MessageExt>();
		// The queue list comes from the name server's route for the topic, and each queue is read
		// from offset 0, so messages read by earlier calls are returned again.
		for (MessageQueue mq : rocketConsumer.fetchSubscribeMessageQueues(topic))
		{
			long offset = 0;
			while (true)
			{
				// Pulls at most 32 messages per call and advances to the next begin offset; a null
				// or empty found list ends that queue, so order is by queue first, then by offset
				// within it.
				PullResult result = rocketConsumer.pull(mq, "*", offset, 32);
				if (result.getMsgFoundList() == null || result.getMsgFoundList().isEmpty())
				{
					break;
				}
				list.addAll(result.getMsgFoundList());
				offset = result.getNextBeginOffset();
			}
		}
		return list;
	}

	/**
	 * The first column of every row the query returns.
	 */
	public static List<Object> column(String sql, Object... params) throws Exception
	{
		List<Object> list = new ArrayList<Object>();
		// Try-with-resources closes the statement and then the connection, even when the query
		// throws.
		try (Connection conn = DBUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				// JDBC parameter indexes start at 1, so params[0] binds to the first "?".
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				list.add(rs.getObject(1));
			}
		}
		return list;
	}
}
