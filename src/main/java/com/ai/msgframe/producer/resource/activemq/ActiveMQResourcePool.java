/*
 * Opens ActiveMQ connections for a JMS client config, hands out sessions on them, and converts
 * between the framework's message wrappers and JMS messages. It makes one connection factory per
 * server URL. For each module it makes one producer and one consumer connection per factory, all
 * started at once. Callers pick a connection by module name, role and factory index, then build
 * messages with transMessage on the returned session.
 */
package com.ai.msgframe.producer.resource.activemq;

import com.ai.msgframe.bean.config.MsgFClientConfig;
import com.ai.msgframe.bean.config.MsgFModule;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Factories and connections are static, so every instance shares the set built by the first
 * construction that succeeds.
 */
public class ActiveMQResourcePool {
	/**
	 * This is the role passed to getNewSession; any other string, not only TYPE_CONSUMER, selects
	 * a consumer connection.
	 */
	public static final String TYPE_PRODUCER = "PRODUCER";
	public static final String TYPE_CONSUMER = "CONSUMER";

	/**
	 * 一个工厂对应一个集群，一个集群有多个服务器地址组成，故一个工厂应该能创建多个连接
	 */
	private static List<ConnectionFactory> factoryList;
	/**
	 * 用来存放生产者连接的MAP 生产者连接 key 为Module的名字 value 为Connection的List 实际的不同集群的Connection
	 * 列表
	 */
	private static final Map<String, List<Connection>> PRODUCER_CONN = new HashMap<String, List<Connection>>();
	/**
	 * 用来存放消费者连接
	 */
	private static final Map<String, List<Connection>> CONSUMER_CONN = new HashMap<String, List<Connection>>();
	private MsgFClientConfig rootCfg;

	/**
	 * @param rootCfg
	 *            从配置文件中加载工厂
	 * @throws MsgFrameClientException
	 */
	public ActiveMQResourcePool(MsgFClientConfig rootCfg)
			throws MsgFrameClientException {
		this.rootCfg = rootCfg;

		try {
			// Any JMS failure during setup is rethrown as a client exception with code "111". The
			// connections made so far are closed and the pool is left unbuilt, so the next
			// construction runs init again.
			this.init(rootCfg);
		} catch (JMSException e) {
			for (Map<String, List<Connection>> connMap : Arrays.asList(PRODUCER_CONN, CONSUMER_CONN)) {
				for (List<Connection> connList : connMap.values()) {
					for (Connection conn : connList) {
						try { conn.close(); } catch (JMSException e1) { }
					}
				}
				connMap.clear();
			}
			factoryList = null;
			throw new MsgFrameClientException("111", "初始化失败"+e.getMessage());
		}
	}

	/**
	 * Equals the number of server URLs, which is also the valid index range for getNewSession.
	 */
	public int getClusterSize() {
		return factoryList.size();
	}

	/**
	 * Example: with URLs A and B, index 0 gives the module's connection to A and index 1 gives the
	 * one to B. An index outside 0..size-1 throws IndexOutOfBoundsException, and a module not
	 * configured at init gets null from the map. Each call opens a new non-transacted,
	 * auto-acknowledge session that the caller owns.
	 */
	public Session getNewSession(String module, String type, int index) throws JMSException {
		Connection conn = null;
		if (type.equals(TYPE_PRODUCER)) {
			conn = PRODUCER_CONN.get(module).get(index);
		} else {
			conn = CONSUMER_CONN.get(module).get(index);
		}
		Session session = conn.createSession(false, // 不使用事务
				Session.AUTO_ACKNOWLEDGE);
		return session;
	}

	private void init(MsgFClientConfig rootCfg) throws JMSException {
		// Runs once per loaded class, until it succeeds. A later config with other URLs or modules
		// is ignored.
		if (factoryList != null) {
			return;
		}
		// This is assigned before any connection is made, so a failure partway leaves it non-null
		// until the constructor's catch resets it.
		factoryList = new ArrayList<ConnectionFactory>();
		//创建连接的工厂
		for (String url : rootCfg.getServerUrlList()) {
			factoryList.add(new ActiveMQConnectionFactory(
					ActiveMQConnection.DEFAULT_USER,
					ActiveMQConnection.DEFAULT_PASSWORD, url));
		}
		List<Connection> pConnList;//生产者连接列表
		Connection pConn = null;//生产者连接
		//A:初始化生产者连接
		for (MsgFModule module : rootCfg.getSystemConfig().getModuleList()) {
			pConnList = new ArrayList<Connection>();
			// The list is registered before it is filled, so connections made before a failure are
			// reachable by the constructor's cleanup.
			PRODUCER_CONN.put(module.getModuleName(), pConnList);
			for (ConnectionFactory factory : factoryList) {
				pConn = factory.createConnection();
				// The connection is added before start(), so a connection whose start fails is
				// still closed by that cleanup.
				pConnList.add(pConn);
				pConn.start();
			}
		}
		//B:初始化消费者连接
		Connection cConn = null;
		List<Connection> cConnList;
		for (MsgFModule module : rootCfg.getSystemConfig().getModuleList()) {
			cConnList = new ArrayList<Connection>();
			CONSUMER_CONN.put(module.getModuleName(), cConnList);
			for (ConnectionFactory factory : factoryList) {
				cConn = factory.createConnection();
				cConnList.add(cConn);
				cConn.start();
			}
		}
	}

	/**
	 * Only object and text wrappers are converted; any other MsgFMessage type yields null.
	 */
	public Message transMessage(Session session, MsgFMessage message) throws JMSException {
		Message result = null;
		if (message instanceof MsgFObjectMessage) {
			ObjectMessage object = session.createObjectMessage();
			object.setObject(((MsgFObjectMessage) message).getMsg());
			result = object;
		} else if (message instanceof MsgFTextMessage) {
			TextMessage textMessage = session.createTextMessage();
			textMessage.setText(((MsgFTextMessage) message).getText());
			result = textMessage;
		}
		return result;
	}

	/**
	 * This reverses the method above: JMS object and text messages are wrapped, and any other JMS
	 * message type yields null.
	 */
	public MsgFMessage transMessage(Message message) throws JMSException {
		MsgFMessage result = null;
		if(message instanceof ObjectMessage){
			result = new MsgFObjectMessage();
			ObjectMessage objMessage = (ObjectMessage)message;
			((MsgFObjectMessage) result).setMsg(objMessage.getObject());
		}else if(message instanceof TextMessage){
			TextMessage textMessage = (TextMessage)message;
			result = new MsgFTextMessage();
			((MsgFTextMessage) result).setText(textMessage.getText());
		}
		return result;
	}

	public MsgFClientConfig getRootCfg() {
		return rootCfg;
	}
}
