/*
 * Checked exception carrying a text message; the cause constructor keeps only the cause's message,
 * not the cause itself.
 */
package unnamed;

public final class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause.getMessage());
	}
}
