/*
 * Copies sent messages into MSG_PRODUCER_LOG through the MSG_PRODUCER_SEND batch insert, since
 * BOMsgLogBean has the same fields.
 */
package com.ai.msgframe.dao.impl;

import com.ai.msgframe.bean.BOMsgLogBean;
import com.ai.msgframe.dao.interfaces.IProducerMsgLogDAO;

public class ProducerMsgLogDAOImpl implements IProducerMsgLogDAO
{
	public void saveLogMsg(BOMsgLogBean[] beans) throws Exception
	{
		ProducerMsgInfoDAOImpl.insert("MSG_PRODUCER_LOG", beans);
	}
}
