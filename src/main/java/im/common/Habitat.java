/*
 * Reads facts about the host and the process: the canonical host name, with localhost as fallback,
 * whether the OS name starts with Windows, and whether the JVM was started with a jdwp argument.
 */
package im.common;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Facts about the machine and the process we run in. */
public final class Habitat {
	public static String fullDomainName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isUnderDebugger() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
	}

	private Habitat() {}
}
