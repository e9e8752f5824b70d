/*
 * Enumerates five image formats, each holding its accepted file extensions.
 */
package owg.y4.imageformats;

public enum JAICoreFormat
{
	TIFF("tiff", "tif"),
	PCX("pcx"),
	RAW("raw"),
	PNM("pnm", "pgm", "ppm", "pbm"),
	WBMP("wbmp");
	
	public final String[] ext;
	
	private JAICoreFormat(String...ext)
	{
		this.ext = ext;
	}
}
