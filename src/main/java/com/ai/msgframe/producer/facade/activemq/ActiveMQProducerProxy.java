/*
 * Wraps one JMS MessageProducer bound to a topic or queue on one ActiveMQ connection and sends
 * messages through it with a retry path. The constructor registers a transport listener that takes
 * this proxy out of its channel's shared producer list while the link is interrupted and puts it
 * back when the link resumes. The retry loops in send and sendOrder pick their targets from that
 * list, so a failed send can go out through a sibling proxy. Outcomes can also be reported to a
 * remote log implementation loaded by class name and to an exception store built from the same
 * config.
 */
package com.ai.msgframe.producer.facade.activemq;

import com.ai.msgframe.bean.BOMsgRemoteLogBean;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.bean.config.MsgFDestination;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IMsgRemoteLogInterface;
import com.ai.msgframe.persistence.IMsgProducerExceptionInterface;
import com.ai.msgframe.producer.services.impl.MsgProducerExceptionImpl;
import com.ai.msgframe.util.MsgUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主题生产者代理
 */
public class ActiveMQProducerProxy {
    private static final Logger LOG = LoggerFactory.getLogger(ActiveMQProducerProxy.class);

    /**
     * Created once in init; whether it targets a topic or a queue depends on the destination
     * config type.
     */
    private MessageProducer producer;

    private final Session session;

    private IMsgRemoteLogInterface remoteLog;
    
    private final MfConfig mfConfig;
    
    /**
     * Not final: setConn can swap it, and send, the retry checks and saveRemoteLog all read the
     * current value.
     */
    private ActiveMQConnection conn;
    
    private final ListenActiveMQChannel channel;

    public ThreadLocal<Boolean> threadLocal = new InheritableThreadLocal<Boolean>(){
        protected Boolean initialValue() {
            return false;
        }
    };
    
    /**
     * 异常处理模块
     */
    private IMsgProducerExceptionInterface producerExcep;

    /**
     * @param destCfg
     *            主题主体配置对象
     * @param destinationName
     *            定义的主题或队列的名称
     * @param session
     *            生产者底层交互的会话
     * @param centerConfig
     *            所属中心配置
     * @param channel
     * @param conn
     * @throws MsgFrameClientException 
     */
    public ActiveMQProducerProxy(MsgFDestination destCfg, String destinationName, Session session,
            MfConfig centerConfig,ListenActiveMQChannel channel,ActiveMQConnection conn)
        throws JMSException, MsgFrameClientException
    {
        this.channel = channel;
        this.session = session;
        this.mfConfig = centerConfig;
        this.conn = conn;
        // Each proxy adds its own listener, so every proxy built on the same connection is
        // notified separately when the connection is interrupted or resumed.
        conn.addTransportListener(new MSFTransportListener(this));
        this.init(destCfg, destinationName);
    }
    /**
     * @param destCfg
     *            主题配置对象
     * @param destinationName
     *            主题或队列名称
     * @throws MsgFrameClientException 
     */
    private void init(MsgFDestination destCfg,
            String destinationName)
        throws MsgFrameClientException, JMSException
    {
        if (mfConfig.isRemoteLog()) { // 是否接入统一日志中心
            try {
                // The named class needs a public no-argument constructor and must implement
                // IMsgRemoteLogInterface; any failure, including a wrong type at the cast, is
                // rethrown as MsgFrameClientException.
                remoteLog = (IMsgRemoteLogInterface) Class.forName(mfConfig.getLogimplclass())
                        .newInstance();
            } catch (Exception e) {
                throw new MsgFrameClientException("初始化统一日志中心实现类异常", e);
            }
        }
        this.producerExcep = new MsgProducerExceptionImpl(mfConfig);
        // The type is compared ignoring case: "broadcasting" gives a topic and "clustering" a
        // queue; any other value, including null, fails construction.
        if ("broadcasting".equalsIgnoreCase(destCfg.getType())) { // 广播
            producer = session.createProducer(session.createTopic(destinationName));
        }
        else if ("clustering".equalsIgnoreCase(destCfg.getType())) { // 集群
            producer = session.createProducer(session.createQueue(destinationName));
        }
        else {
            throw new MsgFrameClientException("主题配置类型数据错误，配置信息:" + destCfg);
        }
    }

    /**
     * <p>
     * Description:返回所属会话
     * </p>
     * 
     * @return 所属会话
     */
    public Session getSession() {
        return session;
    }

    /**
     * <p>
     * Description:发送消息
     * </p>
     * 
     * @param message
     *            待发送的消息
     * @param topic
     *            目标主题
     * @throws Exception 
     */
    public void send(Message message,String topic)
        throws Exception
    {
        try {
        	// If the transport is down or has no remote address, the send counts as failed and goes
        	// to the retries below.
        	if(conn.getTransport().isConnected() && conn.getTransport().getRemoteAddress() != null){
        		producer.send(message);
        		// The remote log entry is written only after producer.send returns; a failure
        		// inside saveRemoteLog is logged there and does not trigger a resend.
        		this.saveRemoteLog(topic,message,null);
        	}else{
        		throw new JMSException("生产者与服务器连接中断:"+conn.getTransport());
        	}
        }
        catch (JMSException e) {// 发送超时异常，重新发送
        	// The local address is used only for log text; if the lookup throws, the exception
        	// leaves send before any retry.
        	InetAddress localIP = InetAddress.getLocalHost();
        	int flag = 1;
        	int resenddelay = this.mfConfig.getDestinations().getResenddelay();
        	LOG.error("activemq&SendTimedOutException,IP:"+localIP.getHostAddress()+"发送消息出现异常，等待"+resenddelay+"毫秒后尝试重新发送", e);
        	// 1、尝试重新发送超时信息不断尝试
        	
        	while (flag <= this.mfConfig.getDestinations().getResendtimes() && flag > -1) {
        		Thread.sleep(resenddelay);
        		try {
        			// The retry target is any proxy in the channel's list, possibly this one.
        			// Proxies whose transport was interrupted have been removed from it. An empty
        			// list or a disconnected target counts as a failed try.
        			ActiveMQProducerProxy retryProducer = channel.producerProxyList.get((int) (Math.random() * channel.producerProxyList.size()));
    				if(retryProducer.conn.getTransport().isConnected() && retryProducer.conn.getTransport().getRemoteAddress() != null){
    					LOG.error("activemq&SendTimedOutException,生产者IP:"+localIP.getHostAddress()+",消息发送出现异常,尝试第"+ flag+"次重新发送");
    					retryProducer.producer.send(message);
    					LOG.error("activemq&SendTimedOutException,生产者IP:"+localIP.getHostAddress()+"异常消息尝试第"+ flag+"次发送成功,IP:"+localIP.getHostAddress());
    					this.saveRemoteLog(topic,message,null);
    					flag = -1;
    				}else{
    					flag ++;
    				}
				} catch (JMSException | IndexOutOfBoundsException e2) {
					flag ++;
				}
        	}
        	// 2、重新发送超时信息尝试之后，无法继续发送消息，发异常信息存储到统一日志中心
        	if(flag >= this.mfConfig.getDestinations().getResendtimes()){
        		LOG.error("activemq&SendTimedOutException:消息发送异常,异常消息持久化到统一日志中心", e);
        		this.saveRemoteLog(topic,message,e.toString());
        	}
            // Errors from the exception store are printed and swallowed, so they never propagate
            // out of send.
            if(this.mfConfig.isExceptionPersistence()){
            	try {
					producerExcep.saveException(message.getStringProperty("msgId"),
					        MsgUtil.transMessage(message),
					        topic,
					        e.toString());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
            }
        }
    }
    /**
     * Works like send, but stamps the correlation ID first and sends without checking the
     * transport. Retries count from 0, so the number of tries is the same as in send. Once the
     * loop ends, the original exception is recorded in one place: the exception store when
     * exception persistence is on, otherwise the remote log. Returns the JMS message ID, which the
     * provider assigns on send.
     */
    public String sendOrder(Message message, String jmsMessageID,String topic) throws Exception {
		try {
			message.setJMSCorrelationID(jmsMessageID);
			producer.send(message);
		} catch (JMSException e) {// 发送超时异常，重新发送
			int flag = 0;
			int resenddelay = this.mfConfig.getDestinations().getResenddelay();
			// 1、尝试重新发送超时信息不断尝试
			while (flag < this.mfConfig.getDestinations().getResendtimes() && flag > -1) {
				Thread.sleep(resenddelay);
				try {
					ActiveMQProducerProxy retryProducer = channel.producerProxyList.get((int) (Math.random() * channel.producerProxyList.size()));
					if(retryProducer.conn.getTransport().isConnected() && retryProducer.conn.getTransport().getRemoteAddress() != null){
						retryProducer.producer.send(message);
						this.saveRemoteLog(topic,message,null);
						flag = -1;
					}else{
						flag++;
					}
				} catch (JMSException | IndexOutOfBoundsException e2) {
					flag++;
				}
			}

			if (this.mfConfig.isExceptionPersistence()) {// 持久化到异常表
				producerExcep.saveException(message.getStringProperty("msgId"), MsgUtil.transMessage(message), topic, e.toString());
				LOG.error("消息发送异常,异常消息和信息存储到数据MSG_PRODUCER_EXCEPTION表");
			}
			else {// 消息异常入统一日志中心
				LOG.error("消息发送异常,异常消息持久化到统一日志中心");
				saveRemoteLog(topic, message, e.toString());
			}
		}
		return message.getJMSMessageID();
	}
    

    
    public ActiveMQConnection getConn() {
		return conn;
	}

	public void setConn(ActiveMQConnection conn) {
		this.conn = conn;
	}

	/**
	 * Called from the transport listener thread while other threads may be picking retry targets;
	 * the channel's list is synchronized for this.
	 */
	public void remove() {
    	channel.remove(this);
	}
	public void add() {
		// Appends to the channel list without checking whether the proxy is already in it.
		channel.add(this);
	}
	
	/**
	 * Holds only its proxy; onCommand and onException are empty, so only interruption and
	 * resumption change any state.
	 */
	static class MSFTransportListener implements TransportListener{

		private final ActiveMQProducerProxy proxyProducer;
		
		public MSFTransportListener(ActiveMQProducerProxy proxyProducer)
		{
			this.proxyProducer = proxyProducer;
		}
		@Override
		public void onCommand(Object command) {
		}

		@Override
		public void onException(IOException exception) {
		}

		@Override
		public void transportInterupted() {
			// Removal comes before logging, so the proxy leaves the retry pool even if the local
			// address lookup below fails.
			proxyProducer.remove();
			try {
				InetAddress localIP = InetAddress.getLocalHost();
				LOG.error("activemq&transportInterupted,生产者IP:"
		        		+ localIP.getHostAddress() + ",生产者与服务器"+ proxyProducer.conn.getTransport() +"连接发生中断......");
			} catch (Exception e) {
				LOG.error("获取当前服务器ip异常",e);
			}
		}

		@Override
		public void transportResumed() {
			proxyProducer.add();
			try {
				InetAddress localIP = InetAddress.getLocalHost();
				LOG.error("activemq&transportResumed,生产者IP:"
		        		+ localIP.getHostAddress() + ",生产者与服务器"+ proxyProducer.conn.getTransport() +"重新连接成功......");
			} catch (Exception e) {
				LOG.error("获取当前服务器ip异常",e);
			}
		}
		
	}

    /**
     * 记录日志
     * 
     * @param topic
     *            主题名称
     * @param message
     *            消息内容
     * @param excep
     *            异常信息
     * @throws Exception 
     */
    private void saveRemoteLog(String topic,Message message,String excep)
        throws Exception
    {
        try {
            // Returns silently when remote logging is off or no implementation was loaded in init.
            if (!mfConfig.isRemoteLog() || remoteLog == null) {
            	return;
            }
            if (remoteLog != null) {
                if (mfConfig.isRemoteLog()) {
                    BOMsgRemoteLogBean logBean = new BOMsgRemoteLogBean();
                    // msgId is the string property that ActiveMQResourcePool.transMessage sets.
                    // broker_url comes from this proxy's connection even when a sibling proxy
                    // delivered the message during a retry.
                    logBean.setMsg_id(message.getStringProperty("msgId"));
                    logBean.setBroker_url(conn.getTransport().toString());
                    logBean.setMsg_destination(topic);
                    logBean.setMsg_type("1");
                    // Exception info is set only on failure records; successful sends pass null.
                    if (excep != null) {
                        logBean.setException_info(excep);
                    }
                    logBean.setMsg_content(getMessageInfo(message));
                    logBean.setMsg_center(mfConfig.getCenterName());
                    remoteLog.work(logBean);
                }
            }
        }
        catch (Exception e) {
        	// Any failure while building or submitting the entry, including one from
        	// getMessageInfo, is logged and swallowed; only an error from this local address
        	// lookup can leave the method.
        	InetAddress localIP = InetAddress.getLocalHost();
            LOG.error("activemq&saveRemoteException:消息入统一日志中心异常,IP:"+localIP.getHostAddress(), e);
        }
    }

    /**
     * Renders the body as text for the log. An object message gives its object's toString, a text
     * message its text, and a map message the map stored under "mapMsg", the key
     * ActiveMQResourcePool.transMessage writes. Any other message type gives an empty string.
     */
    @SuppressWarnings("rawtypes")
    private String getMessageInfo(Message message)
        throws JMSException
    {
        String msgBody = "";
        if (message instanceof ObjectMessage) {
            msgBody = ((ObjectMessage) message).getObject().toString();
        }
        else if (message instanceof TextMessage) {
            msgBody = ((TextMessage) message).getText();
        }
        else if (message instanceof MapMessage) {
            Map map = (Map) ((MapMessage) message).getObject("mapMsg");
            msgBody = map.toString();
        }
        return msgBody;
    }

}
