/*
 * Holds the list of modules, each of which carries just a name.
 */
package com.ai.msgframe.bean.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统配置：模块列表
 */
public class MsgFSystemConfig
{
	/**
	 * Starts empty and is not null unless it is replaced through the setter.
	 */
	private List<MsgFModule> moduleList = new ArrayList<MsgFModule>();

	public List<MsgFModule> getModuleList()
	{
		return moduleList;
	}

	public void setModuleList(List<MsgFModule> moduleList)
	{
		this.moduleList = moduleList;
	}
}
