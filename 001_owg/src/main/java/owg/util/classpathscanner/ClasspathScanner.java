package owg.util.classpathscanner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the classes of a program and its plugins, so that the implementations of a type can be
 * looked up.
 * <p>
 * The program's own ("core") classes are named by the .java files in the source directories (when
 * running from the source tree), by the list file (one class name per line, for a packaged build),
 * and by the class files under the context class's top-level package in the context class's code
 * source and in every java.class.path entry. Each of these may be missing. After them, in order,
 * come all classes in the plugin jars and class directories. Anonymous and local classes are left
 * out, as are classes that fail to load. Classes are loaded, without being initialized, through the
 * given loader.
 */
public class ClasspathScanner {
	
	public static class ClassEntry<T> {
		public final Class<T> type;
		
		protected ClassEntry(Class<T> type) {
			this.type = type;
		}
		
		@Override
		public String toString() {
			return type.getName();
		}
	}
	
	/** Accepts the classes that can be instantiated: no interfaces or abstract classes. */
	public static final Predicate<Class<?>> NOT_ABSTRACT = c -> !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
	
	protected static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
	protected static final Pattern ANONYMOUS = Pattern.compile(".*\\$\\d.*");
	
	protected final ArrayList<Class<?>> classes = new ArrayList<>();
	
	public ClasspathScanner(ClassLoader loader, Class<?> contextClass, Collection<File> sourceDirs, File coreList, Collection<File> pluginClasspath) throws IOException {
		String name = contextClass.getName();
		String prefix = name.indexOf('.') < 0 ? "" : name.substring(0, name.indexOf('.') + 1).replace('.', '/');
		TreeSet<String> core = new TreeSet<>();
		for (File dir : sourceDirs) {
			if (!dir.isDirectory()) continue;
			try (Stream<Path> s = Files.walk(dir.toPath())) {
				for (Path p : (Iterable<Path>) s::iterator) {
					String file = p.getFileName().toString();
					if (!file.endsWith(".java") || !Files.isRegularFile(p)) continue;
					Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
					core.add((m.find() ? m.group(1) + "." : "") + file.substring(0, file.length() - 5));
				}
			}
		}
		if (coreList.isFile()) {
			for (String line : Files.readAllLines(coreList.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty()) core.add(line.trim());
		}
		LinkedHashSet<File> cp = new LinkedHashSet<>();
		CodeSource cs = contextClass.getProtectionDomain().getCodeSource();
		try {
			if (cs != null && cs.getLocation() != null) cp.add(new File(cs.getLocation().toURI()).getAbsoluteFile());
		} catch (Exception e) { // not a file: URL
		}
		for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator))
			if (!e.isEmpty()) cp.add(new File(e).getAbsoluteFile());
		ArrayList<File> plugins = new ArrayList<>();
		for (File f : pluginClasspath)
			plugins.add(f.getAbsoluteFile());
		for (File f : cp) {
			if (plugins.contains(f)) continue;
			try {
				list(f, prefix, core);
			} catch (IOException e) { // an unreadable entry of someone else's: no classes of ours
			}
		}
		LinkedHashSet<String> names = new LinkedHashSet<>(core);
		for (File f : plugins) {
			TreeSet<String> p = new TreeSet<>();
			list(f, "", p);
			names.addAll(p);
		}
		for (String n : names) {
			try {
				classes.add(Class.forName(n, false, loader));
			} catch (ClassNotFoundException | LinkageError e) {
			}
		}
	}
	
	/** Adds the names of the classes in the jar or class directory f whose paths start with prefix. */
	protected static void list(File f, String prefix, Set<String> out) throws IOException {
		if (f.isDirectory()) {
			Path root = f.toPath();
			Path start = root.resolve(prefix);
			if (!Files.isDirectory(start)) return;
			try (Stream<Path> s = Files.walk(start)) {
				s.forEach(p -> add(root.relativize(p).toString().replace(File.separatorChar, '/'), prefix, out));
			}
		} else if (f.isFile()) {
			try (JarFile jar = new JarFile(f)) {
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
					add(e.nextElement().getName(), prefix, out);
			}
		}
	}
	
	protected static void add(String path, String prefix, Set<String> out) {
		if (!path.endsWith(".class") || !path.startsWith(prefix) || path.startsWith("META-INF/")) return;
		String n = path.substring(0, path.length() - 6).replace('/', '.');
		if (!n.endsWith("module-info") && !n.endsWith("package-info") && !ANONYMOUS.matcher(n).matches()) out.add(n);
	}
	
	/** Every found class assignable to base (base included) that filter accepts, in the order found. */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<ClassEntry<? extends T>> getSubclasses(Class<T> base, Predicate<? super Class<? extends T>> filter) {
		ArrayList<ClassEntry<? extends T>> r = new ArrayList<>();
		for (Class<?> c : classes) {
			if (base.isAssignableFrom(c) && filter.test((Class<? extends T>) c)) r.add(new ClassEntry<>((Class<? extends T>) c));
		}
		return r;
	}
}
