package im.common.time;

public final class Clock {
	/** The current time, in milliseconds since the epoch. */
	public static long now() {
		return System.currentTimeMillis();
	}

	private Clock() {}
}
