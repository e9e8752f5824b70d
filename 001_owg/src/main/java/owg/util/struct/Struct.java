package owg.util.struct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Reads binary records into objects whose public fields are numbered with {@link N}.
 */
public class Struct {
	/** The position of a field in the record; fields are read in ascending order. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface N {
		int value();
	}

	/**
	 * Fills the numbered primitive fields of struct from buf, starting at buf's position and in
	 * buf's byte order, and advances the position past them.
	 * @return struct
	 */
	public static <T> T read(T struct, ByteBuffer buf) {
		ArrayList<Field> fields = new ArrayList<>();
		for (Field f : struct.getClass().getFields())
			if (f.isAnnotationPresent(N.class)) fields.add(f);
		fields.sort(Comparator.comparingInt(f -> f.getAnnotation(N.class).value()));
		try {
			for (Field f : fields) {
				Class<?> t = f.getType();
				if (t == int.class) f.setInt(struct, buf.getInt());
				else if (t == short.class) f.setShort(struct, buf.getShort());
				else if (t == byte.class) f.setByte(struct, buf.get());
				else if (t == long.class) f.setLong(struct, buf.getLong());
				else if (t == float.class) f.setFloat(struct, buf.getFloat());
				else if (t == double.class) f.setDouble(struct, buf.getDouble());
				else if (t == char.class) f.setChar(struct, buf.getChar());
				else throw new IllegalArgumentException("Unsupported struct field type: " + f);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return struct;
	}

	protected Struct() {
	}
}
