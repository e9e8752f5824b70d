package owg.y4.gui.workspace;

import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;
import owg.shallowserializer.TypeParser;
import owg.util.math.Vec2D;

/**
 * Describes the relative location of GUIs in a workspace, for layout purposes.
 * Two types of locations are supported:<br>
 * <ul>
 * <li><b>Docked</b> - GUI is inserted in a tree hierarchy, an int coordinate describes its path <br>
 * <li><b>Desktop</b> - GUI is anywhere on the desktop, (double) desktop coordinates describe its position
 * </ul>
 *
 */
public final class GUILocation {

  static {
    // Text form is the type name followed by the array text; a null location is written as "null".
    ShallowSerializer.registerInternalSerializer(GUILocation.class, new ShallowSerializer.ToString<GUILocation>() {
      @Override
      public String toString(final GUILocation location) {
        if (location == null) {
          return "null";
        }
        if (location.type == Type.DOCK) {
          return Type.DOCK.name() + ShallowSerializer.toString(int[].class, location.coordinate);
        }
        else {
          final double[] loc = new double[2];
          location.position.toArray(loc, 0);
          return Type.DESKTOP.name() + ShallowSerializer.toString(double[].class, loc);
        }
      }
    });
    ShallowSerializer.registerInternalParser(GUILocation.class, new Parser<GUILocation>() {
      @Override
      public GUILocation parse(final Class<GUILocation> type, final String text, final GUILocation current) throws IllegalArgumentException {
        if (text.equals("null")) {
          return null;
        }
        // Neither type name is a prefix of the other, so the order of these checks does not
        // matter.
        if (text.startsWith(Type.DOCK.name())) {
          return new GUILocation(TypeParser.parse(int[].class, text.substring(Type.DOCK.name().length())));
        }
        if (text.startsWith(Type.DESKTOP.name())) {
          final double[] loc = TypeParser.parse(double[].class, text.substring(Type.DESKTOP.name().length()));
          // A desktop location needs exactly two values, x and y.
          if (loc.length != 2) throw new IllegalArgumentException("Desktop " + GUILocation.class.getSimpleName() + " must have 2 components, got: " + loc.length);
          return new GUILocation(new Vec2D(loc, 0));
        }
        throw new IllegalArgumentException("Invalid " + GUILocation.class.getSimpleName() + ": " + text);
      }
    });
  }

  /**
   * Static method to ensure that static initializer has been called
   */
  public static void registerSerializer() {
    // Nothing to do - static method ensures the static initializer has run
  }

  public static enum Type {
    /**
     * DOCK - GUI is inserted in a tree hierarchy
     */
    DOCK,
    /**
     * DESKTOP - GUI is anywhere on the desktop, double desktop coordinates describe its position
     */
    DESKTOP
    ;
  }

  /**
   * Exactly one of coordinate and position is non-null, as selected by type.
   */
  public final Type type;
  public final int[] coordinate;
  public final Vec2D position;

  public GUILocation(final Vec2D position) {
    this.type = Type.DESKTOP;
    this.coordinate = null;
    this.position = position;
  }

  /**
   * The varargs array is kept as given, so callers must not change it afterwards.
   */
  public GUILocation(final int ... coordinate) {
    this.type = Type.DOCK;
    this.coordinate = coordinate;
    this.position = null;
  }

}
