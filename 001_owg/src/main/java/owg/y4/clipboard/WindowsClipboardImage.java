/*
 * Gives clipboard image access through a native library loaded from the natives folder under
 * Y4.y4.dir, pairing Windows on x86 and on AMD64 each with its own DLL. The constructor loads the
 * library at most once across all instances, holding the class lock, and get, set and isEmpty then
 * call straight into JClipboardImage.
 */
package owg.y4.clipboard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import owg.util.jclipboardimage.JClipboardImage;
import owg.util.nativelibraryloader.NativeLibraryLoader;
import owg.y4.Y4;

public class WindowsClipboardImage implements ClipboardImage {

    /**
     * Set only after loading and the test lock succeed, so a constructor that throws leaves it
     * false and the next construction tries again; the constructor reads and writes it under the
     * class lock.
     */
    public static boolean loaded = false;

    public WindowsClipboardImage() throws FileNotFoundException, UnsatisfiedLinkError, IllegalArgumentException, NativeLibraryLoader.PlatformUnsupportedException {
        synchronized (WindowsClipboardImage.class) {
            if (!loaded) {
                new NativeLibraryLoader(null, new File(Y4.y4.dir, "natives"), false,
                        new NativeLibraryLoader.PlatformSupport((os, arch) -> NativeLibraryLoader.isWindows(os)
                        && NativeLibraryLoader.X86.contains(arch), null, "jclipboardimage-x86.dll"),
                        new NativeLibraryLoader.PlatformSupport((os, arch) -> NativeLibraryLoader.isWindows(os)
                        && NativeLibraryLoader.AMD64.contains(arch), null, "jclipboardimage-amd64.dll")).load();
                // Exercise the native library once right after loading
                if (JClipboardImage.lock()) {
                    JClipboardImage.unlock();
                }
                System.out.println("Successfully loaded " + WindowsClipboardImage.class.getSimpleName());
                loaded = true;
            }
        }
    }

    @Override
    public void set(BufferedImage image) throws IOException {
        JClipboardImage.setImage(image);
    }

    @Override
    public BufferedImage get() throws IOException {
        return JClipboardImage.getImage();
    }

    @Override
    public boolean isEmpty() {
        // A lock that cannot be taken is reported as empty, and unlock runs only after a
        // successful lock; the finally releases the lock even if hasImage throws.
        if (!JClipboardImage.lock()) {
            return true;
        }
        try {
            return !JClipboardImage.hasImage();
        } finally {
            JClipboardImage.unlock();
        }
    }
}
