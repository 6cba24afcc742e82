/*
 * Builds mutable ArrayLists: from copies the given items into a new list, and empty gives a new
 * empty list.
 */
package im.common.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListEx {
	@SafeVarargs
	public static <T> List<T> from(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static <T> List<T> empty() {
		return new ArrayList<T>();
	}

	private ListEx() {}
}
