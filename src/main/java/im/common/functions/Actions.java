/*
 * Holds a callback that takes one value and returns nothing.
 */
package im.common.functions;

public final class Actions {
	public interface Action1<T> {
		void run(T value);
	}

	private Actions() {}
}
