/*
 * Joins the items' string forms with a comma and a space. An empty iterable gives an empty string.
 */
package im.common.collections;

public final class IterableEx {
	public static String toString(Iterable<?> items) {
		StringBuilder text = new StringBuilder();
		for (Object item : items) {
			if (text.length() > 0)
				text.append(", ");
			text.append(item);
		}
		return text.toString();
	}

	private IterableEx() {}
}
