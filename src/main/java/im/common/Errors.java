/*
 * Logs a caught error with a message and does not rethrow it.
 */
package im.common;

import im.common.logs.Log;

public final class Errors {
	public static void handleSilently(Throwable error, String message) {
		Log.error(error, message);
	}

	private Errors() {}
}
