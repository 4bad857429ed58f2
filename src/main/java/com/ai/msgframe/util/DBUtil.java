/*
 * Hands out a new DriverManager connection on every call, which the caller must close. The
 * properties file is loaded once, under the class lock, and cached for all later calls.
 */
package com.ai.msgframe.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 数据库连接：URL、用户和密码取自类路径上的msgframe-jdbc.properties
 */
public class DBUtil
{
	private static Properties props;

	public static synchronized Connection getConnection() throws SQLException
	{
		if (props == null)
		{
			Properties p = new Properties();
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("msgframe-jdbc.properties");
			if (in == null)
			{
				throw new SQLException("msgframe-jdbc.properties不存在");
			}
			try
			{
				p.load(in);
				in.close();
			}
			catch (Exception e)
			{
				throw new SQLException("读取msgframe-jdbc.properties失败", e);
			}
			// The file is cached only after a successful load. A missing or unreadable file throws
			// SQLException, and the next call tries to load it again.
			props = p;
		}
		return DriverManager.getConnection(props.getProperty("jdbc.url"), props.getProperty("jdbc.user"),
				props.getProperty("jdbc.password"));
	}
}
