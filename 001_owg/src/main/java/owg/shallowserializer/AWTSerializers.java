/*
 * Adds text forms and parsers for Point, Dimension, Rectangle and Color to ShallowSerializer's
 * tables, so fields of these types can be written and read back. Each parser but Color's uses
 * ints, which demands an exact count of integers split on "," or "x". TypeParser only finds these
 * parsers after register has run.
 */
package owg.shallowserializer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Text forms for AWT value types: Point "x, y", Dimension "WxH" (e.g. 640x480), Rectangle
 * "x, y, w, h" and Color as unsigned ARGB hex (e.g. ff353238).
 */
public class AWTSerializers {
	
	public static void register() {
		ShallowSerializer.registerInternalSerializer(Point.class, p -> p.x + ", " + p.y);
		ShallowSerializer.registerInternalParser(Point.class, (t, s, r) -> {
			int[] v = ints(s, ",", 2);
			return new Point(v[0], v[1]);
		});
		ShallowSerializer.registerInternalSerializer(Dimension.class, d -> d.width + "x" + d.height);
		ShallowSerializer.registerInternalParser(Dimension.class, (t, s, r) -> {
			int[] v = ints(s, "x", 2);
			return new Dimension(v[0], v[1]);
		});
		ShallowSerializer.registerInternalSerializer(Rectangle.class, b -> b.x + ", " + b.y + ", " + b.width + ", " + b.height);
		ShallowSerializer.registerInternalParser(Rectangle.class, (t, s, r) -> {
			int[] v = ints(s, ",", 4);
			return new Rectangle(v[0], v[1], v[2], v[3]);
		});
		ShallowSerializer.registerInternalSerializer(Color.class, c -> Integer.toHexString(c.getRGB()));
		// parseUnsignedInt is needed because ARGB with a high alpha, such as ff353238, is above
		// Integer.MAX_VALUE; the true flag keeps the alpha byte.
		ShallowSerializer.registerInternalParser(Color.class, (t, s, r) -> new Color(Integer.parseUnsignedInt(s.trim(), 16), true));
	}
	
	protected static int[] ints(String s, String sep, int n) throws IllegalArgumentException {
		// The -1 limit keeps trailing empty parts, so "1, 2," gives three parts and is rejected
		// for n = 2 instead of being read as 1, 2.
		String[] parts = s.split(sep, -1);
		if (parts.length != n) throw new IllegalArgumentException("Expected " + n + " numbers separated by '" + sep + "', got: " + s);
		int[] r = new int[n];
		for (int i = 0; i < n; i++)
			r[i] = Integer.parseInt(parts[i].trim());
		return r;
	}
}
