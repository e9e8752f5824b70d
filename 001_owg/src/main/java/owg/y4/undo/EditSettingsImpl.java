package owg.y4.undo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import owg.shallowserializer.ShallowSerializer;

/**
 * Implementation of {@link EditSettings}, which stores settings in a {@link ShallowSerializer}
 * form.
 *
 */
public abstract class EditSettingsImpl implements EditSettings {
	
	@Override
	public void write(File file) throws IOException {
		// getClass() makes the serializer cover the runtime subclass's fields.
		write(getClass(), file);
	}
	
	
	protected <X> void write(Class<X> selfType, File file) throws IOException {
		ShallowSerializer<X> serializer = new ShallowSerializer<>(selfType);
		try (FileOutputStream fw = new FileOutputStream(file)) {
			serializer.write(fw, selfType.cast(this));
		}
	}
	
	
	@Override
	public void read(File file) throws FileNotFoundException, IOException {
		read(getClass(), file);
	}
	
	
	/**
	 * Read this class from a file
	 * 
	 * @param selfType The type of this instance, for shallow serialization purposes
	 * @param file The file to read from
	 * @throws IOException
	 */
	protected <X> void read(Class<X> selfType, File file) throws IOException {
		ShallowSerializer<X> serializer = new ShallowSerializer<>(selfType);
		try (FileReader in = new FileReader(file)) {
			serializer.read(in, selfType.cast(this), null);
		}
	}
	
	
	/**
	 * Clone these settings
	 * 
	 * @param <X> The type of these settings
	 * @param selfType The type of these settings
	 * @return A new {@link EditSettings} with the same data as this one
	 */
	public <X> X clone(Class<X> selfType) {
		ShallowSerializer<X> serializer = new ShallowSerializer<>(selfType);
		// Returns a new instance; this one is not modified.
		return serializer.copy(selfType.cast(this));
	}
	
	
	/**
	 * Copy data from the given {@link EditSettings} into this {@link EditSettings}.
	 * <p>
	 * The other settings object <em> must</em> be the same type as this one.
	 * 
	 * @param edit A settings object to copy from
	 */
	public void copyFrom(EditSettingsImpl edit) {
		// Built for this object's class, so edit must be of the same class.
		ShallowSerializer serializer = new ShallowSerializer(getClass());
		serializer.copy(edit, this);
	}
	
}
