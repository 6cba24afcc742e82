package im.common;

/** Something that should not happen: a bug or a broken environment, not an expected failure. */
public class ProgramError extends RuntimeException {
	public static ProgramError withMessage(String message) {
		return new ProgramError(message, null);
	}

	public static ProgramError insteadOf(Throwable cause) {
		return new ProgramError(cause.toString(), cause);
	}

	public static ProgramError notImplementedYet() {
		return new ProgramError("Not implemented yet", null);
	}

	private ProgramError(String message, Throwable cause) {
		super(message, cause);
	}
}
