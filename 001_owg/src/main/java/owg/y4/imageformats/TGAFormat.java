/*
 * Holds nothing but the lower-case file extension constant for this format.
 */
package owg.y4.imageformats;

public class TGAFormat
{
	public static final String EXT = "tga";
}
