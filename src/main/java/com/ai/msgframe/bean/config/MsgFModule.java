/*
 * Names one module; it holds only the module name string.
 */
package com.ai.msgframe.bean.config;

/**
 * 模块配置（按模块建连接的旧资源池使用）
 */
public class MsgFModule
{
	private String moduleName;

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}
}
