package owg.util.autoname;

import java.lang.StackWalker.Option;
import java.lang.StackWalker.StackFrame;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Debug names for objects. Each name carries a running number; if enabled (program argument
 * "autonaming"), also the code location that created the object.
 */
public class AutoName {
	/** Whether names include the creating code location. Finding it walks the stack. */
	public static boolean enabled = false;

	protected static final AtomicLong counter = new AtomicLong();
	protected static final Set<Class<?>> libraryClasses = new CopyOnWriteArraySet<>();
	protected static final StackWalker walker = StackWalker.getInstance(Option.RETAIN_CLASS_REFERENCE);

	/**
	 * Frames in c (or subclasses of c) are skipped when looking for the creating code location,
	 * like those of the named class and its supertypes.
	 */
	public static void addLibraryClass(Class<?> c) {
		libraryClasses.add(c);
	}

	/**
	 * Example: "Tex#12" or, if enabled, "Tex#12 (Canvas.java:140)".
	 */
	public static String create(Class<?> c) {
		String name = c.getName().substring(c.getName().lastIndexOf('.') + 1) + '#' + counter.incrementAndGet();
		if (!enabled) return name;
		StackFrame f = walker.walk(s -> s.filter(fr -> !skip(fr.getDeclaringClass(), c)).findFirst().orElse(null));
		return f == null ? name : name + " (" + f.getFileName() + ':' + f.getLineNumber() + ')';
	}

	protected static boolean skip(Class<?> frame, Class<?> c) {
		if (frame == AutoName.class || frame.isAssignableFrom(c)) return true;
		for (Class<?> l : libraryClasses)
			if (l.isAssignableFrom(frame)) return true;
		return false;
	}

	protected AutoName() {
	}
}
