/*
 * Lets callers read and write clipboard images without knowing the backend; isEmpty reports false
 * unless overridden.
 */
package owg.y4.clipboard;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public interface ClipboardImage {

    void set(BufferedImage image) throws IOException;

    Image get() throws IOException;

    default boolean isEmpty() { return false; }
}
