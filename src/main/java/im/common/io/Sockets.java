package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public final class Sockets {
	/** A port that nothing listened on at the time of the call. */
	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	private Sockets() {}
}
