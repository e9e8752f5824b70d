package owg.util.fileextensions;

/**
 * File name extensions. Extensions are given and returned without the dot.
 */
public class FileExtensions {
	/** @return the index of the dot that starts the extension of the last path element, or -1 */
	protected static int extensionDot(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > sep + 1 ? dot : -1;
	}

	/**
	 * Example: "dir/Image.PNG" gives "png". Null if the name has no extension. A leading dot (as in
	 * ".hidden") does not start an extension.
	 */
	public static String getFileExtension(String path) {
		int dot = extensionDot(path);
		return dot == -1 ? null : path.substring(dot + 1).toLowerCase();
	}

	/** Case-insensitive; ext is given without the dot. */
	public static boolean hasFileExtension(String name, String ext) {
		int dot = extensionDot(name);
		return dot != -1 && name.substring(dot + 1).equalsIgnoreCase(ext);
	}

	/** The path without its extension and dot; unchanged if it has none. */
	public static String stripFileExtension(String path) {
		int dot = extensionDot(path);
		return dot == -1 ? path : path.substring(0, dot);
	}

	protected FileExtensions() {
	}
}
