package im.common.process;

import im.common.functions.Actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/** A running script and its output. */
public final class ShellOutput {
	@Nullable private final Process _process;
	@Nullable private Exception _exception;

	ShellOutput(@Nullable Process process, @Nullable Exception exception) {
		_process = process;
		_exception = exception;
	}

	/** Passes each line of output to the listener, and returns the exit code (-1 when the script could not be run). */
	public int waitForCompletion(Actions.Action1<String> listener) {
		if (_process == null)
			return -1;
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = lines.readLine(); line != null; line = lines.readLine())
				listener.run(line);
			return _process.waitFor();
		} catch (IOException | InterruptedException e) {
			_exception = e;
			_process.destroy();
			return -1;
		}
	}

	public boolean wasException() {
		return _exception != null;
	}

	@Override
	public String toString() {
		return _exception != null ? _exception.toString() : "process " + _process;
	}
}
