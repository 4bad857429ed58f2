/*
 * Builds and drives the non-transactional ActiveMQ producers for one destination. init calls
 * createProducerByUrl once per cluster URL under the key "<clusterName>_<j>" and stores each list
 * in the pool's producerProxyMap. Each list holds destinationCfg.getNumber() producers, each on a
 * new session of its own but sharing that URL's connection. getProducerProxyList flattens the map
 * across all URLs. Both send methods pick a producer at random from producerProxyList; when that
 * list is empty they mark the cluster inactive in Constants.MQ_ACTIVE_CLUSTER and throw.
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
public class MsgFActiveMQChannel extends ListenActiveMQChannel {

	private static final Logger LOG = LoggerFactory.getLogger(MsgFActiveMQChannel.class);

	public MsgFActiveMQChannel(MsgFDestination destination, ActiveMQResourcePool resourcePool) 
			throws MsgFrameClientException, JMSException {
		super(destination, resourcePool);
	}

	@Override
	protected void init(MsgFDestination destinationCfg, ActiveMQResourcePool resourcePool)
			throws MsgFrameClientException, JMSException {
		// With two URLs and getNumber() of 3, this builds keys name_0 and name_1, each mapped to
		// three producers, six in all.
		for (int j = 0; j < resourcePool.getClusterSize(); j++) {
			List<ActiveMQProducerProxy> producerProxyList = this.createProducerByUrl(resourcePool.cfg.getName() + "_"
					+ j);
			this.resourcePool.producerProxyMap.put(resourcePool.cfg.getName() + "_" + j, producerProxyList);
		}
	}

	public List<ActiveMQProducerProxy> createProducerByUrl(String urlName) throws MsgFrameClientException,
			JMSException {
		List<ActiveMQProducerProxy> producerProxyList = new ArrayList<ActiveMQProducerProxy>();
		for (int i = 0; i < this.destinationCfg.getNumber(); i++) {
			MfConfig mfConfig = this.resourcePool.cfg.getParentCfg();
			javax.jms.Session session = this.resourcePool.getNewSession(this.resourcePool.cfg.getName(),
					destinationCfg, urlName);
			// Producer names use only the destination name and the loop index, so every URL's list
			// repeats the names dest_0, dest_1 and so on.
			producerProxyList.add(new ActiveMQProducerProxy(this.destinationCfg, this.destinationCfg.getName() + "_" + i,
					session, mfConfig, this, this.resourcePool.getConnection(this.resourcePool.cfg.getName(), urlName)));
		}
		return producerProxyList;
	}

	/**
	 * 发送消息：随机选取一个producer发送该消息
	 */
	public void send(MsgFMessage message, String topic) throws Exception {
		try {
			if (producerProxyList.size() > 0) {
				// 随机取得一个producer
				ActiveMQProducerProxy producer = producerProxyList.get((int) (Math.random() * producerProxyList.size()));
				// Math.random() is below 1, so the index runs from 0 to size-1; with 3 producers
				// it is 0, 1 or 2. The message is converted against the chosen producer's own
				// session.
				producer.send(this.resourcePool.transMessage(producer.getSession(), message),topic);
			}else{
				// With no producers left, the cluster is flagged inactive for other senders and the
				// send fails.
				Constants.MQ_ACTIVE_CLUSTER.put(this.resourcePool.cfg.getName(), false);
				LOG.error("集群"+this.resourcePool.cfg.getName()+"网络断开连接,无法发送消息,请排查");
				throw new MsgFrameClientException("集群"+this.resourcePool.cfg.getName()+"网络断开连接,无法发送消息");
			}
		} catch (Exception e) {
			// The exception is logged here and rethrown unchanged, so callers still receive it.
			LOG.error("发送消息出现异常", e);
			throw e;
		}
	}
	
	/**
	 * All messages go through one producer in list order. Each sendOrder call gets the id returned
	 * by the previous one, starting from null. As in the single send, exceptions propagate.
	 */
	public void send(List<MsgFMessage> message, String topic) throws Exception {
		if (producerProxyList.size() > 0) {
			// 随机取得一个producer
			ActiveMQProducerProxy producer = producerProxyList.get((int) (Math.random() * producerProxyList.size()));
			String jmsMessageIdString = null;
			// When producers exist, a null or empty list sends nothing and raises no error.
			if(message!=null && message.size()>0){
				for(int i=0;i<message.size();i++){
					MsgFMessage msg = message.get(i);
					jmsMessageIdString = producer.sendOrder(this.resourcePool.transMessage(producer.getSession(), msg),jmsMessageIdString ,topic);
				}
			}
		}else {
			Constants.MQ_ACTIVE_CLUSTER.put(this.resourcePool.cfg.getName(), false);
			LOG.error("集群网络断开连接,无法发送消息");
			throw new MsgFrameClientException("集群"+this.resourcePool.cfg.getName()+"网络断开连接,无法发送消息");
		}
	}

	@Override
	protected List<ActiveMQProducerProxy> getProducerProxyList() {
		List<ActiveMQProducerProxy> producerProxyList = new ArrayList<ActiveMQProducerProxy>();
		for (Map.Entry<String, List<ActiveMQProducerProxy>> entry : this.resourcePool.producerProxyMap.entrySet()) {
			ActiveMQConnection conn = this.resourcePool.sessionMap.get(entry.getKey());
			for (int i = 0; i < entry.getValue().size(); i++) {
				ActiveMQProducerProxy producerProxy = entry.getValue().get(i);
				// The connection is set again on every call, so each flattened list carries the
				// connection currently stored for that URL key.
				producerProxy.setConn(conn);
				producerProxyList.add(producerProxy);
			}
		}
		return producerProxyList;
	}
}
