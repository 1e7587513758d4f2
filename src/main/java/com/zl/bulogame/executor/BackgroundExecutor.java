package com.zl.bulogame.executor;

import com.zl.bulogame.task.TaskExecutor;

/**
 * The executor for cache reads and writes of the list screens. It is the process-wide serial
 * TaskExecutor, so a screen's cache load and later cache save run one after the other, in order.
 */
public class BackgroundExecutor {

	public static TaskExecutor getInstance() {
		return TaskExecutor.getInstance();
	}
}
