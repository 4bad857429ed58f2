package com.ai.msgframe.producer.facade.activemq;

import com.ai.msgframe.util.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听生产端与服务器的连接情况，重新连接
 */
class MsgProducerTransportListener implements TransportListener{
	/**
	 * One listener per connection. conIndex is the same "<cfgName>_<j>" key the producer maps use.
	 */
	private static transient Logger log = LoggerFactory.getLogger(MsgProducerTransportListener.class);
	private final String conIndex;
	Map<String,List<ActiveMQProducerProxy>> producerMap;
	//存放意外连接断开的生产者
	Map<String,List<ActiveMQProducerProxy>> producerListenMap = new HashMap<String,List<ActiveMQProducerProxy>>();
	String conUrl;
	MsgProducerTransportListener(ActiveMQConnection cConn,Map<String, ActiveMQConnection> conMap,
			String connectionIndex,Map<String,List<ActiveMQProducerProxy>> producerProxyMap){
		conIndex=connectionIndex;
		producerMap=producerProxyMap;
		conUrl=cConn.getTransport().toString();
	}
	/**
     * Called <b>after</b> the Transport has recreated its connection to the remote
     * peer.
     */
	@Override
	public void transportResumed() {
		log.info("生产者与服务器重新恢复连接");
		// Restores the parked list only if nothing has been put under the key in the meantime.
		if(this.producerListenMap.get(conIndex)!=null && this.producerMap.get(conIndex)==null){
			this.producerMap.put(conIndex, this.producerListenMap.get(conIndex));
		}
		// Dropping the last two characters turns "c1_0" into the cluster name "c1". This holds
		// only while the index suffix is one digit.
		Constants.MQ_ACTIVE_CLUSTER.put(conIndex.substring(0, conIndex.length()-2), true);
	}
	/**
     * Called <b>before</b> the Transport has closed its connection to the remote
     * peer. After this callback, any attempt to send a Command or to get the remote
     * peer information should result in an IOException saying the connection is
     * closed, until {@link TransportListener#transportResumed()} is called.
     */
	@Override
	public void transportInterupted() {
		// Parks the list and then removes it, so getProducerProxyList skips this connection's
		// producers until transportResumed puts them back.
		this.producerListenMap.put(conIndex, this.producerMap.get(conIndex));
		this.producerMap.remove(conIndex);
		log.error("transportInterupted,生产者与服务器"+conUrl+"连接发生中断......");
		
	}
	/**
     * Called to process a command that is meant to be processed by the listener
     * instead of the transport.
     */
	@Override
	public void onCommand(Object command) {
		
	}
	/**
     * Called when an exception occurs inside the transport, like when the
     * transport fails
     */
	@Override
	public void onException(IOException error) {
		
	}

}
