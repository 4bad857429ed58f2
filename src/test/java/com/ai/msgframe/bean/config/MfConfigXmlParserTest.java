/*
 * Checks that parsing producerConfig.xml yields clusters with their type, URLs and a back link to
 * the parent config, along with storage type, resend count and topic routes. Also checks that a
 * file absent from the class path raises MsgFrameClientException.
 */
package com.ai.msgframe.bean.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.msgframe.exception.MsgFrameClientException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.Test;

public class MfConfigXmlParserTest
{
	@Test
	public void readsShippedConfigIntoRoutedClusters() throws Exception
	{
		// The test class path has its own producerConfig.xml; read the one in the main resources.
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// A null parent keeps the normal class path out, so only target/classes is searched. The
		// finally block restores the previous loader so later tests are not affected.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null));
		try
		{
			MfConfig config = new MfConfigXmlParser().initConfigFile("producerConfig.xml");
			Cluster cluster = config.getClusterList().get("amq1");
			assertEquals("activemq", cluster.getType());
			assertEquals(Arrays.asList("failover:(tcp://127.0.0.1:61616)"), cluster.getUrlList());
			assertSame(config, cluster.getParentCfg());
			assertEquals("db", config.getStorageType());
			assertEquals(3, config.getDestinations().getResendtimes());
			// order_test routes only to amq1. A name without a route gives an empty list rather
			// than null.
			assertEquals(Arrays.asList("amq1"), ConfigTool.getClusterByTopic("order_test", config));
			assertTrue(ConfigTool.getClusterByTopic("no_such_queue", config).isEmpty());
		}
		finally
		{
			thread.setContextClassLoader(old);
		}
	}

	@Test(expected = MsgFrameClientException.class)
	public void missingFileThrows() throws Exception
	{
		new MfConfigXmlParser().initConfigFile("no-such-config.xml");
	}
}
