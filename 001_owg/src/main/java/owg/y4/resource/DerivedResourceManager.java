package owg.y4.resource;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;

import owg.util.observables.DisposableImpl;
import owg.y4.ResourceException;
import owg.y4.ResourceNotFoundException;

/** A resource manager that wraps over a {@link FileManager} to provide resources that are derived from the file contents.
  *
  * <p>A typical use of this is that the {@link FileManager} is used to read files, and create the <code>ResourceType</code> from the
  * file contents. If a resource can be loaded from the files directly, then the file manager can be used instead, or a simple file
  * loader could be used instead.
  *
  * @param <ContentType> The type used to store the raw file contents.
  * @param <ResourceType> The type of resource this manager manages.
  */
public abstract class DerivedResourceManager<ContentType, ResourceType> extends DisposableImpl {

    /** The file manager this manager is deriving the resources from. */
    final public FileManager<ContentType> fileManager;

    /** Cache of the loaded resources. */
    protected final HashMap<String, ResourceType> resources = new HashMap<>();

    /** @param contentManager The file manager this manager is deriving the resources from. */
    public DerivedResourceManager (FileManager<ContentType> contentManager) {
        // The file manager is kept as given; resources are derived from its loaders on demand.
        this.fileManager = contentManager;
    }

    /** Get a resource, returning a default value if not found or an error occurred.
      * @param name Name of the resource.
      * @param defaultValue Default value to return if not found or an error occurred.
      * @return Return the requested resource, or the default value if not found or an error occurred.
      */
    public ResourceType getOrDefault (String name, ResourceType defaultValue) {
        try {
            return get(name);
        }
        catch (ResourceNotFoundException e) {
            return defaultValue;
        }
        catch (ResourceException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /** Get a resource, either returning a cached instance, or loading it from the filesystem otherwise.
      * @param name Name of the resource
      * @return Return the requested resource.
      * @throws ResourceException if the resource could not be found, or some error occurred loading it. If the resource could not
      *   be found, a {@link owg.y4.ResourceNotFoundException ResourceNotFoundException} is thrown. */
    public ResourceType get (String name) throws ResourceException {
        // A null entry counts as not yet derived, so a createResource result of null is never
        // reused and is derived again on every call.
        var res = resources.get(name);
        if (res == null) {
            var loader = fileManager.getLoader(name);
            if (loader == null)
                throw new ResourceNotFoundException("No such resource: \"" + name + "\"", this::printResourceNames);
            // The loader keeps the raw contents once read; flushing the loader does not drop the
            // resource already derived and cached here.
            res = createResource(name, loader.get(), loader.tags, loader.ext);
            // The resource is cached only after createResource succeeds, so a failed derivation
            // leaves no entry and is retried on the next call.
            resources.put(name, res);
        }
        return res;
    }

    /** Load a resource that was not previously loaded.
      * @param name Resource name to load.
      * @param content The file contents.
      * @param tags The resource tags.
      * @param ext The file's extension. */
    protected abstract ResourceType createResource (String name, ContentType content, List<String> tags, String ext)
        throws ResourceException;

    /** Print the names of all known (loaded) resources using some {@link PrintStream}.
      * @param strm Character stream to fill with the resource names.
      */
    public void printResourceNames (PrintStream strm) {
        // Lists only resources derived so far, not every name the file manager knows.
        for (var name : resources.keySet())
            strm.println(name);
    }

}
