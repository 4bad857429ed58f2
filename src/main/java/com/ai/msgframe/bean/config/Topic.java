package com.ai.msgframe.bean.config;

/**
 * 主题（广播消费），配置项与队列相同
 */
public class Topic extends Queue
{
}
