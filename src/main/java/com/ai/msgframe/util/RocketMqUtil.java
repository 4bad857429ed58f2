/*
 * Applies string settings to an object by reflection, calling a one-argument public setter named
 * after each key.
 */
package com.ai.msgframe.util;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * rocketmq客户端参数工具
 */
public class RocketMqUtil
{
	/**
	 * 按名称调用目标对象的setter，把文本值转换成setter的参数类型
	 */
	public static void map2Object(Map<String, String> map, Object target) throws Exception
	{
		for (Map.Entry<String, String> e : map.entrySet())
		{
			// Key retryTimes becomes setRetryTimes. An empty key throws
			// StringIndexOutOfBoundsException.
			String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
			Method method = null;
			for (Method m : target.getClass().getMethods())
			{
				// If the setter is overloaded, the last match in getMethods order wins, and that
				// order is unspecified.
				if (m.getName().equals(setter) && m.getParameterTypes().length == 1)
				{
					method = m;
				}
			}
			if (method == null)
			{
				throw new NoSuchMethodException(target.getClass().getName() + "." + setter);
			}
			method.invoke(target, convert(e.getValue().trim(), method.getParameterTypes()[0]));
		}
	}

	private static Object convert(String value, Class<?> type)
	{
		// Values arrive trimmed, so " 3000 " gives Integer 3000 for an int setter. Boolean.valueOf
		// turns anything but true, in any case, into false. Other parameter types receive the
		// string unchanged.
		if (type == int.class || type == Integer.class)
		{
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class)
		{
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return Boolean.valueOf(value);
		}
		return value;
	}
}
