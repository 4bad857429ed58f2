/*
 * Sends RocketMQ transactional (half) messages in two steps through one TransactionMQProducer,
 * which the constructor builds and starts. init works like the plain producer's, but it uses the
 * bare center name as the group and the HALFPRODUCER config section, and it registers the given
 * TransactionCheckListener before start. send delivers the first half and returns its SendResult.
 * The caller later passes that result to commitMessage or rollbackMessage, which sends the second
 * half with the commit or rollback state. transMessage encodes bodies with the same type codes as
 * the plain producer.
 */
package com.ai.msgframe.producer.facade.rocketmq;

import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.RqClientParamParser;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IHalfMsgForProducer;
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
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.message.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQTranMsgForProducer implements IHalfMsgForProducer{
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQTranMsgForProducer.class);
	private TransactionMQProducer producer;
	private IMsgProducerExceptionInterface producerExcep;
	private Cluster cluster;

	public RocketMQTranMsgForProducer(Cluster cluster,TransactionCheckListener tcl) throws MsgFrameClientException{
		init(cluster,tcl);
	}
	
	/**
	 * 初始化生产者实例
	 * @throws MsgFrameClientException 
	 */
	private void init(Cluster cluster,TransactionCheckListener tcl) throws MsgFrameClientException{
		this.cluster = cluster;
		producerExcep = new MsgProducerExceptionImpl(cluster.getParentCfg());
		String centerName = cluster.getParentCfg().getCenterName();
		if(centerName==null) centerName = "defaultcenter";
		// The group is the bare center name, for example "billing" or "defaultcenter", which
		// differs from the plain producer's "<center>_common" group.
		producer = new TransactionMQProducer(centerName);
		producer.setNamesrvAddr(cluster.getUrlList().get(0));
		producer.setInstanceName(centerName+System.currentTimeMillis());
		try {
			Map<String, HashMap<String, String>> paramMap = RqClientParamParser.initConfigFile("com/ai/msgframe/producer/facade/rocketmq/rocketmqConfig.xml");
			Map<String, String> producerMap = paramMap.get("HALFPRODUCER");
			RocketMqUtil.map2Object(producerMap, producer);		
			// The check listener is registered before start(). Because it sits inside this try, a
			// failure here is reported as a config load error.
			producer.setTransactionCheckListener(tcl);
		} catch (Exception e1) {
			LOG.error("加载rocketmq失败！",e1);
			throw new MsgFrameClientException("加载rocketmq失败！,失败原因：",e1);
		}
		try {
			producer.start();
			LOG.info("half消息生产者启动成功！");
		} catch (MQClientException e) {
			LOG.error("初始化half消息生产者失败",e);
			throw new MsgFrameClientException("初始化half消息生产者失败,失败原因：",e);
		}
	}

	public SendResult send(String topic, MsgFMessage message,String relatedId) throws MsgFrameClientException {
		String messageType = MessageCovertUtil.fetchMessageType(message);
		final Message msg = new Message(topic, null, null, transMessage(message, messageType));
		msg.putUserProperty("messageType", messageType);
		try {
			msg.putUserProperty("msgId", UUID.randomUUID().toString());
			// relatedId is optional; when it is null the property is left off the message.
			if(relatedId!=null){
				msg.putUserProperty("relatedId", relatedId);
			}
			// The returned SendResult is the handle that commitMessage or rollbackMessage needs
			// later to finish this message.
			return producer.sendHalfMessageOne(msg);
		} catch (Exception e) {
			try{
				// A failure while saving the exception is only logged, so the caller still
				// receives the original send failure, wrapped in MsgFrameClientException.
				producerExcep.saveException(msg.getUserProperty("msgId"), MessageCovertUtil.CovertToBean(msg), topic, e.toString());
			}catch(Exception e1){
				LOG.error("异常消息持久化失败",e1);
			}
			LOG.error("发送half事务消息失败",e);
			throw new MsgFrameClientException("发送half事务消息异常",e);
		}
	}
	
	public boolean commitMessage(SendResult sendResult){
		try {
			// Exceptions from the second step are printed to standard error and not rethrown to
			// the caller.
			producer.sendHalfMessageSecond(sendResult, LocalTransactionState.COMMIT_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean rollbackMessage(SendResult sendResult){
		try {
			// Same as commitMessage but with ROLLBACK_MESSAGE, which tells the broker to discard
			// the half message.
			producer.sendHalfMessageSecond(sendResult, LocalTransactionState.ROLLBACK_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public byte[] transMessage(MsgFMessage message, String type) {
		byte[] contents = null;
		// Same encoding as the plain producer: "1" is text bytes in the default charset, "2" and
		// "4" are a serialized object or map, and "3" is raw bytes. Any other code gives a null
		// body.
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

	

}
