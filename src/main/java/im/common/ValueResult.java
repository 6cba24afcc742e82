/*
 * A Result that carries a value; value is null on failure, and toString shows the value after
 * success.
 */
package im.common;

import javax.annotation.Nullable;

public class ValueResult<T> extends Result {
	@Nullable private final T _value;

	ValueResult(@Nullable String errorMessage, @Nullable T value) {
		super(errorMessage);
		_value = value;
	}

	@Nullable
	public T value() {
		return _value;
	}

	@Override
	public String toString() {
		return failed() ? super.toString() : "success: " + _value;
	}
}
