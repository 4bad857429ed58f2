/*
 * Bounded queue drained by a fixed set of daemon threads, each running its own Task instance made
 * by reflection. insert only enqueues and fails fast when the queue is full.
 */
package com.ai.msgframe.persistence.task;

import com.ai.msgframe.exception.MsgFrameClientException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步容器：有界队列，由threads个后台线程处理，每个线程有自己的任务实例
 */
public class AsynContainer
{
	private static final Logger LOG = LoggerFactory.getLogger(AsynContainer.class);

	/**
	 * 容器线程执行的任务，需有无参构造方法
	 */
	public interface Task
	{
		public void work(Object bean) throws Exception;
	}

	private final BlockingQueue<Object> queue;

	public AsynContainer(int threads, int capacity, @SuppressWarnings("rawtypes") Class task)
			throws MsgFrameClientException
	{
		queue = new ArrayBlockingQueue<Object>(capacity);
		for (int i = 0; i < threads; i++)
		{
			final Task worker;
			try
			{
				// Needs an accessible no-argument constructor; a failure aborts construction, and
				// threads already started keep running.
				worker = (Task) task.newInstance();
			}
			catch (Exception e)
			{
				throw new MsgFrameClientException("创建异步任务失败:" + task, e);
			}
			Thread thread = new Thread(new Runnable() {
				public void run()
				{
					while (true)
					{
						try
						{
							worker.work(queue.take());
						}
						catch (InterruptedException e)
						{
							// Interruption ends this worker, while ordinary exceptions are only
							// logged, so one bad item does not stop the thread.
							return;
						}
						catch (Exception e)
						{
							LOG.error("异步任务执行失败", e);
						}
					}
				}
			}, "AsynContainer-" + task.getSimpleName() + "-" + i);
			// Daemon threads do not keep the JVM alive, so items still queued at exit are not
			// processed.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * 放入队列，队列已满时抛出异常
	 */
	public void insert(String key, Object bean) throws MsgFrameClientException
	{
		// offer does not block, and the key appears only in the error message.
		if (!queue.offer(bean))
		{
			throw new MsgFrameClientException("异步队列已满，丢弃:" + key);
		}
	}
}
