/*
 * Sends 10000 text messages to order_test through one client, reusing one message object and one
 * fixed id, and pausing three seconds after each send.
 */
package com.ai.msgframe.producer.test;

import com.ai.msgframe.message.MsgFTextMessage;
import com.ai.msgframe.producer.client.MfProducerClient;

public class ProducerTest1 {
	public static void main(String[] args) throws Exception {

		MfProducerClient client = new MfProducerClient();
		MsgFTextMessage message_order = new MsgFTextMessage();

		for (int i = 0; i < 10000; i++) {
			message_order.setText("订单模块发送内容：_" + i);
			message_order.setMsgId("sssssssssssssss");
			// This is printed before the send call, so it appears even if the send then throws.
			System.out.println("发送成功" + i);
			// 默认方式发送
			client.send("order_test", message_order);

			Thread.sleep(3000);

		}
	}

}
