/*
 * File filter that passes directories and any path whose extension matches one of a list, as
 * judged by FileExtensions.hasFileExtension. Its display name serves as both the description and
 * the string form. When no name is given, a single extension names itself and an array is joined
 * with " | ".
 */
package owg.util.swing;

import java.io.File;
import java.io.Serializable;

import javax.swing.filechooser.FileFilter;

import owg.util.fileextensions.FileExtensions;

public class ExtensionFilter extends FileFilter implements Serializable {
	private static final long serialVersionUID = -3616345155445669120L;

	public final String[] extension;
	public final String name;
	
	public ExtensionFilter(final String name, final String extension) {
		this(name, new String[]{extension});
	}
	
	public ExtensionFilter(final String extension) {
		this(extension, new String[]{extension});
	}
	
	public ExtensionFilter(final String name, final String[] extension) {
		this.name = name;
		// The array is kept as passed, not copied, so later changes to it change what the filter
		// accepts.
		this.extension = extension;
	}
	
	public ExtensionFilter(final String[] extension) {
		this(toString(extension), extension);
	}
	
	@Override
	public boolean accept(final File f) {
		if (f == null) {
			// A null file is accepted rather than rejected.
			return true;
		}
		
		if (f.isDirectory()) {
			// Directories always pass, whatever their name, so they stay visible in the chooser.
			return true;
		}
		
		return acceptsName(f.getPath());
	}
	
	public boolean acceptsName(final String fname) {
		for (int i = 0; i < extension.length; i++) {
			if (FileExtensions.hasFileExtension(fname, extension[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String getDescription() {
		return name;
	}
	
	private static String toString(String[] extensions) {
		StringBuilder sb = new StringBuilder();
		
		// The array must hold at least one element, or this index throws; for example {"png",
		// "jpg"} becomes "png | jpg".
		sb.append(extensions[0]);
		
		for (int i = 1; i < extensions.length; i++) {
			sb.append(" | ");
			sb.append(extensions[i]);
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}
