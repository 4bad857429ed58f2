package com.ai.msgframe.producer;

import com.ai.msgframe.bean.BOMsgRemoteLogBean;
import com.ai.msgframe.facade.IMsgRemoteLogInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the caller's log center named by logimplclass in the test config.
 */
public class TestRemoteLog implements IMsgRemoteLogInterface
{
	public static final List<BOMsgRemoteLogBean> BEANS = new CopyOnWriteArrayList<BOMsgRemoteLogBean>();

	public void work(BOMsgRemoteLogBean logBean)
	{
		BEANS.add(logBean);
	}
}
