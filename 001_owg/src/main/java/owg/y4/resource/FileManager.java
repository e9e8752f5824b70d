package owg.y4.resource;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import owg.util.observables.DisposableImpl;
import owg.y4.ResourceException;
import owg.y4.ResourceNotFoundException;

/** A simple filesystem resource manager, that does not do any actual loading of the resource files, just find them. */
public abstract class FileManager<ContentType> extends DisposableImpl {

    /** The character that is used in resource names to separate different components in the name.
     * Defaults to a single dot, so {@code parent.child.grandchild}.
     */
    protected String resourceNamePathSeparator = ".";

    /** The loaded resource loaders. The loaders are queried using the resource names. */
    protected HashMap<String, FileLoader<ContentType>> resources = new HashMap<>();

    /** Read all files under the specified directory as resources.
      * @param folder The directory to search files in.
      * @param baseName Name prefix for directory contents. This is an arbitrary string prefix, usually the name of the
      *   directory, but it could have e.g. numerical ids and such to prevent clashes in generated resource names. */
    protected void readDir (File folder, String baseName) throws ResourceException {

        // listFiles returns null when the path is not a directory or cannot be read.
        var files = folder.listFiles();

        if (files == null)
            throw new ResourceException("Failed to list files in \"" + folder + "\"");

        // Sorting fixes the visiting order. When two files map to the same resource name, the
        // first one visited is kept, so this order decides which one wins.
        Arrays.sort(files, FileComparator.INSTANCE);

        for (var f : files)
            if (f.isDirectory())
                readDir(f, baseName + f.getName() + resourceNamePathSeparator);
            else
                readFile(f.toURI(), baseName);

    }

    /** Read the files at the given URIs as resources.
      * @param uris URIs of the files to read.
      * @param baseName Name prefix for the resources. */
    protected void readURIs (Collection<URI> uris, String baseName) throws ResourceException {

        for (var uri : uris)
            readFile(uri, baseName);

    }

    /** Read a single file as a resource.
      * @param file The file to read.
      * @param baseName Name prefix for the resource. */
    protected void readFile (URI file, String baseName) {

        // Derive the base name
        var path = file.getPath();
        // URI paths always use '/', whatever the platform's separator is.
        var fname = path.substring(path.lastIndexOf('/') + 1);
        int sep = fname.lastIndexOf('.');

        // A file such as "README" has no extension and is never registered.
        if (sep == -1) return; // Skip files without a file extension

        // The extension is lowercased before the support check and before it is passed to
        // createLoader.
        String ext = fname.substring(sep + 1, fname.length()).toLowerCase();

        if (!isSupportedFileExtension(ext)) return; // Skip unsupported files

        // Collect the tags and derive the resource name without them.

        ArrayList<String> tags = new ArrayList<>();
        // Example: baseName "ui." and "button.hover.x2.png" give ext "png", tags ["x2", "hover"]
        // and the name "ui.button". Two dots in a row produce an empty tag.
        String rname = baseName + splitFileName(tags, fname, sep);

        // Tags are stripped before this check, so "a.png" and "a.x.png" collide. The first one
        // registered is kept and the later one is skipped with a warning.
        if (resources.containsKey(rname)) {
            System.err.println("Warning: More than one resource named \"" + rname + "\" at: " + file);
            return;
        }

        resources.put(rname, createLoader(file, rname, tags, ext));

    }

    /** Split the dot-separated tags before the extension off a file name.
      * @param tags List that receives the tags, last one first.
      * @param fname The file name.
      * @param lastDot Index of the dot before the extension.
      * @return The file name without tags and extension. */
    protected String splitFileName (ArrayList<String> tags, String fname, int lastDot) {
        int ts;
        // When lastDot is 0, the search starts at -1 and returns -1, so a name like ".png" yields
        // an empty stem.
        while ((ts = fname.lastIndexOf('.', lastDot-1)) != -1) {
            tags.add(fname.substring(ts + 1, lastDot));
            lastDot = ts;
        }
        return fname.substring(0, lastDot);
    }

    /** Get resource loader by resource name.
      * @param name Name of the requested resource.
      * @throws ResourceException If the resource is not found. */
    public FileLoader<ContentType> getLoader (String name) throws ResourceException {
        var loader = resources.get(name);
        // Unknown names throw instead of returning null.
        if (loader == null)
            throw new ResourceNotFoundException(getClass().getSimpleName() + ": No such resource: " + name, this::printResourceNames);
        return loader;
    }

    /** Get resource by name, loading it if it has not yet been loaded.
      * @param name Name of the requested resource.
      * @throws ResourceException If loading the resource fails. */
    public ContentType get (String name) throws ResourceException {
        var loader = resources.get(name);
        if (loader == null)
            throw new ResourceNotFoundException(getClass().getSimpleName() + ": No such resource: " + name, this::printResourceNames);
        return loader.get();
    }

    /** Get resource names.
      * @returns The list of names all known resources. */
    public Collection<String> getResourceNames () { return resources.keySet(); }

    /** Print the names of all known (loaded) resources using some {@link PrintStream}.
      * @param strm Character stream to fill with the resource names. */
    public void printResourceNames (PrintStream strm) {
        for (String name : resources.keySet())
            strm.println(name);
    }


    /** Check if the file extension is supported.
     * @param extension File extension to check.
     * @return Return true if the file type is supported, false otherwise. */
    public abstract boolean isSupportedFileExtension (String extension);

    /** Create a file resource loader for the file.
     * @param file URI to the file.
     * @param resourceName Resource name.
     * @param ext The file extension.
     * @return The created resource loader. */
    public abstract FileLoader<ContentType> createLoader (URI file, String resourceName, List<String> tags, String ext);

}
