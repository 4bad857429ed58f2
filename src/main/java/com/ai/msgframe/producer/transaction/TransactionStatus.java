/*
 * Lists the three outcomes a local transaction can report: commit, rollback or unknown.
 */
package com.ai.msgframe.producer.transaction;

public enum TransactionStatus {
	COMMIT_MESSAGE, // 提交事务，它允许消费者消费此消息
	ROLLBACK_MESSAGE,// 回滚事务，它代表该消息将被删除，不允许被消费
	UNKNOW// 中间状态，它代表需要检查消息队列来确定状态
}
