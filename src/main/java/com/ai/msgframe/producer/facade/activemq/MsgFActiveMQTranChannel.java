/*
 * Builds the transactional ActiveMQ producers for one destination and runs a
 * send-then-commit-or-rollback cycle on one of them. init and createProducerByUrl follow the plain
 * channel, but they open sessions through getNewTranSession and store the lists in
 * producerTranProxyMap, which getProducerProxyList flattens. sendTran picks a producer at random
 * on its first call and keeps it in the producer field. Every later send, commit and rollback on
 * this channel therefore uses the same session. Called before any sendTran, commit and rollback do
 * nothing and return true.
 */
package com.ai.msgframe.producer.facade.activemq;

import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.bean.config.MsgFDestination;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 需要发送消息的地址及相关信息的封装
 */
public class MsgFActiveMQTranChannel extends ListenActiveMQChannel {

	private static final Logger LOG = LoggerFactory.getLogger(MsgFActiveMQChannel.class);

	/**
	 * Chosen on the first sendTran and never cleared, so this channel stays bound to one producer
	 * and its session for its whole life.
	 */
	private ActiveMQProducerProxy producer;

	public MsgFActiveMQTranChannel(MsgFDestination destination, ActiveMQResourcePool resourcePool)
			throws MsgFrameClientException, JMSException {
		super(destination, resourcePool);
	}

	@Override
	protected void init(MsgFDestination destinationCfg, ActiveMQResourcePool resourcePool)
			throws MsgFrameClientException, JMSException {
		for (int j = 0; j < resourcePool.getClusterSize(); j++) {
			List<ActiveMQProducerProxy> producerProxyList = this.createProducerByUrl(resourcePool.cfg.getName() + "_"
					+ j);
			this.resourcePool.producerTranProxyMap.put(resourcePool.cfg.getName() + "_" + j, producerProxyList);
		}
	}

	public List<ActiveMQProducerProxy> createProducerByUrl(String urlName) throws MsgFrameClientException,
			JMSException {
		List<ActiveMQProducerProxy> producerProxyList = new ArrayList<ActiveMQProducerProxy>();
		for (int i = 0; i < this.destinationCfg.getNumber(); i++) {
			MfConfig mfConfig = this.resourcePool.cfg.getParentCfg();
			// Unlike the plain channel, the destination config is not passed when the session is
			// opened.
			javax.jms.Session session = this.resourcePool.getNewTranSession(this.resourcePool.cfg.getName(), urlName);
			producerProxyList.add(new ActiveMQProducerProxy(this.destinationCfg, this.destinationCfg.getName() + "_" + i,
					session, mfConfig, this, this.resourcePool.getConnection(this.resourcePool.cfg.getName(), urlName)));
		}
		return producerProxyList;
	}

	/**
	 * 发送事务消息：随机选取一个producer，并在事务内一直使用
	 */
	public void sendTran(MsgFMessage message, String topic) throws Exception {
		if (producerProxyList.size() > 0) {
			// 随机取得一个producer 并一直使用
			if (producer == null) {
				producer = producerProxyList.get((int) (Math.random() * producerProxyList.size()));
				// Marks the producer as inside a transaction for the calling thread; commit or
				// rollback sets the flag back to false.
				while (!producer.threadLocal.get()) {
					producer.threadLocal.set(true);
				}
			}
			// Every send goes into the same session, so none of these messages is final until
			// commit or rollback is called on it.
			producer.send(this.resourcePool.transMessage(producer.getSession(), message), topic);
		} else {
			// With no producers, the cluster is marked inactive and the send fails, as in the
			// plain channel.
			Constants.MQ_ACTIVE_CLUSTER.put(this.resourcePool.cfg.getName(), false);
			LOG.error("集群" + this.resourcePool.cfg.getName() + "网络断开连接,无法发送消息,请排查");
			throw new MsgFrameClientException("集群" + this.resourcePool.cfg.getName() + "网络断开连接,无法发送消息");
		}
	}

	public boolean commit() throws JMSException {
		boolean commitFlag = true;
		if (producer != null) {
			try {
				producer.getSession().commit();
				// The flag is cleared only after a successful commit; if commit throws, it stays
				// true.
				producer.threadLocal.set(false);
			} catch (JMSException e) {
				commitFlag = false;
				LOG.error("事务消息提交异常");
				// The original exception is logged without its detail and replaced by a new
				// JMSException, so its cause does not reach the caller.
				throw new JMSException("事务消息提交异常");
			}
		}
		return commitFlag;
	}

	public boolean rollback() throws JMSException {
		boolean rollbackFlag = true;
		if (producer != null) {
			try {
				producer.getSession().rollback();
				// A JMS rollback discards every message sent through this session since the last
				// commit.
				producer.threadLocal.set(false);
			} catch (JMSException e) {
				rollbackFlag = false;
				LOG.error("事务消息提交异常");
				throw new JMSException("事务消息提交异常");
			}
		}
		return rollbackFlag;
	}

	@Override
	protected List<ActiveMQProducerProxy> getProducerProxyList() {
		List<ActiveMQProducerProxy> producerProxyList = new ArrayList<ActiveMQProducerProxy>();
		for (Map.Entry<String, List<ActiveMQProducerProxy>> entry : this.resourcePool.producerTranProxyMap.entrySet()) {
			ActiveMQConnection conn = this.resourcePool.sessionMap.get(entry.getKey());
			for (int i = 0; i < entry.getValue().size(); i++) {
				ActiveMQProducerProxy producerProxy = entry.getValue().get(i);
				producerProxy.setConn(conn);
				producerProxyList.add(producerProxy);
			}
		}
		return producerProxyList;
	}
}
