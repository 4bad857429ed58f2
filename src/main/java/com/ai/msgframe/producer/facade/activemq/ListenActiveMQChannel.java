package com.ai.msgframe.producer.facade.activemq;

import com.ai.msgframe.bean.config.MsgFDestination;
import com.ai.msgframe.exception.MsgFrameClientException;

import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;

public abstract class ListenActiveMQChannel{

    /**
     * 发送消息的生产者队列
     */
	protected List<ActiveMQProducerProxy> producerProxyList;

	protected MsgFDestination destinationCfg;
	
	
	protected ActiveMQResourcePool resourcePool;
	
	/**
	 * init is called from this constructor before any subclass field initializers run. Its
	 * exceptions are thrown to the caller, so no channel is built without producers. The list is
	 * synchronized, as transport listener threads remove and add proxies while others send.
	 */
	public ListenActiveMQChannel(MsgFDestination destinationCfg, ActiveMQResourcePool resourcePool)
			throws MsgFrameClientException, JMSException {
		this.resourcePool = resourcePool;
		this.destinationCfg = destinationCfg;

		this.init(destinationCfg, resourcePool);
		this.producerProxyList = Collections.synchronizedList(this.getProducerProxyList());
	}

	/**
	 * initialize the channel.
	 * @param destinationCfg
	 * @param resourcePool
	 * @throws JMSException 
	 * @throws MsgFrameClientException 
	 */
	protected abstract void init(MsgFDestination destinationCfg,ActiveMQResourcePool resourcePool) throws MsgFrameClientException, JMSException;
    
    
    /**
     * <p>
     * Description:移除对应的生产者代理对象
     * </p>
     *
     * @param proxy 待移除的对象
     */
    public void remove(ActiveMQProducerProxy proxy)
    {
    	// Called from transport listener threads when a connection is interrupted. Removal uses
    	// equals, and it takes the proxy out of random retry selection.
    	this.producerProxyList.remove(proxy);    
    }
    
    public void add(ActiveMQProducerProxy proxy){
    	// Appends without a duplicate check.
    	this.producerProxyList.add(proxy);
    }

    
    protected abstract List<ActiveMQProducerProxy> getProducerProxyList();

}
