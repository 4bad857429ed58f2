/*
 * Connects the ActiveMQ broker to the producer facade for one cluster. At construction it opens a
 * resource pool for that cluster. For each configured queue and topic assigned to the cluster, it
 * builds a plain channel and a transactional channel, both keyed by destination name. send and
 * sendOrderMsg look up the plain channel, while sendTran, commit and rollback use the
 * transactional one, so a topic's transactional sends are settled through the same channel object.
 * Destinations not mapped to this cluster get no channel, so calls for them send nothing.
 */
package com.ai.msgframe.producer.facade.activemq;

import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.ConfigTool;
import com.ai.msgframe.bean.config.Destinations;
import com.ai.msgframe.bean.config.MsgFDestination;
import com.ai.msgframe.bean.config.Queue;
import com.ai.msgframe.bean.config.Topic;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.message.MsgFMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQMsgForProducer implements IMsgForProducer
{
	private static final Logger LOG = LoggerFactory.getLogger(ActiveMQMsgForProducer.class);
	
	private ActiveMQResourcePool resourcePool;
	
	private Cluster cluster;
	
	public ActiveMQMsgForProducer(Cluster cfg) throws MsgFrameClientException
	{
		// Any failure while building the pool or the channels is logged and rethrown as
		// MsgFrameClientException with the cause attached.
		try
		{
			this.resourcePool = new ActiveMQResourcePool(cfg);
			this.cluster = cfg;
			// The channel maps are field initialisers, which run before this constructor body, so
			// they already exist when init fills them.
			init(cfg);
		}
		catch (Exception e)
		{
			LOG.error("activemq初始化失败", e);
			throw new MsgFrameClientException("activemq初始化失败，失败原因:",e);
		}
	}

	/**
	 * Keyed by destination name, with queues and topics in the same map; topics are added after
	 * queues, so a topic with a queue's name replaces that queue's entry.
	 */
	private final Map<String, MsgFActiveMQChannel> channels = new HashMap<String, MsgFActiveMQChannel>();
	private final Map<String, MsgFActiveMQTranChannel> channelTrans = new HashMap<String, MsgFActiveMQTranChannel>();

	private void init(Cluster config) throws MsgFrameClientException, JMSException
	{

		// The destination lists come from the parent configuration shared by all clusters, so each
		// cluster keeps only the destinations mapped to its own name.
		Destinations destinations = config.getParentCfg().getDestinations();
		List<Topic> topicList = destinations.getTopicList();
		List<Queue> queueList = destinations.getQueueList();
		if (queueList != null && queueList.size() > 0)
		{
			for (Queue queue : destinations.getQueueList())
			{

				// Example: if queue Q1 maps to clusters [A, B], the instance for cluster A
				// registers Q1 and cluster B's instance registers it separately; a name repeated
				// in the list only replaces the same entry.
				List<String> clusterList = ConfigTool.getClusterByTopic(queue.getName(), config.getParentCfg());
				for (String clusterName : clusterList)
				{
					if (clusterName.equals(config.getName()))
					{
						MsgFDestination msgFDestination = new MsgFDestination();
						msgFDestination.setName(queue.getName());
						msgFDestination.setTimeout(queue.getTimeout());
						// Queues are typed clustering and topics broadcasting, and the number
						// comes from the destinations-wide setting, not from the queue.
						msgFDestination.setType("clustering");
						msgFDestination.setNumber(destinations.getNumber());
						channels.put(queue.getName(), new MsgFActiveMQChannel(msgFDestination, resourcePool));
						// Each destination gets two separate channels on the same pool, one for
						// plain sends and one for transactional sends.
						channelTrans.put(queue.getName(), new MsgFActiveMQTranChannel(msgFDestination, resourcePool));
					}
				}
			}
		}
		if (topicList != null && topicList.size() > 0)
		{
			for (Topic topic : destinations.getTopicList())
			{
				List<String> clusterList = ConfigTool.getClusterByTopic(topic.getName(), config.getParentCfg());
				for (String clusterName : clusterList)
				{
					if (clusterName.equals(config.getName()))
					{
						MsgFDestination msgFDestination = new MsgFDestination();
						msgFDestination.setName(topic.getName());
						msgFDestination.setTimeout(topic.getTimeout());
						msgFDestination.setType("broadcasting");
						msgFDestination.setNumber(destinations.getNumber());
						channels.put(topic.getName(), new MsgFActiveMQChannel(msgFDestination, resourcePool));
						channelTrans.put(topic.getName(), new MsgFActiveMQTranChannel(msgFDestination, resourcePool));
					}
				}
			}
		}
	}
	
	/**
	 * An unknown topic is skipped silently. Send errors are logged and thrown to the caller, as
	 * sendOrderMsg lets them propagate.
	 */
	public void send(String topic, MsgFMessage message) throws Exception
	{

		try
		{
			MsgFActiveMQChannel channel = channels.get(topic);
			if (channel != null)
			{
				channel.send(message, topic);
			}
		}
		catch (Exception e)
		{
			LOG.error("发送消息出现异常", e);
			throw e;
		}
	}

	public void sendOrderMsg(String topic, List<MsgFMessage> message) throws Exception
	{
		// Sends the whole list in one channel call; with no channel the list is dropped silently,
		// and errors propagate without being logged.
		MsgFActiveMQChannel channel = channels.get(topic);
		if (channel != null)
		{
			channel.send(message, topic);
		}
	}

	@Override
	public void sendTran(String topic, MsgFMessage message) throws Exception
	{
		// Looks up the transactional map, the same one commit and rollback use; an unknown topic
		// is ignored.
		MsgFActiveMQTranChannel channel = channelTrans.get(topic);
		if (channel != null)
		{
			channel.sendTran(message, topic);
		}
	}

	@Override
	public boolean commit(String topic)
	{
		MsgFActiveMQTranChannel channel = channelTrans.get(topic);
		// With no channel for the topic, the method returns true. A JMSException is printed and
		// returns false.
		boolean commitFlag = true;
		if (channel != null)
		{
			try
			{
				// Commits only this topic's transactional channel; channels of other topics are
				// not touched.
				commitFlag = channel.commit();
			}
			catch (JMSException e)
			{
				e.printStackTrace();
				commitFlag = false;
			}
		}
		return commitFlag;
	}

	@Override
	public boolean rollback(String topic)
	{
		MsgFActiveMQTranChannel channel = channelTrans.get(topic);
		// Same rule as commit: a missing channel returns true, a JMSException returns false.
		boolean rollbackFlag = true;
		if (channel != null)
		{
			try
			{
				rollbackFlag = channel.rollback();
			}
			catch (JMSException e)
			{
				e.printStackTrace();
				rollbackFlag = false;
			}
		}
		return rollbackFlag;
	}

}
