/*
 * Narrows AutoCloseable's close to throw no checked exception, for try-with-resources.
 */
package im.common;

public interface Disposable extends AutoCloseable {
	@Override
	void close();
}
