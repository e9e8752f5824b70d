package owg.shallowserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Writes the fields of an object as text, one "name=value" line per field, and reads them back.
 * Only the object's own fields are covered (its class and superclasses), with the values written in
 * their text form; referenced objects are not followed.
 * <p>
 * Covered fields are every non-static, non-transient, non-final field of any visibility whose type
 * can be read back (see {@link TypeParser}). Values are written by
 * {@link #toString(Class, Object)}. When reading, blank lines, unknown names and lines that do not
 * parse are skipped (the latter with a warning), so those fields keep their current value.
 */
public class ShallowSerializer<T> {
	
	/** Writes a value as text; the value may be null. */
	@FunctionalInterface
	public static interface ToString<T> {
		public String toString(T value);
	}
	
	/** What a {@link TerminationCondition} is told about the line being read. */
	public static class ReadState<T> {
		protected final T target;
		protected String line;
		
		protected ReadState(T target) {
			this.target = target;
		}
		
		/** The current line, as read. */
		public String getLine() {
			return line;
		}
		
		/** The object being read into. */
		public T getTarget() {
			return target;
		}
	}
	
	static final Map<Class<?>, Parser<?>> PARSERS = new ConcurrentHashMap<>();
	static final Map<Class<?>, ToString<?>> SERIALIZERS = new ConcurrentHashMap<>();
	
	/** Sets the parser for values of exactly this type, replacing any earlier one. */
	public static <X> void registerInternalParser(Class<X> type, Parser<X> parser) {
		PARSERS.put(type, parser);
	}
	
	/** Sets the text form for values of exactly this type, replacing any earlier one. */
	public static <X> void registerInternalSerializer(Class<X> type, ToString<X> serializer) {
		SERIALIZERS.put(type, serializer);
	}
	
	/**
	 * The text form of a value of the given type: "null" for null, else the registered serializer,
	 * a String quoted and escaped (\\, \", \n, \r), an enum by name, an array as "[a, b, c]", and
	 * anything else by toString().
	 */
	@SuppressWarnings("unchecked")
	public static <X> String toString(Class<X> type, X value) {
		if (value == null) return "null";
		ToString<X> s = (ToString<X>) SERIALIZERS.get(type);
		if (s != null) return s.toString(value);
		if (type == String.class || type == Character.class || type == char.class)
			return '"' + TypeParser.ESC.escape(value.toString()) + '"';
		if (value instanceof Enum) return ((Enum<?>) value).name();
		if (type.isArray()) {
			StringBuilder sb = new StringBuilder().append('[');
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) sb.append(", ");
				sb.append(toString((Class<Object>) type.getComponentType(), Array.get(value, i)));
			}
			return sb.append(']').toString();
		}
		return value.toString();
	}
	
	protected final Class<T> type;
	protected final Supplier<T> factory;
	protected Map<String, Field> fields;
	
	/** New objects are made with the no-argument constructor of type. */
	public ShallowSerializer(Class<T> type) {
		this(type, null);
	}
	
	/** New objects (the defaults for {@link #read(File)}, and copies) are made by factory. */
	public ShallowSerializer(Class<T> type, Supplier<T> factory) {
		this.type = type;
		this.factory = factory;
	}
	
	protected T create() {
		if (factory != null) return factory.get();
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}
	
	/** The covered fields by name, superclass fields first, each in declaration order. */
	protected synchronized Map<String, Field> fields() {
		if (fields == null) {
			ArrayList<Class<?>> chain = new ArrayList<>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
				chain.add(0, c);
			fields = new LinkedHashMap<>();
			for (Class<?> c : chain) {
				for (Field f : c.getDeclaredFields()) {
					if (f.isSynthetic() || (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT | Modifier.FINAL)) != 0) continue;
					try {
						f.setAccessible(true);
						fields.put(f.getName(), f);
					} catch (RuntimeException e) { // not accessible (a JDK superclass): not a setting
					}
				}
			}
		}
		// Support is checked on each use, as types may register their parsers later.
		LinkedHashMap<String, Field> r = new LinkedHashMap<>();
		fields.forEach((n, f) -> {
			if (TypeParser.isSupported(f.getType())) r.put(n, f);
		});
		return r;
	}
	
	/**
	 * Returns a new object (see the constructors) filled from f. A missing file gives the new object
	 * as it is, and a file that cannot be read is reported on System.err.
	 */
	public T read(File f) {
		T r = create();
		try (InputStream in = new FileInputStream(f)) {
			read(in, r);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			System.err.println("Warning: Failed to read " + f + ":");
			e.printStackTrace();
		}
		return r;
	}
	
	/** Reads UTF-8 text from in to its end into target. in is not closed. */
	public void read(InputStream in, T target) throws IOException {
		read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), target, null);
	}
	
	/**
	 * Reads lines into target until the end of in, or until cond (if not null) accepts a line; that
	 * line is consumed. Pass a BufferedReader to go on reading from it afterwards, since any other
	 * Reader is wrapped in one. in is not closed.
	 */
	@SuppressWarnings("unchecked")
	public void read(Reader in, T target, TerminationCondition<? super T> cond) throws IOException {
		BufferedReader rd = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
		Map<String, Field> fields = fields();
		ReadState<T> state = new ReadState<>(target);
		String line;
		while ((line = rd.readLine()) != null) {
			state.line = line;
			if (cond != null && cond.isEnd(state)) return;
			if (line.trim().isEmpty()) continue;
			int eq = line.indexOf('=');
			if (eq < 0) {
				System.err.println("Warning: " + type.getName() + ": ignoring line without '=': " + line);
				continue;
			}
			Field f = fields.get(line.substring(0, eq).trim());
			if (f == null) continue; // a field that no longer exists
			try {
				f.set(target, TypeParser.parse((Class<Object>) f.getType(), line.substring(eq + 1), f.get(target)));
			} catch (RuntimeException | IllegalAccessException e) {
				System.err.println("Warning: " + type.getName() + ": keeping " + f.getName() + ", cannot read: " + line + " (" + e + ")");
			}
		}
	}
	
	/** Writes obj to f, creating f's directory if needed. Failures are reported on System.err. */
	public void write(File f, T obj) {
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null) dir.mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			write(out, obj);
		} catch (IOException e) {
			System.err.println("Warning: Failed to write " + f + ":");
			e.printStackTrace();
		}
	}
	
	/** Writes obj to out as UTF-8 text. out is flushed, not closed. */
	public void write(OutputStream out, T obj) throws IOException {
		write(new OutputStreamWriter(out, StandardCharsets.UTF_8), obj);
	}
	
	/** Writes one "name=value" line per field, each ended by '\n'. out is flushed, not closed. */
	@SuppressWarnings("unchecked")
	public void write(Writer out, T obj) throws IOException {
		for (Field f : fields().values()) {
			try {
				out.write(f.getName() + '=' + toString((Class<Object>) f.getType(), f.get(obj)) + '\n');
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		out.flush();
	}
	
	/** A new object (see the constructors) with the field values of src. */
	public T copy(T src) {
		T r = create();
		copy(src, r);
		return r;
	}
	
	/**
	 * Sets the fields of dest to those of src. Values that may be mutable (arrays and other objects)
	 * are copied through their text form, so the two never share one; if that fails the value is
	 * shared.
	 */
	@SuppressWarnings("unchecked")
	public void copy(T src, T dest) {
		for (Field f : fields().values()) {
			try {
				Class<Object> t = (Class<Object>) f.getType();
				Object v = f.get(src);
				if (v != null && !(v instanceof String || v instanceof Enum || v instanceof Number || v instanceof Boolean || v instanceof Character)) {
					try {
						v = TypeParser.parse(t, toString(t, v), f.get(dest));
					} catch (RuntimeException e) {
						v = f.get(src);
					}
				}
				f.set(dest, v);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
