package owg.y4.undo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A not-quite undoable component of a tool which represents internal state which is not involved
 * with the domain matter of the tool, but the way the user interacts with the tool to set up its
 * operation.
 *
 */
public interface EditSettings {
	
	
	/**
	 * Write these settings to a previously inaccessed file
	 * @param file
	 * @throws IOException
	 */
	void write(File file) throws IOException;
	
	
	/**
	 * Read these settings from a file previously written by {@link #write(File)}
	 * @param file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	void read(File file) throws FileNotFoundException, IOException;
	
	
}
