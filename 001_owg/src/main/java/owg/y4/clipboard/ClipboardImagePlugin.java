/*
 * Picks the clipboard backend once, at construction: the native Windows one if it loads, otherwise
 * the AWT one.
 */
package owg.y4.clipboard;

import owg.util.nativelibraryloader.NativeLibraryLoader;
import owg.y4.plugins.PluginImpl;

public class ClipboardImagePlugin extends PluginImpl {

    public final ClipboardImage image;

    public ClipboardImagePlugin() {
        ClipboardImage clipboardImage;
        try {
            clipboardImage = new WindowsClipboardImage();
        } catch (NativeLibraryLoader.PlatformUnsupportedException ex) {
            clipboardImage = new AWTClipboard();
        } catch (Throwable err) {
            System.err.println("Warning: Failed to create WindowsClipBoardImage, using AWTClipboard fallback");
            err.printStackTrace();
            clipboardImage = new AWTClipboard();
        }
        this.image = clipboardImage;
    }
}
