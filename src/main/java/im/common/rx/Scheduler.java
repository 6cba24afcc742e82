/*
 * Hands each task to ThreadPool. The private constructor leaves threadPool as the only instance.
 */
package im.common.rx;

import im.common.ThreadPool;

/** Where observers are called. */
public final class Scheduler {
	public static final Scheduler threadPool = new Scheduler();

	public void schedule(Runnable action) {
		ThreadPool.run(action);
	}

	private Scheduler() {}
}
