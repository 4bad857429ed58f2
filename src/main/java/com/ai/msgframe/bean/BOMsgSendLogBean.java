/*
 * One send-log entry. Both shown stores write only msgId and topic, and they take the center name
 * from the configuration given to their constructor rather than from mfConfig here.
 */
package com.ai.msgframe.bean;

import com.ai.msgframe.bean.config.MfConfig;

/**
 * 一条发送日志，由异步容器交给日志存储
 */
public class BOMsgSendLogBean
{
	private MfConfig mfConfig;

	private String msgId;

	private String topic;

	public MfConfig getMfConfig()
	{
		return mfConfig;
	}

	public void setMfConfig(MfConfig mfConfig)
	{
		this.mfConfig = mfConfig;
	}

	public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}

	public String getTopic()
	{
		return topic;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}
}
