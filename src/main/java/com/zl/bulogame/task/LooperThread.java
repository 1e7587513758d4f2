/*
 * Starts a thread that runs an Android Looper, and the constructor waits on a condition until that
 * looper has been created, so getLooper returns it right after construction unless the wait was
 * interrupted. quit stops the loop, which ends the thread.
 */
package com.zl.bulogame.task;

import android.os.Looper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LooperThread implements Runnable {
	private Lock lock;
	private Looper looper;
	private Condition ready;

	public LooperThread() {
		lock = new ReentrantLock();
		ready = lock.newCondition();
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
		lock.lock();
		try {
			// Looping on the field guards against spurious wakeups and against the thread
			// signalling before this wait begins.
			while (looper == null)
				ready.await();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void run() {
		lock.lock();
		try {
			if (looper == null) {
				Looper.prepare();
				looper = Looper.myLooper();
				ready.signal();
			}
		} finally {
			lock.unlock();
		}
		// Runs outside the lock and blocks until quit is called.
		Looper.loop();
	}

	public void quit() {
		if (looper != null)
			looper.quit();
	}

	public Looper getLooper() {
		return looper;
	}

}
