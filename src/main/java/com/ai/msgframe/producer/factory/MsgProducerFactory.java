/*
 * Picks the producer implementation for a cluster from its type string, matched exactly and
 * case-sensitively. "rocketmq" and "activemq" give plain producers, but only "rocketmq" gives a
 * transaction producer. Any other type, null included, raises the R90000 client exception.
 */
package com.ai.msgframe.producer.factory;

import com.ai.msgframe.adapt.IMsgProducerFactory;
import com.ai.msgframe.bean.config.Cluster;
import com.ai.msgframe.exception.ExceptionCodeEnum;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.facade.IHalfMsgForProducer;
import com.ai.msgframe.facade.IMsgForProducer;
import com.ai.msgframe.producer.facade.activemq.ActiveMQMsgForProducer;
import com.ai.msgframe.producer.facade.rocketmq.RocketMQMsgForProducer;
import com.ai.msgframe.producer.facade.rocketmq.RocketMQTranMsgForProducer;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;

public class MsgProducerFactory implements IMsgProducerFactory {

    @Override
    public IMsgForProducer createProducer(Cluster cluster) throws MsgFrameClientException {
       // The literal comes first, so a null type falls through to the exception instead of failing
       // here.
       if("rocketmq".equals(cluster.getType())){
           return new RocketMQMsgForProducer(cluster);
       }else if("activemq".equals(cluster.getType())){
           return new ActiveMQMsgForProducer(cluster);
       }else {
           throw new MsgFrameClientException(ExceptionCodeEnum.R90000);
       }
    }

    @Override
    public IHalfMsgForProducer createTransactionProducer(Cluster cluster, TransactionCheckListener tcl)
            throws MsgFrameClientException {
        // An activemq cluster gets null here rather than an exception, so callers must skip null
        // results, as ResourceClusterPool does.
        if("rocketmq".equals(cluster.getType())){
            return new RocketMQTranMsgForProducer(cluster,tcl);
        }else if("activemq".equals(cluster.getType())){
            //TODO activemq做详细讨论，目前没有半消息
            return null;
        }else {
            throw new MsgFrameClientException(ExceptionCodeEnum.R90000);
        }
    }
}
