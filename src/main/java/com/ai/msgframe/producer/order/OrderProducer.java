/*
 * Interface for producers that report whether they are started or closed and send a RocketMQ
 * message through a queue selector given an argument.
 */
package com.ai.msgframe.producer.order;

import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;

public interface OrderProducer {

    public boolean isStarted();

    public boolean isClosed();

    public SendResult send(final Message msg, final MessageQueueSelector selector, final Object arg);
}
