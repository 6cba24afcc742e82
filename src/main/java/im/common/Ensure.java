/*
 * Null checks that throw a ProgramError naming the value, and otherwise return the value, so they
 * can be used inside expressions.
 */
package im.common;

import javax.annotation.Nullable;

public final class Ensure {
	public static <T> T notNull(@Nullable T value) {
		return notNull("value", value);
	}

	public static <T> T notNull(String name, @Nullable T value) {
		if (value == null)
			throw ProgramError.withMessage(name + " must not be null");
		return value;
	}

	private Ensure() {}
}
