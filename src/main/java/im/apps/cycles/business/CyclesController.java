package im.apps.cycles.business;

import im.common.ProgramError;
import im.common.time.TimeSpan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the parts of a running Cycles share: its configuration, its repositories, and the signal to stop. */
public class CyclesController
{
	public static CyclesController create(GlobalTime time, CyclesConfiguration configuration)
	{
		return new CyclesController(configuration);
	}

	///////////////////////////////////////////////////////////////////////////

	public final CyclesConfiguration configuration;
	private final Repositories _repositories;
	private final CountDownLatch _stopped = new CountDownLatch(1);

	private CyclesController(CyclesConfiguration configuration)
	{
		this.configuration = configuration;
		_repositories = Repositories.create(configuration.localDir);
	}

	///////////////////////////////////////////////////////////////////////////

	public Repositories repositories()
	{
		return _repositories;
	}

	public void stop()
	{
		_stopped.countDown();
	}

	/** Blocks until stop() */
	public void waitForFinish()
	{
		try
		{
			_stopped.await();
		}
		catch (InterruptedException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	/** Blocks until stop(), or the timeout; true when stopped */
	public boolean waitForFinish(TimeSpan timeout)
	{
		try
		{
			return _stopped.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}
}
