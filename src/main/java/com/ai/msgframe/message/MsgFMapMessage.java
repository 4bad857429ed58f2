/*
 * Message carrying a raw Map payload; serialization succeeds only if the map and its entries are
 * serializable.
 */
package com.ai.msgframe.message;

import java.util.Map;

/**
 * Map消息
 */
@SuppressWarnings("rawtypes")
public class MsgFMapMessage extends MsgFMessage
{
	private static final long serialVersionUID = 1L;

	private Map mapmessage;

	public Map getMapmessage()
	{
		return mapmessage;
	}

	public void setMapmessage(Map mapmessage)
	{
		this.mapmessage = mapmessage;
	}
}
