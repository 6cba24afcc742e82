/*
 * Captures what an action prints into a string. The stream is closed, and so flushed, before its
 * bytes are decoded as UTF-8.
 */
package im.common.io;

import im.common.functions.Actions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Streams {
	public static String printToString(Actions.Action1<PrintStream> action) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (PrintStream stream = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
			action.run(stream);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private Streams() {}
}
