/*
 * File send-log store: each call opens the center's log file in the working directory in append
 * mode, writes one tab-separated line of timestamp, message id and topic, then closes it.
 */
package com.ai.msgframe.persistence.impl;

import com.ai.msgframe.bean.BOMsgSendLogBean;
import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.persistence.IMsgProducerLogPersistenceInterface;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;

/**
 * 发送日志追加到工作目录下的文件msgframe-sendlog-<centerName>.log，每条一行
 */
public class MsgProducerLogFilePersistenceImpl implements IMsgProducerLogPersistenceInterface
{
	private final String centerName;

	public MsgProducerLogFilePersistenceImpl(MfConfig mfConfig)
	{
		centerName = mfConfig.getCenterName();
	}

	public String getFileName()
	{
		return "msgframe-sendlog-" + centerName + ".log";
	}

	public void saveSendLog(BOMsgSendLogBean bean) throws MsgFrameClientException
	{
		// Locks on the class rather than the instance, so all instances in this class loader write
		// one at a time and lines stay whole even when two share a file.
		synchronized (MsgProducerLogFilePersistenceImpl.class)
		{
			try (Writer out = new OutputStreamWriter(new FileOutputStream(getFileName(), true), "UTF-8"))
			{
				// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, followed by a
				// tab, the message id, a tab, the topic and a newline.
				out.write(new Timestamp(System.currentTimeMillis()) + "\t" + bean.getMsgId() + "\t" + bean.getTopic() + "\n");
			}
			catch (Exception e)
			{
				throw new MsgFrameClientException("保存发送日志失败", e);
			}
		}
	}
}
