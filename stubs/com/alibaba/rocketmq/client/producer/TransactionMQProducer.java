/*
 * STAND-IN, not the published class. The producer code calls sendHalfMessageOne and
 * sendHalfMessageSecond, which no published com.alibaba.rocketmq client offers. This class takes
 * the jar's place (it is compiled into the project's classes, ahead of the jar on the class path)
 * with the members the project and the client call, and hands the work on to the real 3.2.6
 * client: the first phase sends the prepared ("half") message, the second ends the transaction
 * through the client's private DefaultMQProducerImpl.endTransaction.
 */
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageAccessor;
import com.alibaba.rocketmq.common.message.MessageConst;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TransactionMQProducer extends DefaultMQProducer
{
	private TransactionCheckListener transactionCheckListener;

	private int checkThreadPoolMinSize = 1;

	private int checkThreadPoolMaxSize = 1;

	private int checkRequestHoldMax = 2000;

	public TransactionMQProducer(String producerGroup)
	{
		super(producerGroup);
	}

	@Override
	public void start() throws MQClientException
	{
		defaultMQProducerImpl.initTransactionEnv();
		super.start();
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
		defaultMQProducerImpl.destroyTransactionEnv();
	}

	/**
	 * 第一阶段：发送预处理（半）消息，消费者在第二阶段提交前看不到它
	 */
	public SendResult sendHalfMessageOne(Message msg) throws Exception
	{
		MessageAccessor.putProperty(msg, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
		MessageAccessor.putProperty(msg, MessageConst.PROPERTY_PRODUCER_GROUP, getProducerGroup());
		return send(msg);
	}

	/**
	 * 第二阶段：按状态提交或回滚第一阶段发送的消息
	 */
	public void sendHalfMessageSecond(SendResult sendResult, LocalTransactionState state) throws Exception
	{
		Method end = DefaultMQProducerImpl.class.getDeclaredMethod("endTransaction", SendResult.class,
				LocalTransactionState.class, Throwable.class);
		end.setAccessible(true);
		try
		{
			end.invoke(defaultMQProducerImpl, sendResult, state, null);
		}
		catch (InvocationTargetException e)
		{
			throw (Exception) e.getCause();
		}
	}

	public TransactionCheckListener getTransactionCheckListener()
	{
		return transactionCheckListener;
	}

	public void setTransactionCheckListener(TransactionCheckListener transactionCheckListener)
	{
		this.transactionCheckListener = transactionCheckListener;
	}

	public int getCheckThreadPoolMinSize()
	{
		return checkThreadPoolMinSize;
	}

	public int getCheckThreadPoolMaxSize()
	{
		return checkThreadPoolMaxSize;
	}

	public int getCheckRequestHoldMax()
	{
		return checkRequestHoldMax;
	}
}
