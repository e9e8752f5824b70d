package owg.y4;

/**
 * Thrown when a resource cannot be found, listed or loaded. Unchecked, so resource getters can be
 * used where no failure is expected.
 */
public class ResourceException extends RuntimeException {

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

}
