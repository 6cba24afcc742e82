/*
 * Turns any value into text, giving "null" for null.
 */
package im.common;

import javax.annotation.Nullable;

public final class Safe {
	public static String string(@Nullable Object value) {
		return String.valueOf(value);
	}

	private Safe() {}
}
