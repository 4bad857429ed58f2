/*
 * Reads producer XML from the classpath into an MfConfig: root attributes become its flags and
 * names, each cluster element a Cluster keyed by name, and the first destinations element the
 * shared settings with queue and topic lists. Any error after loading is rethrown as one
 * data-error exception naming the resource.
 */
package com.ai.msgframe.bean.config;

import com.ai.msgframe.exception.MsgFrameClientException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取类路径上的生产者配置文件（producerConfig.xml）
 */
public class MfConfigXmlParser
{
	public MfConfig initConfigFile(String resource) throws MsgFrameClientException
	{
		// Loading stays outside the try, so missing-file and syntax errors keep their own messages
		// instead of being reported as data errors.
		Element root = load(resource).getDocumentElement();
		try
		{
			MfConfig config = new MfConfig();
			config.setCenterName(root.getAttribute("centerName"));
			config.setStorageType(root.getAttribute("storageType"));
			config.setLogPersistence(Boolean.parseBoolean(root.getAttribute("logPersistence")));
			config.setLogType(root.getAttribute("logType"));
			config.setExceptionPersistence(Boolean.parseBoolean(root.getAttribute("exceptionPersistence")));
			config.setRemoteLog(Boolean.parseBoolean(root.getAttribute("remoteLog")));
			config.setLogimplclass(root.getAttribute("logimplclass"));
			NodeList clusters = root.getElementsByTagName("cluster");
			for (int i = 0; i < clusters.getLength(); i++)
			{
				Element e = (Element) clusters.item(i);
				Cluster cluster = new Cluster();
				cluster.setName(e.getAttribute("name"));
				cluster.setType(e.getAttribute("type"));
				NodeList urls = e.getElementsByTagName("url");
				for (int j = 0; j < urls.getLength(); j++)
				{
					cluster.getUrlList().add(urls.item(j).getTextContent().trim());
				}
				cluster.setParentCfg(config);
				config.getClusterList().put(cluster.getName(), cluster);
			}
			// item(0) is null when there is no destinations element, and the NullPointerException
			// that follows is reported as a data error.
			Element d = (Element) root.getElementsByTagName("destinations").item(0);
			Destinations destinations = new Destinations();
			// Each numeric attribute must be a plain integer; an empty or missing one makes
			// parseInt throw and fails the whole load.
			destinations.setNumber(Integer.parseInt(d.getAttribute("number")));
			destinations.setTimeout(Integer.parseInt(d.getAttribute("timeout")));
			destinations.setResenddelay(Integer.parseInt(d.getAttribute("resenddelay")));
			destinations.setResendtimes(Integer.parseInt(d.getAttribute("resendtimes")));
			NodeList queues = d.getElementsByTagName("queue");
			for (int i = 0; i < queues.getLength(); i++)
			{
				destinations.getQueueList().add(readDestination((Element) queues.item(i), new Queue()));
			}
			NodeList topics = d.getElementsByTagName("topic");
			for (int i = 0; i < topics.getLength(); i++)
			{
				destinations.getTopicList().add(readDestination((Element) topics.item(i), new Topic()));
			}
			config.setDestinations(destinations);
			return config;
		}
		catch (Exception e)
		{
			throw new MsgFrameClientException("配置文件" + resource + "数据错误", e);
		}
	}

	private <T extends Queue> T readDestination(Element e, T dest)
	{
		dest.setName(e.getAttribute("name"));
		dest.setTimeout(Integer.parseInt(e.getAttribute("timeout")));
		// Splits on commas and drops the whitespace around them: " a , b" trims to "a , b" and
		// splits to [a, b]. The ArrayList wrapper makes the list modifiable.
		dest.setClusterList(new ArrayList<String>(Arrays.asList(e.getAttribute("clusters").trim().split("\\s*,\\s*"))));
		return dest;
	}

	/**
	 * 从类路径（线程上下文类加载器）读取XML文件，不存在或格式错误时抛出异常
	 */
	static Document load(String resource) throws MsgFrameClientException
	{
		// Uses the thread context class loader, so the resource is found through the caller's
		// context rather than this class's own loader.
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		if (in == null)
		{
			throw new MsgFrameClientException("配置文件" + resource + "不存在");
		}
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new MsgFrameClientException("配置文件" + resource + "格式错误", e);
		}
		finally
		{
			// Close failures are ignored so they cannot replace the parse result or its exception.
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
