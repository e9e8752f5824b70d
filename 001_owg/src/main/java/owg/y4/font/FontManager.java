/*
 * Loads TrueType fonts into a map keyed by file base name, either from a fonts directory in the
 * application directory or from a given list of URIs. It hands out styled and sized versions on
 * request. get first checks a cache of derived fonts, then derives one from a loaded base font.
 * When this manager lacks the name it delegates to its parent, and the root manager throws
 * instead.
 */
package owg.y4.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;

import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.y4.ResourceException;
import owg.y4.plugins.PluginImpl;

public class FontManager extends PluginImpl {
    protected final FontManager parent;
    /**
     * Cache key whose equals compares name, style and size exactly, so sizes 12.0f and 12.01f are
     * separate entries.
     */
    protected static class FontKey {
        protected final String name;
        protected final int style;
        protected final float size;
        public FontKey(String name, int style, float size) {
            this.name = name;
            this.style = style;
            this.size = size;
        }
        @Override
        public int hashCode() {
            // Example: style 1 and size 12 add (int)(31 * (1 + 372)) = 11563 to the name's hash.
            return name.hashCode() + (int)(31.0f * (style + 31.0f * size));

        }
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof FontKey)) { return false; }
            FontKey other = (FontKey)obj;
            if(name.equals(other.name) && other.style == style && other.size == size) { return true; }
            else { return false; }
        }
    }
    protected final HashMap<String, Font> fonts =
            new HashMap<>();
    protected HashMap<FontKey, Font> derivedFonts =
            new HashMap<>();

    public FontManager() throws ResourceException {
        this.parent = null;
        readDir(new File(ApplicationDirectoryFinder.findApplicationDirectory(getClass()), "fonts"));
    }
    public FontManager(final FontManager parent, final Collection<URI> uris) throws ResourceException {
        this.parent = parent;
        readURIs(uris);
    }

    protected void readDir(final File folder) throws ResourceException{
        final File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or cannot be read, and that case is
        // reported as an error instead of being treated as empty.
        if(files == null) {
            throw new ResourceException("Failed to list files in \"" + folder + "\"");
        }
        for(File f : files) {
            createFont(f.toURI());
        }
    }
    protected void readURIs(final Collection<URI> uris) throws ResourceException {
        for(URI uri : uris) {
            createFont(uri);
        }
    }
    protected void createFont(URI fontFile) throws ResourceException{
        final String path = fontFile.getPath();
        // Example: a path ending in Sans.Bold.TTF gives the name Sans.Bold and the extension ttf.
        // A directory URI ends in '/', which leaves an empty file name that is skipped.
        final String fname = path.substring(path.lastIndexOf('/') + 1);
        final int sep = fname.lastIndexOf('.');
        if(sep == -1) { return; }
        final String ext = fname.substring(sep + 1, fname.length()).toLowerCase();
        // Only .ttf files load and anything else is silently ignored; a repeated base name
        // replaces the earlier font.
        if(ext.equals("ttf")) {
            final String name = fname.substring(0, sep);
            try(
                InputStream strm = fontFile.toURL().openStream();
            ) {
                final Font font = Font.createFont(Font.TRUETYPE_FONT, strm);
                fonts.put(name, font);
            } catch (IOException | FontFormatException e) {
                throw new ResourceException("Failed to read font: " + fontFile, e);
            }
        }
    }
    public Font get(final String fontName, final int style, final float size) {
        final FontKey key = new FontKey(fontName, style, size);
        Font font = derivedFonts.get(key);
        if(font == null) {
            font = fonts.get(fontName);
            if(font == null) {
                // A font found in the parent is cached in the parent only, not here.
                if(parent != null) { return parent.get(fontName, style, size); }
                else { throw new IllegalArgumentException("Request for non-existent font: " + fontName); }
            }
            font = font.deriveFont(style, size);
            derivedFonts.put(key, font);
        }
        return font;
    }
}
