/*
 * Sends messages through one producer that the shared load-balance strategy picks for each
 * instance, and has a second path that writes messages through a database send service for a later
 * commit or rollback. The configuration from producerConfig.xml, the strategy and the optional
 * asynchronous send-log container are static and built once when the class loads. send and
 * sendOrderMsg give each message a fresh UUID before passing it to the routed producer. sendByTran
 * and sendOrderMsg then queue send-log records when log persistence is on with log type "db".
 */
package com.ai.msgframe.producer.client;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.bean.config.MfConfigXmlParser;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.facade.IMsgForTxProducer;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.persistence.task.AsynContainer;
import com.ai.msgframe.persistence.task.MsgProducerSendLogTaskImpl;
import com.ai.msgframe.producer.factory.MsgProducerFactory;
import com.ai.msgframe.producer.resource.ResourceClusterPool;
import com.ai.msgframe.producer.route.loadbalance.ILoadBalanceStrategy;
import com.ai.msgframe.producer.route.loadbalance.RandomStrategy;
import com.ai.msgframe.producer.services.impl.ProducerMsgSendImpl;
import com.ai.msgframe.producer.services.interfaces.IProducerMsgSendInterface;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfProducerClient implements IMsgForProducer,IMsgForTxProducer
{
	private final  static Logger log = LoggerFactory.getLogger(MfProducerClient.class);
	
	/**
	 * Database send service used by sendByTran, commit and rollback when the storage type is "db";
	 * each client instance creates its own.
	 */
	private final IProducerMsgSendInterface producerDbMsg =new ProducerMsgSendImpl();

	/**
	 * Picked once when the instance is built; the static block has already run by then, so
	 * strategy is set here.
	 */
	private final IMsgForProducer producer = strategy.routeProducer();

	private static MfConfig config;
	
	private static ILoadBalanceStrategy strategy;
	
	private static  AsynContainer producerAsynContainer;

	static
	{
		try
		{
			config =new MfConfigXmlParser().initConfigFile("producerConfig.xml");
			ResourceClusterPool pool = new ResourceClusterPool(config, new MsgProducerFactory());
			strategy = new RandomStrategy(config, pool);
			// The log container is created only under this condition, and saveLogMessage checks
			// the same condition before using it, so it is never used while null.
			if(config.isLogPersistence()&&"db".equals(config.getLogType()))
			{
				producerAsynContainer = new AsynContainer(5, 20000, MsgProducerSendLogTaskImpl.class);
			}		
		}
		catch(MsgFrameClientException e)
		{
			// A configuration error ends the JVM with status -1; runtime exceptions are not caught
			// here and make class initialisation fail instead.
			log.error("msgFrame_ProducerException:初始化配置文件数据错误,系统停止",e);
			System.exit(-1);
		}	
	}

	public boolean commit()
	{
		// Stays false for any storage type other than "db", and when the service throws, because
		// the exception is logged and not rethrown.
		boolean commitFlag = false;
		try
		{
			if (config.getStorageType().equals("db"))
			{
				commitFlag = producerDbMsg.commit();
			}
			else
				if (config.getStorageType().equals("cache"))
				{

				}
		}
		catch (Exception e)
		{
			log.error("数据提交异常", e);
		}
		return commitFlag;
	}

	public boolean rollback()
	{
		// Same rule as commit: false unless the storage type is "db" and the service's rollback
		// returns true.
		boolean rollbackFlag = false;
		try
		{
			if (config.getStorageType().equals("db"))
			{
				rollbackFlag = producerDbMsg.rollback();
			}
			else
				if (config.getStorageType().equals("cache"))
				{

				}
		}
		catch (Exception e)
		{
			log.error("数据回滚异常", e);
		}
		return rollbackFlag;
	}

	public void send(String topic, MsgFMessage message) throws Exception
	{
		// Overwrites any id the caller set; unlike sendByTran and sendOrderMsg, this path writes
		// no send-log record.
		message.setMsgId(UUID.randomUUID().toString());
		producer.send(topic, message);
	}

	@Override
	public void sendTran(String topic, MsgFMessage message) throws Exception
	{
	}
	
	public void sendByTran(String topic, MsgFMessage message)throws Exception{
		if (config.getStorageType().equals("db")) {
			producerDbMsg.send(topic, message);
		}
		else{
			 if (config.getStorageType().equals("cache"))
			 {
			 
			 }
		}
		// No id is assigned on this path, so the log record is keyed by whatever id the message
		// already carries.
		saveLogMessage(topic, message);
	}

	public void sendOrderMsg(String topic, List<MsgFMessage> message) throws Exception
	{
		for (MsgFMessage msg : message)
		{
			// Ids are set on every message before the batch is sent, so the log records written
			// afterwards can be keyed by them.
			msg.setMsgId(UUID.randomUUID().toString());
		}
		producer.sendOrderMsg(topic, message);
		// Runs only if the ordered send did not throw, so a failed send leaves no log records.
		saveLogMessage(topic, message);
	}
	
	/**
	 * 保存日志
	 * @param topic
	 * @param message
	 * @throws Exception
	 */
	private void saveLogMessage(String topic,MsgFMessage message)throws Exception{
		// Failures while building or queueing the record are logged and swallowed, so logging
		// never makes the caller's send fail.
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

	@Override
	public boolean commit(String topic)
	{
		// Always returns false and touches no producer; per-topic commit is done through
		// MfProducerTranClient.
		return false;
	}

	@Override
	public boolean rollback(String topic)
	{
		return false;
	}
	
}
