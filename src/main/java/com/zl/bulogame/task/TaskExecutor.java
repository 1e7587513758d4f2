/*
 * Lazily created process-wide singleton around one single-thread executor, so tasks given to
 * execute run one at a time in submission order.
 */
package com.zl.bulogame.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskExecutor {
	private static volatile TaskExecutor instance;
	private static Lock lock = new ReentrantLock();
	private ExecutorService executor;

	private TaskExecutor() {
		executor = Executors.newSingleThreadExecutor();
	}

	public static TaskExecutor getInstance() {
		// Double-checked locking on the volatile field: the lock is taken only while no instance
		// exists yet.
		if (instance == null) {
			lock.lock();
			try {
				if (instance == null) {
					instance = new TaskExecutor();
				}
			}  finally {
				lock.unlock();
			}
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
