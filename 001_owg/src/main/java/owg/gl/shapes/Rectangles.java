package owg.gl.shapes;

import com.jogamp.opengl.GL2GL3;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.VertexAttribute;
import owg.gl.texture.TexSize;
import owg.util.pair.Pair;

/**
 * Builds axis-aligned quads: a 4-vertex TRIANGLE_STRIP in the corner order (x0,y0), (x1,y0),
 * (x0,y1), (x1,y1). POSITION holds the corners of the bounds; each set of texture coordinates goes
 * to TEXTURE_COORDINATE_0, 1 and 2 in order, (s0,t0) at (x0,y0) and (s1,t1) at (x1,y1). The
 * returned VAO owns its buffer; the caller renders and disposes it.
 */
public final class Rectangles
{
	/** Texture coordinates of the (x0,y0) and (x1,y1) corners. */
	public static class TexCoords
	{
		final float x0, y0, x1, y1;

		public TexCoords(float x0, float y0, float x1, float y1)
		{
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}

		/**
		 * Maps the bounds into a texture of the given size whose top left corner lies at offset in the
		 * same space: s = (x - offset.x) / size.width.
		 */
		static TexCoords of(Rectangle2D b, Point offset, TexSize size)
		{
			return new TexCoords(
				(float) ((b.getMinX() - offset.x) / size.width), (float) ((b.getMinY() - offset.y) / size.height),
				(float) ((b.getMaxX() - offset.x) / size.width), (float) ((b.getMaxY() - offset.y) / size.height));
		}
	}

	private static final VertexAttribute[] TEXTURE_COORDINATES = {
		VertexAttribute.TEXTURE_COORDINATE_0, VertexAttribute.TEXTURE_COORDINATE_1, VertexAttribute.TEXTURE_COORDINATE_2 };

	private Rectangles() {}

	/** Raw texture coordinates for TEXTURE_COORDINATE_0. */
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, Rectangle2D bounds, float tx0, float ty0, float tx1, float ty1)
	{
		return build(gl, usage, bounds, new TexCoords(tx0, ty0, tx1, ty1));
	}

	/** Raw texture coordinates for TEXTURE_COORDINATE_0 and 1. */
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, Rectangle2D bounds,
		float tx0, float ty0, float tx1, float ty1, float ux0, float uy0, float ux1, float uy1)
	{
		return build(gl, usage, bounds, new TexCoords(tx0, ty0, tx1, ty1), new TexCoords(ux0, uy0, ux1, uy1));
	}

	/** TEXTURE_COORDINATE_0 maps the bounds into a texture of texSize placed at texOffset. */
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, Rectangle2D bounds, Point texOffset, TexSize texSize)
	{
		return build(gl, usage, bounds, TexCoords.of(bounds, texOffset, texSize));
	}

	/** As {@link #build(GL2GL3, BufferUsage, Rectangle2D, Point, TexSize)}, for two textures. */
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, Rectangle2D bounds,
		Point texOffset0, TexSize texSize0, Point texOffset1, TexSize texSize1)
	{
		return build(gl, usage, bounds, TexCoords.of(bounds, texOffset0, texSize0), TexCoords.of(bounds, texOffset1, texSize1));
	}

	/** As {@link #build(GL2GL3, BufferUsage, Rectangle2D, Point, TexSize)}, one (offset, size) per texture. */
	@SafeVarargs
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, Rectangle2D bounds, Pair<Point, TexSize>... textures)
	{
		final TexCoords[] tc = new TexCoords[textures.length];
		for(int i = 0; i < tc.length; i++)
			tc[i] = TexCoords.of(bounds, textures[i].a, textures[i].b);
		return build(gl, usage, bounds, tc);
	}

	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, Rectangle2D bounds, TexCoords... texCoords)
	{
		final int n = 2 + 2*texCoords.length;
		final float[] v = new float[4*n];
		for(int i = 0; i < 4; i++)
		{
			final boolean right = (i&1) != 0, bottom = (i&2) != 0;
			v[i*n] = (float) (right ? bounds.getMaxX() : bounds.getMinX());
			v[i*n+1] = (float) (bottom ? bounds.getMaxY() : bounds.getMinY());
			for(int j = 0; j < texCoords.length; j++)
			{
				v[i*n+2+2*j] = right ? texCoords[j].x1 : texCoords[j].x0;
				v[i*n+3+2*j] = bottom ? texCoords[j].y1 : texCoords[j].y0;
			}
		}
		final VertexBufferObject vbo = new VertexBufferObject(gl, v.length * (long) Float.BYTES, FloatBuffer.wrap(v), usage);
		final AttribArray[] attribs = new AttribArray[1 + texCoords.length];
		attribs[0] = new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, n*Float.BYTES, 0L);
		for(int j = 0; j < texCoords.length; j++)
			attribs[j+1] = new AttribArray(vbo, TEXTURE_COORDINATES[j], 2, DataType.FLOAT, false, n*Float.BYTES, (2L+2*j)*Float.BYTES);
		final VertexArrayObject vao = new VertexArrayObject(gl, DrawCommand.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4), attribs);
		vao.bindDisposal(vbo);
		return vao;
	}
}
