package owg.y4.canvas;

import java.io.File;

import owg.y4.imageformats.ImageFormat;

/**
 * Immutable pair of format and target file; changing either needs a new instance, as
 * RenamePopup.confirm does.
 */
public class SaveParams {
	
/* -- Members (INSTANCE) ----------------------------------------------------------------------- */

	public final ImageFormat format; // How to generate data
	public final File file; // What to name the file
	
/* -- Construction (CTOR.) --------------------------------------------------------------------- */
	
	public SaveParams( ImageFormat format, File file ) {
		this.format = format;
		this.file = file;
	}

/* ------------------------------------------------------------------------------------------- */	
}
