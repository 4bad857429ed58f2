/*
 * Maps framework message classes to the codes carried in a RocketMQ message's messageType user
 * property, and maps them back. Text and byte payloads travel as the raw body, while object and
 * map payloads travel as Java-serialized bytes read with MsgUtil.deserialize.
 */
package com.ai.msgframe.util;

import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFByteMessage;
import com.ai.msgframe.message.MsgFMapMessage;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;
import com.alibaba.rocketmq.common.message.Message;

import java.io.Serializable;
import java.util.Map;

/**
 * rocketmq消息与框架消息的转换，类型编码：1文本 2对象 3字节 4Map
 */
public class MessageCovertUtil
{
	public static String fetchMessageType(MsgFMessage message)
	{
		if (message instanceof MsgFTextMessage)
		{
			return "1";
		}
		if (message instanceof MsgFObjectMessage)
		{
			return "2";
		}
		if (message instanceof MsgFByteMessage)
		{
			return "3";
		}
		if (message instanceof MsgFMapMessage)
		{
			return "4";
		}
		// Any other subclass gets no code.
		return null;
	}

	/**
	 * 由消息体和messageType、msgId属性还原框架消息
	 */
	@SuppressWarnings("rawtypes")
	public static MsgFMessage CovertToBean(Message msg) throws MsgFrameClientException
	{
		// An absent or unrecognised messageType matches no branch, so the method returns null
		// without reading msgId.
		String type = msg.getUserProperty("messageType");
		MsgFMessage result = null;
		if ("1".equals(type))
		{
			MsgFTextMessage text = new MsgFTextMessage();
			// The body is decoded with the platform default charset.
			text.setText(new String(msg.getBody()));
			result = text;
		}
		else if ("2".equals(type))
		{
			MsgFObjectMessage object = new MsgFObjectMessage();
			object.setMsg((Serializable) MsgUtil.deserialize(msg.getBody()));
			result = object;
		}
		else if ("3".equals(type))
		{
			MsgFByteMessage bytes = new MsgFByteMessage();
			bytes.setBytearray(msg.getBody());
			result = bytes;
		}
		else if ("4".equals(type))
		{
			MsgFMapMessage map = new MsgFMapMessage();
			map.setMapmessage((Map) MsgUtil.deserialize(msg.getBody()));
			result = map;
		}
		if (result != null)
		{
			// msgId is read from the user property of that name, not from RocketMQ's own message
			// id.
			result.setMsgId(msg.getUserProperty("msgId"));
		}
		return result;
	}
}
