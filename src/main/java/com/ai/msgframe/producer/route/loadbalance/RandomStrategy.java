/*
 * Routes each send to a producer chosen at random from the pool. Plain producers come only from
 * clusters flagged active in Constants.MQ_ACTIVE_CLUSTER, while transaction producers come from
 * the whole list. Consumer routing always returns null.
 */
package com.ai.msgframe.producer.route.loadbalance;

import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.facade.IHalfMsgForProducer;
import com.ai.msgframe.facade.IMsgForConsumer;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.producer.resource.ResourceClusterPool;
import com.ai.msgframe.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RandomStrategy extends AbstractStrategy implements
		ILoadBalanceStrategy {

	public RandomStrategy(MfConfig conf, ResourceClusterPool resourcePool) {

		super(conf,resourcePool);
	}

	@Override
	public IMsgForProducer routeProducer() {
		// The list is rebuilt on each call, so changes to the shared active flags take effect on
		// the next route.
		List<IMsgForProducer> producerList = new ArrayList<IMsgForProducer>();

		//选出被激活的集群
		for (Map.Entry<String, IMsgForProducer> e : resourcePool.producers
				.entrySet()) {
			if(Constants.MQ_ACTIVE_CLUSTER.get(e.getKey())){
				producerList.add(e.getValue());
			}
		}

		IMsgForProducer producer = null;
		if(producerList.size() > 0){
			//随机获取list内的producer
			producer = producerList.get((int) (Math.random()*producerList.size()));
		}


		// Returns null when no cluster is active.
		return producer;
	}

	@Override
	public IMsgForConsumer routeConsumer() {
		return null;
	}

	@Override
	public IHalfMsgForProducer routeHalfMsgProducer() {
		// No active-cluster filter here. An empty list throws.
		List<IHalfMsgForProducer> producerList = resourcePool.halfMessageProducers;
		//随机获取list内的半消息producer
		return producerList.get((int) (Math.random()*producerList.size()));
	}

}
