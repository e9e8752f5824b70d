/*
 * Exception for a missing resource whose message can be extended with a list of the resources that
 * do exist; a printer supplied by the caller writes that list only when the message is read.
 */
package owg.y4;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

public class ResourceNotFoundException extends ResourceException {

	public final Consumer<PrintStream> resourceNamePrint;

	public ResourceNotFoundException(String message) {
		super(message);
		this.resourceNamePrint = null;
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
		this.resourceNamePrint = null;
	}

	public ResourceNotFoundException(String message, Consumer<PrintStream> resourceNamePrint) {
		super(message);
		this.resourceNamePrint = resourceNamePrint;
	}

	@Override
	public String getMessage() {
		if(resourceNamePrint == null) return super.getMessage();
		else {
			// The printer writes into an in-memory buffer, and closing the stream flushes it
			// before the buffer becomes text.
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			PrintStream s = new PrintStream(b);
			resourceNamePrint.accept(s);
			s.close();
			return super.getMessage() + "\nAvailable resources:\n" + b.toString();
		}
	}

}
