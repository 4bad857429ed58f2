/*
 * Reads RocketMQ client parameters into a map from section name to its property name and value
 * pairs, using MfConfigXmlParser's classpath loader.
 */
package com.ai.msgframe.bean.config;

import com.ai.msgframe.exception.MsgFrameClientException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取rocketmq客户端参数：每个section（PRODUCER、HALFPRODUCER）一组属性名和值
 */
public class RqClientParamParser
{
	public static Map<String, HashMap<String, String>> initConfigFile(String resource) throws MsgFrameClientException
	{
		Map<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
		NodeList sections = MfConfigXmlParser.load(resource).getElementsByTagName("section");
		for (int i = 0; i < sections.getLength(); i++)
		{
			Element section = (Element) sections.item(i);
			HashMap<String, String> params = new HashMap<String, String>();
			NodeList properties = section.getElementsByTagName("property");
			for (int j = 0; j < properties.getLength(); j++)
			{
				Element p = (Element) properties.item(j);
				// A repeated property name keeps its last value, and a missing value attribute is
				// stored as the empty string that getAttribute returns.
				params.put(p.getAttribute("name"), p.getAttribute("value"));
			}
			// A repeated section name likewise replaces the earlier section's map entirely.
			result.put(section.getAttribute("name"), params);
		}
		return result;
	}
}
