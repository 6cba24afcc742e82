/*
 * Holds a duration as whole milliseconds. fromSeconds rounds, so 0.0004 gives 0 and 2.5 gives
 * 2500, shown as "2.5 seconds".
 */
package im.common.time;

public final class TimeSpan {
	public static TimeSpan fromSeconds(double seconds) {
		return new TimeSpan(Math.round(seconds * 1000));
	}

	private final long _milliseconds;

	private TimeSpan(long milliseconds) {
		_milliseconds = milliseconds;
	}

	public long toMillis() {
		return _milliseconds;
	}

	@Override
	public String toString() {
		return _milliseconds / 1000.0 + " seconds";
	}
}
