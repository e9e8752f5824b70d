/*
 * Wraps one BufferedImage for a clipboard and hands back the same image object, uncopied, for
 * imageFlavor; other flavors throw UnsupportedFlavorException.
 */
package owg.y4.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Puts one image on a clipboard, offered only as {@link DataFlavor#imageFlavor}.
 */
public class ImageSelection implements Transferable {

    protected final BufferedImage image;

    public ImageSelection(BufferedImage image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A fresh array on each call, so callers cannot change the offered list.
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Compared with equals, so an equal flavor instance also qualifies.
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return image;
    }
}
