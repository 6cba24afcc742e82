/*
 * Two shared executors on daemon threads named pool, so they never keep the JVM alive. A cached
 * pool runs each action and logs anything it throws. A single-thread scheduler hands each delayed
 * action to that pool once its delay has passed.
 */
package im.common;

import im.common.time.TimeSpan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** Runs actions on daemon threads; an exception in an action is logged. */
public final class ThreadPool {
	private static final ThreadFactory _daemons = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "pool");
			thread.setDaemon(true);
			return thread;
		}
	};
	private static final ExecutorService _threads = Executors.newCachedThreadPool(_daemons);
	private static final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(_daemons);

	public static void run(final Runnable action) {
		_threads.execute(new Runnable() {
			@Override
			public void run() {
				try {
					action.run();
				} catch (Throwable e) {
					Errors.handleSilently(e, "Exception in thread pool");
				}
			}
		});
	}

	public static void run(final Runnable action, TimeSpan delay) {
		_timer.schedule(new Runnable() {
			@Override
			public void run() {
				// The timer thread only hands the action off, so a long action does not hold up
				// other scheduled ones.
				ThreadPool.run(action);
			}
		}, delay.toMillis(), TimeUnit.MILLISECONDS);
	}

	private ThreadPool() {}
}
