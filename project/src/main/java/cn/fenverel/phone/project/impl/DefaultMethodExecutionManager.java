/*
 * Runs each submitted call on a cached pool of daemon threads and waits at most the current
 * millisecond limit for its result. On timeout the worker is interrupted and the caller gets the
 * TimeoutException.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.MethodExecutionManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the project code's calls on worker threads, each bounded by the project's processing
 * timeout; a call that runs longer is cancelled and ends in a TimeoutException.
 */
public class DefaultMethodExecutionManager implements MethodExecutionManager {
	/**
	 * Daemon threads do not keep the JVM alive. The cached pool adds a thread whenever none is
	 * idle, so calls never wait in a queue.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});

	private volatile int timeoutInMS;

	public DefaultMethodExecutionManager(int timeoutInMS) {
		this.timeoutInMS = timeoutInMS;
	}

	@Override
	public <T> T executeWithTimeout(Callable<T> callableMethod) throws Exception {
		Future<T> future = this.executor.submit(callableMethod);
		try {
			return future.get(this.timeoutInMS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// Interrupts the worker; a call that ignores interrupts keeps running after the caller
			// has the exception.
			future.cancel(true);
			throw e;
		}
	}

	@Override
	public void setMethodTimeoutDurationInMilliSeconds(int mesc) {
		this.timeoutInMS = mesc;
	}

	@Override
	public void injectThreadContext(Thread thread, String threadName, ClassLoader classLoader) {
		thread.setName(threadName);
		thread.setContextClassLoader(classLoader);
	}

	public void shutdown() {
		this.executor.shutdownNow();
	}
}
