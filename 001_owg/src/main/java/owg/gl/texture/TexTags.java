package owg.gl.texture;

import java.util.List;
import java.util.Locale;

/**
 * Texture settings read from the tags of an image file name (the dot-separated parts between the name and
 * the extension, e.g. "font15.intensity.frames96.cols16.png"). Tags are case-insensitive; others (such as
 * "control" or "window") are left to other readers and ignored here.
 * <ul>
 * <li>framesN: the image is a grid of N frames, one array layer each (default 1);</li>
 * <li>colsN: frames per grid row (default: all frames in one row), filled row by row from the top left;</li>
 * <li>intensity, alpha, premultiply: the colour model (default: the image's own channels, straight);</li>
 * <li>nearest, linear, mipmap: filtering (default linear; mipmap is trilinear and builds mipmaps);</li>
 * <li>repeat, hrepeat, vrepeat: wrap both, horizontal or vertical (default clamp to edge);</li>
 * <li>aniso: anisotropic filtering.</li>
 * </ul>
 */
public class TexTags
{
	public enum ColorModel
	{
		/** The image's channels as they are. */
		DEFAULT,
		/** One channel read as premultiplied white: TexSwizzle.INTENSITY. */
		INTENSITY,
		/** One channel read as the alpha of white: TexSwizzle.ALPHA. */
		ALPHA,
		/** Colour premultiplied by alpha on upload. */
		PREMULTIPLY
	}

	public int frameCount, framesPerLine;
	public ColorModel colorModel = ColorModel.DEFAULT;
	public MinFilter minFilter = MinFilter.LINEAR;
	public MagFilter magFilter = MagFilter.LINEAR;
	public Wrap hWrap = Wrap.CLAMP_TO_EDGE, vWrap = Wrap.CLAMP_TO_EDGE;
	public boolean anisotropic = false;

	public TexTags(List<String> tags)
	{
		int frames = 0, cols = 0;
		for(final String tag: tags)
		{
			final String t = tag.toLowerCase(Locale.ROOT);
			switch(t)
			{
				case "intensity": colorModel = ColorModel.INTENSITY; break;
				case "alpha": colorModel = ColorModel.ALPHA; break;
				case "premultiply": colorModel = ColorModel.PREMULTIPLY; break;
				case "nearest": minFilter = MinFilter.NEAREST; magFilter = MagFilter.NEAREST; break;
				case "linear": minFilter = MinFilter.LINEAR; magFilter = MagFilter.LINEAR; break;
				case "mipmap": minFilter = MinFilter.LINEAR_MIPMAP_LINEAR; magFilter = MagFilter.LINEAR; break;
				case "repeat": hWrap = vWrap = Wrap.REPEAT; break;
				case "hrepeat": hWrap = Wrap.REPEAT; break;
				case "vrepeat": vWrap = Wrap.REPEAT; break;
				case "aniso": anisotropic = true; break;
				default:
					if(t.matches("frames[0-9]+"))
						frames = Integer.parseInt(t.substring(6));
					else if(t.matches("cols[0-9]+"))
						cols = Integer.parseInt(t.substring(4));
			}
		}
		frameCount = Math.max(1, frames > 0 ? frames : cols);
		framesPerLine = Math.max(1, cols > 0 ? cols : frameCount);
	}
}
