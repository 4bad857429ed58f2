package com.ai.msgframe.producer.route.loadbalance;

import com.ai.msgframe.facade.IHalfMsgForProducer;
import com.ai.msgframe.facade.IMsgForConsumer;
import com.ai.msgframe.facade.IMsgForProducer;

/**
 * 负载均衡亦或故障切换策略
 */
public interface ILoadBalanceStrategy {

    /**
     * 路由生产者
     * @return
     */
    public IMsgForProducer routeProducer();

    /**
     * 路由半生产者
     * @return
     */
    public IHalfMsgForProducer routeHalfMsgProducer();

    /**
     * 路由消费者
     * @return
     */
    public IMsgForConsumer routeConsumer();
}
