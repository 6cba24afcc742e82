package im.common.jobs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs queued jobs on a fixed number of threads. */
public final class JobManager<J extends Job> {
	public static <J extends Job> JobManager<J> start(int threads) {
		return new JobManager<J>(Executors.newFixedThreadPool(threads));
	}

	private final ExecutorService _executor;

	private JobManager(ExecutorService executor) {
		_executor = executor;
	}

	public void add(J job) {
		_executor.execute(job);
	}

	/** Stops now: queued jobs don't start, running ones are interrupted. */
	public void shutdown() {
		_executor.shutdownNow();
	}

	/** Waits until every queued job is done. */
	public void shutdownWhenAllDone() {
		_executor.shutdown();
		try {
			_executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
