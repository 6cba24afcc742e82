/*
 * Reads a whole URL into a string, decoded as UTF-8, and rethrows IO failures as ProgramError.
 */
package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Web {
	/** The body of a GET of the url. */
	public static String readUrlSync(String url) {
		// Blocks the calling thread until the whole body has been read.
		try (InputStream body = new URL(url).openStream()) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	private Web() {}
}
