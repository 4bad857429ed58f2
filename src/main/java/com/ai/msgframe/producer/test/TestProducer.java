/*
 * Submits one task to a 20-thread pool. The task sends the same text message to order_test three
 * times through a transactional client, waits six seconds, then calls rollback for order_test. Any
 * exception is printed and ends the task.
 */
package com.ai.msgframe.producer.test;

import com.ai.msgframe.message.MsgFTextMessage;
import com.ai.msgframe.producer.client.MfProducerTranClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestProducer {

	private static final ExecutorService pool = Executors
			.newFixedThreadPool(20);

	public static void main(String[] args) throws Exception {
		// With a bound of 1, only one task is submitted, so only one pool thread does any work.
		for (int i = 0; i < 1; i++) {
			pool.submit(new ProducerTest(i));
		}
		// The pool runs the submitted task, then its threads end.
		pool.shutdown();
	}

	/**
	 * It is handed to the pool as a Runnable, so a pool thread runs it and start is never called
	 * on it.
	 */
	static class ProducerTest extends Thread implements Runnable {
		private final int index;

		public ProducerTest(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			try {
				MsgFTextMessage message_order = new MsgFTextMessage();
				message_order.setText("订单模块发送内容+我是第一："
						+ "_");
				MfProducerTranClient client = new MfProducerTranClient();
				// The same message object is passed to all three calls.
				client.sendTran("order_test", message_order);
				client.sendTran("order_test", message_order);
				client.sendTran("order_test", message_order);
				System.out.println("发送成功");

				// This leaves six seconds between the last send and the rollback call.
				Thread.sleep(6000);
				client.rollback("order_test");
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

}
