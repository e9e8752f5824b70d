/* Stand-in for the japng APNG reader (net.ellerton.japng), written from the project's calls only (owg.y4.imageformats.APNGFormat). */
package net.ellerton.japng.error;

/** The stream is not a readable PNG or APNG. */
public class PngException extends Exception {
	private static final long serialVersionUID = 1L;

	public PngException(String message) {
		super(message);
	}

	public PngException(String message, Throwable cause) {
		super(message, cause);
	}
}
