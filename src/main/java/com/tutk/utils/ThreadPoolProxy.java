/*
 * Wraps one ThreadPoolExecutor: tasks go in through submit, and shutdown stops it taking new ones.
 */
package com.tutk.utils;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolProxy {

	private final ThreadPoolExecutor executor;

	public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
		// The queue is unbounded, so once corePoolSize threads are busy tasks wait in it and the
		// pool never grows past corePoolSize; keepAliveTime is in milliseconds.
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	/** Runs the tasks already submitted, then lets the threads end. */
	public void shutdown() {
		executor.shutdown();
	}
}
