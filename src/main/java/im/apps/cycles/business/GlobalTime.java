package im.apps.cycles.business;

import im.common.time.Clock;

/**
 * Sequence numbers that stay unique across restarts: each is greater than every number given or moved past,
 * and never less than the current Unix time in seconds.
 */
public class GlobalTime
{
	public static GlobalTime create()
	{
		return new GlobalTime();
	}

	///////////////////////////////////////////////////////////////////////////

	private int _last;

	private GlobalTime()
	{
	}

	///////////////////////////////////////////////////////////////////////////

	public synchronized void movePast(int time)
	{
		_last = Math.max(_last, time);
	}

	public synchronized int next()
	{
		_last = Math.max(_last + 1, (int) (Clock.now() / 1000));
		return _last;
	}
}
