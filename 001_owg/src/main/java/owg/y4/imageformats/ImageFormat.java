package owg.y4.imageformats;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.misc.InterruptibleInputStream;

/**
 * A file type the application can import and/or export.
 */
public interface ImageFormat
{
	public String[] getFileExtensions();
	
	/**
	 * The first extension doubles as the display name, so the array must not be empty.
	 */
	public default String getName() {
		return getFileExtensions()[0];
	}
	
	/**Returns true if the format is exportable and no-exception will be thrown if {@code write} is attempted. */
	public boolean canWrite();
	/**Get a Callable which returns null on success or an exception thrown on an error for exporting to the given file path */
	public Callable<Void> write(Canvas canvas, File path) throws UnsupportedOperationException;
	
	/**Returns true if the format is importable and no-exception will be thrown if {@code read} is attempted. */
	public boolean canRead();
	/**Import the given file into the given canvas. */
	public void read(CanvasManager canvas, File path) throws IOException, UnsupportedOperationException;
	
	/**
	 * Reads from the given stream rather than opening path itself.
	 */
	public Image readPreview(File path, InterruptibleInputStream in) throws IOException, UnsupportedOperationException;
}
