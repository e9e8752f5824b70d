package owg.gl.texture;

/** A texel offset into a texture; z is the layer of an array texture. */
public class TexOffset
{
	public static final TexOffset ZERO = new TexOffset(0, 0, 0);

	public final int x, y, z;

	public TexOffset(int x, int y) { this(x, y, 0); }
	public TexOffset(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
