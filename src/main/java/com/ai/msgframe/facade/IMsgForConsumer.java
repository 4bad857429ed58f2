package com.ai.msgframe.facade;

/**
 * 消费者接口
 */
public interface IMsgForConsumer
{
}
