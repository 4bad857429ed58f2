/*
 * Java-serialization helpers, plus two ways to rebuild framework messages: from stored serialized
 * bytes, or from a received JMS message. serializeObject wraps failures in
 * MsgFrameClientException, and serialize rethrows that unchecked. deserialize backs transformBean
 * and MessageCovertUtil.CovertToBean.
 */
package com.ai.msgframe.util;

import com.ai.msgframe.bean.BOMsgSendBean;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMapMessage;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.message.MsgFObjectMessage;
import com.ai.msgframe.message.MsgFTextMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * 消息序列化与转换
 */
public class MsgUtil
{
	public static byte[] serializeObject(Object obj) throws MsgFrameClientException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			// Closing flushes the object stream's buffered data, so toByteArray must come after it
			// to get the complete bytes.
			out.close();
			return bytes.toByteArray();
		}
		catch (Exception e)
		{
			throw new MsgFrameClientException("对象序列化失败", e);
		}
	}

	public static byte[] serialize(Object obj)
	{
		try
		{
			return serializeObject(obj);
		}
		catch (MsgFrameClientException e)
		{
			// Unchecked form for callers that can't declare MsgFrameClientException; the original
			// failure remains the cause of the wrapped exception.
			throw new IllegalArgumentException(e);
		}
	}

	public static Object deserialize(byte[] bytes) throws MsgFrameClientException
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try
			{
				return in.readObject();
			}
			finally
			{
				// Closed in finally so that a failing readObject still releases the stream. The
				// outer catch turns any failure, including a null array or an unknown class, into
				// MsgFrameClientException.
				in.close();
			}
		}
		catch (Exception e)
		{
			throw new MsgFrameClientException("对象反序列化失败", e);
		}
	}

	/**
	 * 把存储的消息内容还原成消息
	 */
	public static MsgFMessage transformBean(BOMsgSendBean bean) throws MsgFrameClientException
	{
		// The stored content must be a serialized MsgFMessage. Any other object throws
		// ClassCastException, and that exception is not wrapped.
		return (MsgFMessage) deserialize(bean.getS_MsgContect());
	}

	/**
	 * JMS消息（文本、对象、mapMsg条目的Map）还原成消息，msgId取自属性msgId
	 */
	@SuppressWarnings("rawtypes")
	public static MsgFMessage transMessage(Message message) throws JMSException
	{
		MsgFMessage result = null;
		if (message instanceof TextMessage)
		{
			MsgFTextMessage text = new MsgFTextMessage();
			text.setText(((TextMessage) message).getText());
			result = text;
		}
		else if (message instanceof ObjectMessage)
		{
			MsgFObjectMessage object = new MsgFObjectMessage();
			object.setMsg(((ObjectMessage) message).getObject());
			result = object;
		}
		else if (message instanceof MapMessage)
		{
			MsgFMapMessage map = new MsgFMapMessage();
			// The whole map sits in the single object entry mapMsg. A MapMessage without that
			// entry gives a map message holding null.
			map.setMapmessage((Map) ((MapMessage) message).getObject("mapMsg"));
			result = map;
		}
		// Bytes, stream and plain JMS messages give null, and msgId is then not read.
		if (result != null)
		{
			result.setMsgId(message.getStringProperty("msgId"));
		}
		return result;
	}
}
