/*
 * Builds one producer per configured cluster, keyed by cluster name, for routing strategies to
 * choose among. One constructor creates plain producers and marks every cluster active in the
 * shared Constants.MQ_ACTIVE_CLUSTER map. The other creates only transaction producers and touches
 * neither that map nor the producers map. Factory failures propagate out of the constructor and
 * leave the pool partly filled.
 */
package com.ai.msgframe.producer.resource;

import com.ai.msgframe.adapt.IMsgProducerFactory;
import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IHalfMsgForProducer;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.util.Constants;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceClusterPool {

	private MfConfig config;
	private IMsgProducerFactory producerFactory;

	public ResourceClusterPool(MfConfig config,
							   IMsgProducerFactory producerFactory) throws MsgFrameClientException{
		this.config = config;
		this.producerFactory = producerFactory;
		init();
	}

	public ResourceClusterPool(MfConfig config,
			IMsgProducerFactory producerFactory,
			TransactionCheckListener tcl) throws MsgFrameClientException{
		this.config = config;
		this.producerFactory = producerFactory;
		//调用初始化Producer方法
		initTranProducer(tcl);
	}

	/**
	 * Field initializers run before the constructor body, so this map and the list below already
	 * exist when init or initTranProducer fills them.
	 */
	public Map<String, IMsgForProducer> producers = new HashMap<String, IMsgForProducer>();

	public List<IHalfMsgForProducer> halfMessageProducers = new ArrayList<IHalfMsgForProducer>();

	private void init() throws MsgFrameClientException{
		// Two clusters that share a name overwrite each other in both the producers map and the
		// active map, leaving one producer.
		for (Map.Entry<String, Cluster> e : config.getClusterList().entrySet()) {
			//每个集群的状态初始化一下
			Constants.MQ_ACTIVE_CLUSTER.put(e.getValue().getName(), true);
			//调用工厂方法生成MsgProducer，并放入列表中
			producers.put(e.getValue().getName(), producerFactory.createProducer(e.getValue()));
		}
	}

	private void initTranProducer(TransactionCheckListener tcl) throws MsgFrameClientException{

		for (Map.Entry<String, Cluster> e : config.getClusterList().entrySet()) {
			//调用工厂方法生成MsgProducer，并放入列表中
			IHalfMsgForProducer halfProducer = producerFactory.createTransactionProducer(e.getValue(),tcl);
			// activemq clusters get no transaction producer (null), so only the ones made are added.
			if(halfProducer != null) halfMessageProducers.add(halfProducer);
		}
	}
}
