/*
 * Returns a random UUID as text.
 */
package im.common;

import java.util.UUID;

public final class Unique {
	public static String id() {
		return UUID.randomUUID().toString();
	}

	private Unique() {}
}
