package com.ai.msgframe.bean;

/**
 * 已发送事务消息的日志（表MSG_PRODUCER_LOG的一行），字段与待发送消息相同
 */
public class BOMsgLogBean extends BOMsgSendBean
{
}
