package owg.util.applicationdirectory;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Finds the directory that holds a program's data files, from where its classes were loaded.
 */
public class ApplicationDirectoryFinder {
	
	/**
	 * For a class loaded from a jar, the jar's directory. For a class directory, the project
	 * directory: the parent of a directory named bin, or the directory above target/ for
	 * target/classes and target/test-classes; any other class directory is returned itself. If the
	 * location is unknown, the working directory.
	 */
	public static File findApplicationDirectory(Class<?> c) {
		CodeSource cs = c.getProtectionDomain().getCodeSource();
		File f = null;
		try {
			if (cs != null && cs.getLocation() != null) f = new File(cs.getLocation().toURI()).getAbsoluteFile();
		} catch (URISyntaxException | IllegalArgumentException e) { // not a file: URL
		}
		if (f == null) return new File(System.getProperty("user.dir")).getAbsoluteFile();
		if (!f.isDirectory()) return f.getParentFile();
		File p = f.getParentFile();
		if (p == null) return f;
		if (f.getName().equalsIgnoreCase("bin")) return p;
		if ((f.getName().equals("classes") || f.getName().equals("test-classes")) && p.getName().equals("target") && p.getParentFile() != null)
			return p.getParentFile();
		return f;
	}
}
