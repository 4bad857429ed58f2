/*
 * Maps a RocketMQ Message to a TransactionStatus when a check is requested.
 */
package com.ai.msgframe.producer.transaction;

import com.alibaba.rocketmq.common.message.Message;

public interface LocalTransactionChecker {
	TransactionStatus check(final Message msg);
}
