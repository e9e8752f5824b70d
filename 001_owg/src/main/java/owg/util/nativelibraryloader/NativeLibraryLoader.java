package owg.util.nativelibraryloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Loads the native libraries for the platform the program runs on from a directory, optionally
 * extracting them there from the classpath first.
 */
public class NativeLibraryLoader {
	
	public static final String OS_NAME = System.getProperty("os.name");
	protected static final String OS_ARCH = System.getProperty("os.arch");
	
	/** The os.arch names of 32-bit and 64-bit x86. */
	public static final Collection<String> X86 = Set.of("x86", "i386", "i486", "i586", "i686");
	public static final Collection<String> AMD64 = Set.of("amd64", "x86_64", "x86-64");
	
	public static boolean isLinux(String os) {
		return os.toLowerCase().startsWith("linux");
	}
	
	public static boolean isWindows(String os) {
		return os.toLowerCase().startsWith("windows");
	}
	
	public static boolean isMacOs(String os) {
		String s = os.toLowerCase();
		return s.startsWith("mac") || s.startsWith("darwin");
	}
	
	/**
	 * Thrown by {@link NativeLibraryLoader#load()} when no platform matches. It is an
	 * UnsatisfiedLinkError, the error a missing library gives, so callers that go on without the
	 * library also go on without support for the platform.
	 */
	public static class PlatformUnsupportedException extends UnsatisfiedLinkError {
		private static final long serialVersionUID = 1L;
		
		public PlatformUnsupportedException(String message) {
			super(message);
		}
	}
	
	/** The libraries to load, in order, on the platforms that test accepts. */
	public static class PlatformSupport {
		/** Takes (os.name, os.arch). */
		public final BiPredicate<String, String> test;
		/** A subdirectory of the library directory (and of the resource path) holding the libraries, or null. */
		public final String subdirectory;
		public final String[] libraries;
		
		public PlatformSupport(BiPredicate<String, String> test, String subdirectory, String... libraries) {
			this.test = test;
			this.subdirectory = subdirectory;
			this.libraries = libraries;
		}
	}
	
	protected final String resourcePath;
	protected final File directory;
	protected final boolean overwrite;
	protected final PlatformSupport[] platforms;
	
	/**
	 * @param resourcePath If not null, the classpath directory from which each library is first
	 *        copied into directory (when it is not there yet, or always if overwrite is true).
	 * @param directory The directory the libraries are loaded from.
	 * @param overwrite Whether to replace libraries already in directory with those in resourcePath.
	 * @param platforms Tried in order; the first that accepts this platform is loaded.
	 */
	public NativeLibraryLoader(String resourcePath, File directory, boolean overwrite, PlatformSupport... platforms) {
		this.resourcePath = resourcePath;
		this.directory = directory;
		this.overwrite = overwrite;
		this.platforms = platforms;
	}
	
	/**
	 * Loads the libraries of the first platform that matches {@link #OS_NAME} and {@link #OS_ARCH}.
	 * 
	 * @throws PlatformUnsupportedException if none matches.
	 * @throws UnsatisfiedLinkError if a library is missing or cannot be loaded.
	 * @throws FileNotFoundException if a library is not found under resourcePath.
	 */
	public void load() throws FileNotFoundException, UnsatisfiedLinkError, PlatformUnsupportedException {
		for (PlatformSupport p : platforms) {
			if (!p.test.test(OS_NAME, OS_ARCH)) continue;
			File dir = p.subdirectory == null ? directory : new File(directory, p.subdirectory);
			for (String lib : p.libraries) {
				File f = new File(dir, lib).getAbsoluteFile();
				if (resourcePath != null && (overwrite || !f.exists())) extract((p.subdirectory == null ? "" : p.subdirectory + "/") + lib, f);
				System.load(f.getPath());
			}
			return;
		}
		throw new PlatformUnsupportedException("No native library for " + OS_NAME + " on " + OS_ARCH);
	}
	
	protected void extract(String name, File f) throws FileNotFoundException {
		String res = resourcePath.endsWith("/") ? resourcePath + name : resourcePath + "/" + name;
		try (InputStream in = NativeLibraryLoader.class.getClassLoader().getResourceAsStream(res.startsWith("/") ? res.substring(1) : res)) {
			if (in == null) throw new FileNotFoundException("Native library resource not found: " + res);
			f.getParentFile().mkdirs();
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw (UnsatisfiedLinkError) new UnsatisfiedLinkError("Cannot extract " + res + " to " + f).initCause(e);
		}
	}
}
