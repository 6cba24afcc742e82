/*
 * A single shared logger that prints each line to standard output.
 */
package im.common.logs;

public final class ConsoleLogger extends Logger {
	public static final ConsoleLogger instance = new ConsoleLogger();

	@Override
	protected void write(String line) {
		System.out.println(line);
	}

	private ConsoleLogger() {}
}
