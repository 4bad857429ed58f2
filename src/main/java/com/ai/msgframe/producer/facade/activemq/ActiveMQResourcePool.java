/*
 * Builds and holds the ActiveMQ connections for one producer cluster and hands out sessions on
 * them. The constructor creates one connection factory per configured URL, then opens and starts
 * one connection for each. It files them in a static map keyed by cluster name, whose inner keys
 * are the connection names cluster_index. getConnection, getNewSession and getNewTranSession look
 * connections up by those two names. transMessage converts between the framework's message beans
 * and JMS messages and carries msgId as a string property.
 */
package com.ai.msgframe.producer.facade.activemq;

import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.MsgFDestination;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMapMessage;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.TransportFilter;
import org.apache.activemq.transport.failover.FailoverTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产者使用的ActiveMQ连接资源池
 */
public class ActiveMQResourcePool{

    private static final Logger LOG = LoggerFactory.getLogger(ActiveMQResourcePool.class);
    /**
     * 主要用于记录连接池的类型，连接池有发送连接池（TYPE_PRODUCER）和接收连接池（TYPE_CONSUMER）
     */
    public static final String TYPE_PRODUCER = "PRODUCER";
    
    public static final String TYPE_CONSUMER = "CONSUMER";

    /**
     * 连接池的工厂列表
     */
    private List<ConnectionFactory> factoryList;

    /**
     * 主题和生產者代理映射關係,同一个主题可以存在多个生产者
     */
    public Map<String, List<ActiveMQProducerProxy>> producerProxyMap = new HashMap<String, List<ActiveMQProducerProxy>>();

    /**
     * 事务主题和生產者代理映射關係，同一个主题可以存在多个生产者
     */
    public Map<String, List<ActiveMQProducerProxy>> producerTranProxyMap = new HashMap<String, List<ActiveMQProducerProxy>>();
    
    /**
     * Maps each connection name to the connection a session was last created from.
     */
    public Map<String,ActiveMQConnection> sessionMap = new HashMap<String,ActiveMQConnection>();
    
    /**
     * Static, so every pool in the JVM shares it; a second pool for the same cluster name replaces
     * the first pool's entry.
     */
    private static final Map<String,Map<String,ActiveMQConnection>> PRODUCER_CONN = new HashMap<String,Map<String,ActiveMQConnection>>();
    
    public Cluster cfg;
    
    public ActiveMQResourcePool(Cluster cfg)throws MsgFrameClientException
    {
    	this.cfg = cfg;
        try {
            this.init(cfg);
        }
        catch (JMSException e) {
            // Only the cause's message text goes into the new exception; the JMSException itself
            // is not attached.
            throw new MsgFrameClientException("111","初始化失败" + e.getMessage());
        }
    }

    /**
     * @return 连接工厂的数量
     */
    public int getClusterSize()
    {
        // Equals the number of URLs in the cluster config, since init builds one factory per URL.
        return factoryList.size();
    }
    
    public ActiveMQConnection getConnection(String clusterName,String connName)
    {
    	// An unknown cluster name ends in NullPointerException at the outer lookup; an unknown
    	// connection name returns null.
    	return PRODUCER_CONN.get(clusterName).get(connName);
    }
    /**
     * @param destinationCfg 主题配置类型
     * @param connName
     * @return 返回连接池中一个可用的Sesssion<code>Session</code>
     * @throws JMSException
     */
    public Session getNewSession(String clusterName,MsgFDestination destinationCfg, String connName)
        throws JMSException
    {
    	// Both names must exist, otherwise a NullPointerException is thrown. Each call opens a new
    	// non-transacted session on the shared connection.
    	ActiveMQConnection conn = PRODUCER_CONN.get(clusterName).get(connName);
    	sessionMap.put(connName, conn);
        Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return session;
    }

    /**
     * @param clusterName 集群名称
     * @param connName
     * @return 返回连接池中一个可用的事务Sesssion<code>Session</code>
     * @throws JMSException
     */
    public Session getNewTranSession(String clusterName,String connName)
        throws JMSException
    {
    	ActiveMQConnection conn = PRODUCER_CONN.get(clusterName).get(connName);
    	sessionMap.put(connName, conn);
        // Because the session is transacted, JMS ignores the acknowledge mode; sent messages are
        // delivered only when the session commits.
        Session session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
        return session;
    }

    /**
     * @param cfg 生产者使用的集群配置
     */
    private void init(Cluster cfg)
         throws JMSException
    {
        // Makes init run at most once per instance.
        if (factoryList != null)
            return;
        factoryList = new ArrayList<ConnectionFactory>();
        for(String url:cfg.getUrlList()){
        	// Every factory uses ActiveMQ's default user and password constants.
        	factoryList.add(new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                    ActiveMQConnection.DEFAULT_PASSWORD,
                    url));
        }
        ActiveMQConnection cConn = null;
        Map<String,ActiveMQConnection> map = new HashMap<String,ActiveMQConnection>();
        List<ActiveMQConnection> cConnList = new ArrayList<ActiveMQConnection>();
        // The cluster's map is published before any connection opens. For a cluster named orders
        // with two URLs, the keys become orders_0 and orders_1.
        PRODUCER_CONN.put(cfg.getName(),map);
        for (int i = 0; i < factoryList.size(); i++) {
            ConnectionFactory factory = factoryList.get(i);
            cConn = (ActiveMQConnection) factory.createConnection();
            Transport transport = cConn.getTransport();
            //如果当前的transport不是failover transport，则获取其下一层，以便获取failoverTransport.
            // A URL without failover ends the chain at a transport that is no filter; its
            // connection is set up the same way, without the reconnect timeout.
            while(true) {
            	if(transport instanceof FailoverTransport || !(transport instanceof TransportFilter)) {
            		// The failover timeout is 60 000 ms. The send timeout is applied only when the
            		// configured value is positive; otherwise the connection keeps its default.
            		if(transport instanceof FailoverTransport) ((FailoverTransport)transport).setTimeout(60 * 1000);
            		int timeOut = cfg.getParentCfg().getDestinations().getTimeout();
            		if(timeOut > 0){
            			cConn.setSendTimeout(timeOut);
            		}
            		try{
            			cConn.start();
            		}catch(Exception e)
            		{
					    LOG.error("activemq&ProducerStartingFailure:"+"初始化资源池失败，资源池："+this.cfg.getName()+"所属的集群无法连接,错误原因："+e);
            			LOG.error("msg初始化错误，系统停止运行，错误原因",e);
			            // A connection that cannot start ends the whole JVM with status -1 instead
			            // of throwing.
			            System.exit(-1);
            		}
            		//添加connection.
            		map.put(cfg.getName()+"_"+i,cConn);
            		// The listener receives this connection, the cluster's map, this connection's
            		// key and producerProxyMap.
            		cConn.addTransportListener(new MsgProducerTransportListener(cConn, map, cfg.getName()+"_"+i, producerProxyMap));
            		cConnList.add(cConn);
            		break;
            	}
            	transport = ((TransportFilter) transport).getNext();
            }
            
        }
    }
    
	/**
	 * Only object, text and map beans are converted; the map goes under "mapMsg", which
	 * ActiveMQProducerProxy.getMessageInfo reads back.
	 */
	public Message transMessage(Session session, MsgFMessage message) throws JMSException {
		
		Message result = null;
		if (message instanceof MsgFObjectMessage) {
			ObjectMessage object = session.createObjectMessage();
			object.setObject(((MsgFObjectMessage) message).getMsg());
			result = object;
		}
		else if (message instanceof MsgFTextMessage) {
			TextMessage textMessage = session.createTextMessage();
			textMessage.setText(((MsgFTextMessage) message).getText());
			result = textMessage;
		}
		else if (message instanceof MsgFMapMessage) {
            MapMessage mapMessage = session.createMapMessage();
            Map map = ((MsgFMapMessage) message).getMapmessage();
            mapMessage.setObject("mapMsg", map);
            result = mapMessage;
		}

		// msgId is copied onto every outgoing message; ActiveMQProducerProxy reads it for remote
		// log entries and exception records.
		result.setStringProperty("msgId", message.getMsgId());
		return result;
	}
	
	/**
	 * Converts back only object and text messages; a map message or any other type yields null,
	 * and the msgId property is not copied back.
	 */
	public MsgFMessage transMessage(Message message) throws JMSException {
		MsgFMessage result = null;
		if (message instanceof ObjectMessage) {
			result = new MsgFObjectMessage();
			ObjectMessage objMessage = (ObjectMessage) message;
			((MsgFObjectMessage) result).setMsg(objMessage.getObject());
		}
		else if (message instanceof TextMessage) {
		
			TextMessage textMessage = (TextMessage) message;
			result = new MsgFTextMessage();
			((MsgFTextMessage) result).setText(textMessage.getText());
		}
		return result;
	}

}
