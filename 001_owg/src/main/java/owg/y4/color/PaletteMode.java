/*
 * Lists the palette layouts, each with a display label that toString returns and that the mode
 * buttons show.
 */
package owg.y4.color;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PaletteMode {
    CIRCLE("Wheel"),
    RECTANGLE("Rainbow"),
    SLICE("Slice"),
    ;
    
    public static List<PaletteMode> VALUES = Collections.unmodifiableList(Arrays.asList(PaletteMode.values()));
    public final String name;
    PaletteMode(String name) {this.name = name;}
    @Override public String toString() {return name;}
}
