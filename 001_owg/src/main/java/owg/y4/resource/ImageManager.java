package owg.y4.resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.util.bufferedimageformats.BufferedImageFormats;
import owg.y4.ResourceException;
import owg.y4.plugins.Plugin;

/** Load images from the "images" directory in the application directory. */
public class ImageManager extends FileManager<BufferedImage> implements Plugin {

    /**
     * Each instance takes its own id when it is constructed.
     */
    protected final long id = Plugin.getNextID();

    @Override public long getID () { return id; }

    public ImageManager () throws ResourceException {
        // The directory is scanned during construction. If "images" cannot be listed, readDir
        // throws and the constructor fails.
        var dir = new File(ApplicationDirectoryFinder.findApplicationDirectory(getClass()), "images");
        // The empty prefix means "images/ui/button.png" is registered as "ui.button".
        this.readDir(dir, "");
    }

    /** Read all files under the specified directory as resources.
      * @param folder The directory to search files in.
      * @param baseName Name prefix for directory contents. This is an arbitrary string prefix, usually the name of the
      *   directory, but it could have e.g. numerical ids and such to prevent clashes in generated resource names. */
    @Override public void readDir (File folder, String baseName) throws ResourceException {
        // Overridden only to make it public, so callers can register further directories or URIs.
        super.readDir(folder, baseName);
    }

    /** Read the files at the given URIs as resources.
      * @param uris URIs of the files to read.
      * @param baseName Name prefix for the resources. */
    @Override public void readURIs (Collection<URI> uris, String baseName) throws ResourceException {
        super.readURIs(uris, baseName);
    }

    @Override
    public boolean isSupportedFileExtension (String extension) {
        return BufferedImageFormats.IMAGE_FILE_EXTENSIONS.contains(extension);
    }

    @Override
    public FileLoader<BufferedImage> createLoader (URI file, String resourceName, List<String> tags, String ext) {
        return new FileLoader<BufferedImage>(file, resourceName, tags, ext) {

            @Override protected BufferedImage load () throws IOException {
                try (InputStream strm = file.toURL().openStream()) {
                    // ImageIO.read returns null when no installed reader accepts the data. That
                    // case becomes an IOException so FileLoader reports it as a ResourceException.
                    BufferedImage img = ImageIO.read(strm);
                    if (img == null)
                        throw new IOException("Unknown file format");
                    return img;
                }
                catch (IOException err) {
                    // Also wraps the "Unknown file format" error above, adding the file's URI to
                    // the message.
                    throw new IOException("Failed to read " + file + ":", err);
                }
            }

            // BufferedImage.flush releases cached image data; the object itself remains usable.
            @Override public void unload (BufferedImage r) { r.flush(); }

        };
    }

    /** Flush all loaded image resources, so they are loaded again on next use. */
    public void reload () { for (var loader : resources.values()) loader.flush(); }

}
