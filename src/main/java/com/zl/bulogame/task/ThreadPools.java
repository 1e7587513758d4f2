/*
 * Lazily created singleton holding a cached thread pool for immediate tasks and a scheduled pool
 * of five core threads for delayed ones. getInstance uses double-checked locking on a volatile
 * field, so the lock is taken only while no instance exists yet.
 */
package com.zl.bulogame.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadPools {
	private static volatile ThreadPools instance;
	private static Lock lock = new ReentrantLock();
	private ExecutorService cachedPool;
	private ScheduledExecutorService scheduledPool;

	private ThreadPools() {
		// The cached pool creates threads as needed and reuses idle ones, with no fixed limit.
		cachedPool = Executors.newCachedThreadPool();
		scheduledPool = Executors.newScheduledThreadPool(5);
	}

	public static ThreadPools getInstance() {
		if (instance == null) {
			lock.lock();
			try {
				if (instance == null) {
					instance = new ThreadPools();
				}
			}  finally {
				lock.unlock();
			}
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		cachedPool.execute(runnable);
	}

	/**
	 * The delay is in whole seconds; the returned future can cancel the task before it runs.
	 */
	public ScheduledFuture schedule(Runnable runnable,long seconds) {
		return scheduledPool.schedule(runnable,seconds, TimeUnit.SECONDS);
	}
}
