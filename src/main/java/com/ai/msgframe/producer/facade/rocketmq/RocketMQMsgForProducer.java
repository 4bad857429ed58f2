/*
 * Sends plain and key-ordered messages through one RocketMQ DefaultMQProducer, which the
 * constructor builds and starts. init names the producer group and uses the first cluster URL as
 * the name server. It then applies the PRODUCER section of a classpath config file and starts the
 * producer; any failure there aborts construction with MsgFrameClientException. send and
 * sendOrderMsg both encode the body with transMessage according to the framework message type and
 * tag the message with that type and a random msgId. On a failed send they store the message
 * through the exception store instead of throwing.
 */
package com.ai.msgframe.producer.facade.rocketmq;

import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.RqClientParamParser;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.message.MsgFByteMessage;
import com.ai.msgframe.message.MsgFMapMessage;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;
import com.ai.msgframe.persistence.IMsgProducerExceptionInterface;
import com.ai.msgframe.producer.services.impl.MsgProducerExceptionImpl;
import com.ai.msgframe.util.MessageCovertUtil;
import com.ai.msgframe.util.MsgUtil;
import com.ai.msgframe.util.RocketMqUtil;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQMsgForProducer implements IMsgForProducer{
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQMsgForProducer.class);
	private DefaultMQProducer producer;
	private IMsgProducerExceptionInterface producerExcep;
	private Cluster cluster;
	@Override
	public void send(String topic, MsgFMessage message) throws Exception {
		// The type code returned here selects the body encoding in transMessage and is also sent
		// as the messageType user property.
		String messageType = MessageCovertUtil.fetchMessageType(message);
		final Message msg = new Message(topic, null, null, transMessage(message, messageType));
		msg.putUserProperty("messageType", messageType);
		// A fresh random msgId is the key under which a failed send is saved.
		msg.putUserProperty("msgId", UUID.randomUUID().toString());
		try {
			producer.send(msg);
		} catch (Exception e) {
			// Send failures are not rethrown. The caller returns normally, and the message is only
			// saved with the exception text and logged.
			producerExcep.saveException(msg.getUserProperty("msgId"), MessageCovertUtil.CovertToBean(msg), topic, e.toString());
			LOG.error("发送失败！",e);
		}
	}

	/**
	 * 初始化生产者实例
	 * @throws MsgFrameClientException 
	 */
	private void init(Cluster cluster) throws MsgFrameClientException{
		this.cluster = cluster;
		producerExcep = new MsgProducerExceptionImpl(cluster.getParentCfg());
		// The group is "<centerName>_common", which keeps it apart from the transactional
		// producer's group, the bare center name ("defaultcenter" when it is null).
		String centerName = cluster.getParentCfg().getCenterName();
		// For example, center name "billing" gives group "billing_common", while a null name gives
		// "defaultcenter_common".
		if(centerName==null) centerName = "defaultcenter";
		centerName = centerName+"_common";
		producer = new DefaultMQProducer(centerName);
		// Only the first URL in the cluster list is used as the name server address.
		producer.setNamesrvAddr(cluster.getUrlList().get(0));
		// Appending the current time in milliseconds gives each producer built in this JVM its own
		// instance name, unless two are built in the same millisecond.
		producer.setInstanceName(centerName+System.currentTimeMillis());
		try {
			Map<String, HashMap<String, String>> paramMap = RqClientParamParser.initConfigFile("com/ai/msgframe/producer/facade/rocketmq/rocketmqConfig.xml");
			Map<String, String> producerMap = paramMap.get("PRODUCER");
			// Values from the config section are copied onto the producer before start(), which is
			// when they take effect.
			RocketMqUtil.map2Object(producerMap, producer);
		} catch (Exception e1) {
			LOG.error("加载rocketmq失败！",e1);
			throw new MsgFrameClientException("加载rocketmq失败！,失败原因：",e1);
		}
		try {
			producer.start();
			LOG.info("生产者启动成功！");
		} catch (MQClientException e) {
			LOG.error("初始化生产者失败",e);
			throw new MsgFrameClientException("初始化生产者失败,失败原因：",e);
		}
	}
	public RocketMQMsgForProducer(Cluster cluster) throws MsgFrameClientException{
		init(cluster);
	}

	public Object sendOrderMsg(String topic, String keyword, MsgFMessage message) throws Exception {
		String messageType = MessageCovertUtil.fetchMessageType(message);
		final Message msg = new Message(topic, null, null, transMessage(message, messageType));
		msg.putUserProperty("messageType", messageType);
		msg.putUserProperty("msgId", UUID.randomUUID().toString());
		try {
			producer.send(msg, new MessageQueueSelector() {
                @Override
                public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
                    // 按keyword选取队列，保证同一keyword的消息有序
                    int index = Math.abs(String.valueOf(arg).hashCode() % mqs.size());
                    // The keyword's hash modulo the queue count picks the queue, so one keyword
                    // always maps to one queue; Math.abs keeps a negative remainder in range.
                    // "abc" hashes to 96354, and with 4 queues 96354 % 4 = 2, so it goes to queue
                    // 2. A null keyword becomes the string "null".
                    return mqs.get(index);
                }
            }, keyword);
		} catch (Exception e) {
			producerExcep.saveException(msg.getUserProperty("msgId"), MessageCovertUtil.CovertToBean(msg), topic, e.toString());
			LOG.error("发送失败！",e);
		}
		// Always returns null: no send result is passed back, and failures are handled as in send.
		return null;
	}

	public byte[] transMessage(MsgFMessage message, String type) {
		byte[] contents = null;
		// Type codes: "1" is text turned into bytes in the platform default charset, "2" a
		// serialized object, "3" a raw byte array and "4" a serialized map. Any other code leaves
		// the body null.
		if ("2".equals(type)) {
			contents = MsgUtil.serialize(((MsgFObjectMessage) message).getMsg());
		} else if ("1".equals(type)) {
			contents = ((MsgFTextMessage) message).getText().getBytes();
		} else if ("3".equals(type)) {
			contents = ((MsgFByteMessage) message).getBytearray();
		} else if ("4".equals(type)) {
			contents = MsgUtil.serialize(((MsgFMapMessage) message).getMapmessage());
		}
		return contents;
	}

	@Override
	public void sendOrderMsg(String topic, List<MsgFMessage> message) throws Exception {
	}

	@Override
	public void sendTran(String topic, MsgFMessage message) throws Exception {
	}

	@Override
	public boolean commit(String topic) {
		return false;
	}

	@Override
	public boolean rollback(String topic) {
		return false;
	}


}
