package owg.util.delete;

import java.io.File;
import java.nio.file.Files;

/**
 * Deletes files and directory trees.
 */
public class FileDelete {
	/**
	 * Deletes f and, if it is a directory, everything in it, going on past failures. Symbolic links
	 * are deleted, not followed.
	 * @return true if f no longer exists, also when it never did
	 */
	public static boolean voraciousDelete(File f) {
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] children = f.listFiles();
			if (children != null)
				for (File c : children) voraciousDelete(c);
		}
		f.delete();
		return !f.exists();
	}

	protected FileDelete() {
	}
}
