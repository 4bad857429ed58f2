/*
 * Hook that receives each remote log entry; work declares no checked exceptions.
 */
package com.ai.msgframe.facade;

import com.ai.msgframe.bean.BOMsgRemoteLogBean;

/**
 * 统一日志中心接口，由接入方提供实现类（配置项logimplclass）
 */
public interface IMsgRemoteLogInterface
{
	public void work(BOMsgRemoteLogBean logBean);
}
