package owg.y4.resource;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import owg.y4.ResourceException;

/** A simple file loading abstraction for syncronous resource loading of resources. */
public abstract class FileLoader<ResourceType> {

    /** URI to the file. */
    final public URI file;

    /** Name of the resource. */
    final public String name;

    /** The file extension. */
    final public String ext;

    /** The file's resource tags. */
    final public List<String> tags;

    /** The resource if it has been loaded, null otherwise. */
    protected ResourceType resource;

    /** @param file URI to the file.
        @param name Name of the resource.
        @param tags The resource tags.
        @param ext The file extension. */
    public FileLoader (URI file, String name, List<String> tags, String ext) {
        this.file = file;
        this.name = name;
        this.ext = ext;
        this.tags = tags;
        this.resource = null;
    }

    /** Get the resource, loading it if it has not been yet.
      * @return The resource.
      * @throws ResourceException If the resource could not be loaded.
      *
      * @see #load()
      */
    public ResourceType get() throws ResourceException {

        // Null means not loaded, so a load() that returns null is run again on every call.
        if (resource == null) {
            try {
                resource = load();
            }
            catch (IOException e) {
                // The resource stays null on failure, so the next get() retries the load.
                throw new ResourceException("Failed to load file: "+name, e);
            }
        }

        return resource;

    }

    /** Load the resource.
      * @return The resource.
      * @throws IOException If something went wrong loading the resource.
      */
    protected abstract ResourceType load () throws IOException;

    /** Remove a resource from resource loader's cache. If the resource is not loaded, this has no effect. */
    public void flush () {
        // Does nothing when nothing is loaded; unload receives the instance before the reference
        // is cleared.
        if (resource != null) {
            unload(resource);
            resource = null;
        }
    }

    /** Release the resources of a loaded resource. This is called by {@link #flush()} to unload a resource. This is provided just
      * as a convenience, there is no guarantee or requirement that this is actually called whenever resource is unloaded for any
      * reason.
      * @param r The loaded resource. */
    public abstract void unload (ResourceType r);

}
