package owg.gl.texture;

import java.awt.Dimension;

/** The size of a texture or of a region of one, in texels. depth is the layer count of an array texture. */
public class TexSize
{
	public final int width, height, depth;

	/** A single row. */
	public TexSize(int width) { this(width, 1, 1); }
	public TexSize(int width, int height) { this(width, height, 1); }
	public TexSize(int width, int height, int depth)
	{
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public static TexSize get(Dimension d) { return new TexSize(d.width, d.height); }
}
