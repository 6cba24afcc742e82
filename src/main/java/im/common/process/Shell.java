package im.common.process;

import im.common.Habitat;

import java.io.File;
import java.io.IOException;

public final class Shell {
	/** Runs the script through the shell, in the script's directory, with its errors joined to its output. */
	public static ShellOutput execute(String script) {
		File file = new File(script).getAbsoluteFile();
		ProcessBuilder builder = Habitat.isWindows()
				? new ProcessBuilder("cmd", "/c", file.getPath())
				: new ProcessBuilder("sh", file.getPath());
		try {
			return new ShellOutput(builder.directory(file.getParentFile()).redirectErrorStream(true).start(), null);
		} catch (IOException e) {
			return new ShellOutput(null, e);
		}
	}

	private Shell() {}
}
