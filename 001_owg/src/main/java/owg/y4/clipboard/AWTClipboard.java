/*
 * Puts images on and takes them from the AWT system clipboard, and throws IOException when no
 * image is there. The constructor forces EnhancedImageWriterSPI to initialize, which swaps in the
 * alpha-flattening JPEG writer provider before this object is used.
 */
package owg.y4.clipboard;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;

import owg.util.rethrow.Rethrow;

public class AWTClipboard implements ClipboardImage {

    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    public AWTClipboard() {
        EnhancedImageWriterSPI.init();
    }

    @Override
    public void set(BufferedImage image) throws IOException {
        try {
            clipboard.setContents(new ImageSelection(image), null);
        } catch (Exception err) {
            // Any failure, such as the IllegalStateException setContents throws while the
            // clipboard is busy, surfaces as an IOException that keeps the cause.
            throw new IOException(err);
        }
    }

    @Override
    public Image get() throws IOException {
        Transferable contents = clipboard.getContents(null);
        if (contents != null && contents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
          try {
            return (Image) contents.getTransferData(DataFlavor.imageFlavor);
          } catch (UnsupportedFlavorException e) {
            Rethrow.rethrow(e);
          }
        }
        throw new IOException("No clipboard image available");
    }
}
