package owg.util.move;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Moves a file, also across file systems.
 */
public class FileMove {
	/**
	 * Renames src to dst, or copies it and deletes src if a rename is not possible.
	 */
	public static void move(File src, File dst) throws IOException {
		Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	protected FileMove() {
	}
}
