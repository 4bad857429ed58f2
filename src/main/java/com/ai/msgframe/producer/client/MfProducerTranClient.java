/*
 * Provides the per-topic transactional side of the producer: sendTran, commit and rollback each
 * pass straight to one producer that the load-balance strategy picks at construction. Like
 * MfProducerClient, it loads producerConfig.xml and builds the resource pool and strategy once in
 * a static block. It creates the send-log container only when log persistence is on with log type
 * "db". Callers send with sendTran and then call commit or rollback with the same topic on the
 * same instance, so the call reaches the same routed producer and its state for that topic.
 */
package com.ai.msgframe.producer.client;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.bean.config.MfConfigXmlParser;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.persistence.task.AsynContainer;
import com.ai.msgframe.persistence.task.MsgProducerSendLogTaskImpl;
import com.ai.msgframe.producer.factory.MsgProducerFactory;
import com.ai.msgframe.producer.resource.ResourceClusterPool;
import com.ai.msgframe.producer.route.loadbalance.ILoadBalanceStrategy;
import com.ai.msgframe.producer.route.loadbalance.RandomStrategy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  MfProducerTranClient implements IMsgForProducer
{
	private final  static Logger log = LoggerFactory.getLogger(MfProducerClient.class);

	/**
	 * Assigned only here, so every sendTran, commit and rollback on one instance reaches the same
	 * routed producer.
	 */
	private  IMsgForProducer producer = strategy.routeProducer();

	private static MfConfig config;
	
	private static ILoadBalanceStrategy strategy;
	
	private static AsynContainer producerAsynContainer;

	static
	{
		try
		{
			config =new MfConfigXmlParser().initConfigFile("producerConfig.xml");
			ResourceClusterPool pool = new ResourceClusterPool(config, new MsgProducerFactory());
			strategy = new RandomStrategy(config, pool);
			// The log container exists only when persistence is on with log type "db"; the
			// saveLogMessage methods test the same condition before touching it.
			if(config.isLogPersistence()&&"db".equals(config.getLogType()))
			{
				producerAsynContainer = new AsynContainer(5, 20000, MsgProducerSendLogTaskImpl.class);
			}
		}
		catch(MsgFrameClientException e)
		{
			log.error("初始化配置文件数据错误,系统停止",e);
			// A configuration error ends the JVM with status -1, so no instance can be built
			// without a strategy.
			System.exit(-1);
		}
	}

	
	/**
	 * An exception during commit is logged and returns false, as rollback does.
	 */
	public boolean commit(String topic)
	{
		// The initial true is always replaced, either by the producer's result or by false in the
		// catch.
		boolean commitFlag = true;
		try
		{
			 commitFlag= producer.commit(topic);
		}
		catch (Exception e)
		{
			log.error("数据提交异常", e);
			commitFlag = false;
		}
		return commitFlag;
	}
	

	public boolean rollback(String topic)
	{
		// Stays false only if the producer's rollback throws; otherwise the producer's own result
		// is returned unchanged.
		boolean rollbackFlag = false;
		try
		{
			rollbackFlag = producer.rollback(topic);
		}
		catch (Exception e)
		{
			log.error("数据回滚异常", e);
		}
		return rollbackFlag;
	}

	@Override
	public void send(String topic, MsgFMessage message) throws Exception
	{
	}

	@Override
	public void sendOrderMsg(String topic, List<MsgFMessage> message) throws Exception
	{
	}


	@Override
	public void sendTran(String topic, MsgFMessage message) throws Exception
	{
		// Assigns no message id and writes no log record; the message reaches the routed producer
		// exactly as given.
		producer.sendTran(topic, message);
	}
	
	/**
	 * 保存日志
	 * @param topic
	 * @param message
	 * @throws Exception
	 */
	private void saveLogMessage(String topic,MsgFMessage message)throws Exception{
		// Returns early when persistence is off; any failure is logged and swallowed so it does
		// not reach the caller.
		try{
			if(!config.isLogPersistence()){
				return;
			}
			if(config.isLogPersistence() && "db".equals(config.getLogType())){
                   BOMsgSendLogBean bean = new BOMsgSendLogBean();
                   bean.setMfConfig(config);
                   bean.setMsgId(message.getMsgId());
                   bean.setTopic(topic);
                   producerAsynContainer.insert(message.getMsgId(), bean);
			}
		}catch(Exception e){
			log.error("日志消息持久化异常",e);
		}
	}
	
	
	/**
	 * 保存日志
	 * @param topic
	 * @param message
	 * @throws Exception
	 */
	private void saveLogMessage(String topic,List<MsgFMessage> message)throws Exception{
		// Queues one record per message, keyed by its id; an exception partway stops the loop, and
		// the records already queued stay queued.
		try{
			if(!config.isLogPersistence()){
				return;
			}
			if(config.isLogPersistence() && "db".equals(config.getLogType())){
				for(MsgFMessage msg:message){
              	   BOMsgSendLogBean bean = new BOMsgSendLogBean();
                   bean.setMfConfig(config);
                   bean.setMsgId(msg.getMsgId());
                   bean.setTopic(topic);
                   producerAsynContainer.insert(msg.getMsgId(), bean);
				}
			}
		}catch(Exception e){
			log.error("日志消息持久化异常",e);
		}
	}

	
}
