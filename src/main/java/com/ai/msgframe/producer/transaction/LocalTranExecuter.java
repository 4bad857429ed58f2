/*
 * Runs local work for a message and argument, then returns a TransactionStatus.
 */
package com.ai.msgframe.producer.transaction;

import com.ai.msgframe.message.MsgFMessage;

public interface LocalTranExecuter {

	TransactionStatus executeLocalTransaction(final MsgFMessage msg, final Object arg);

}
