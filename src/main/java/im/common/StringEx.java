/*
 * String helpers that treat null and empty alike, split on a literal separator, and build a text
 * form from an object's public instance fields.
 */
package im.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class StringEx {
	public static String denull(@Nullable String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static String deNullOrEmpty(@Nullable String value, String defaultValue) {
		return isNullOrEmpty(value) ? defaultValue : Ensure.notNull(value);
	}

	public static boolean isNullOrEmpty(@Nullable String value) {
		return value == null || value.isEmpty();
	}

	public static String[] split(String text, String separator) {
		// The separator is quoted, so it is matched literally; an unquoted "." would match every
		// character.
		return text.split(Pattern.quote(separator));
	}

	/** The class name and the values of the public fields. */
	public static String defaultToString(Object object) {
		StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append(" {");
		String separator = " ";
		for (Field field : object.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				// Example: public fields a=1 and b=x on class Item give Item { a=1, b=x }.
				text.append(separator).append(field.getName()).append("=").append(field.get(object));
			} catch (IllegalAccessException e) {
				throw ProgramError.insteadOf(e);
			}
			separator = ", ";
		}
		return text.append(" }").toString();
	}

	private StringEx() {}
}
