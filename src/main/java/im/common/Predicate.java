/*
 * A one-value test: apply returns true when the input passes.
 */
package im.common;

public interface Predicate<T> {
	boolean apply(T input);
}
