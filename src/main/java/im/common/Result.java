/*
 * The outcome of an operation, where a non-null error message marks failure; ValueResult adds a
 * value. errorMessage gives an empty string on success, and withValue keeps an existing failure
 * while dropping the value.
 */
package im.common;

import im.common.logs.Log;

import javax.annotation.Nullable;

public class Result {
	public static Result success() {
		return new Result(null);
	}

	public static <T> ValueResult<T> success(T value) {
		return new ValueResult<T>(null, value);
	}

	public static <T> ValueResult<T> failure(String message) {
		return new ValueResult<T>(message, null);
	}

	/**
	 * Also writes the message to the error log.
	 */
	public static <T> ValueResult<T> failureWithLog(String message) {
		Log.error(message);
		return failure(message);
	}

	@Nullable private final String _errorMessage;

	protected Result(@Nullable String errorMessage) {
		_errorMessage = errorMessage;
	}

	public boolean failed() {
		return _errorMessage != null;
	}

	public boolean wasSuccessful() {
		return !failed();
	}

	public String errorMessage() {
		return StringEx.denull(_errorMessage, "");
	}

	public <T> ValueResult<T> withValue(T value) {
		return new ValueResult<T>(_errorMessage, failed() ? null : value);
	}

	@Override
	public String toString() {
		return failed() ? "failure: " + _errorMessage : "success";
	}
}
