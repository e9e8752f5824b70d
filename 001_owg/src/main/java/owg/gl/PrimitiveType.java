package owg.gl;

import com.jogamp.common.util.IntObjectHashMap;
import com.jogamp.opengl.GL2GL3;

/** Typesafe enums for the primitive modes of the glDraw* calls. */
public enum PrimitiveType
{
	POINTS(GL2GL3.GL_POINTS),
	LINES(GL2GL3.GL_LINES),
	LINE_LOOP(GL2GL3.GL_LINE_LOOP),
	LINE_STRIP(GL2GL3.GL_LINE_STRIP),
	TRIANGLES(GL2GL3.GL_TRIANGLES),
	TRIANGLE_STRIP(GL2GL3.GL_TRIANGLE_STRIP),
	TRIANGLE_FAN(GL2GL3.GL_TRIANGLE_FAN);

	/**
	 * Reverse lookup from a GL mode to its constant, filled once when the class loads.
	 */
	protected static final IntObjectHashMap map=new IntObjectHashMap();
		static
		{
			for(PrimitiveType v:values())
				map.put(v.value, v);
		}
		/**
		 * E.g. the mode the GLU tessellator passes to begin(int). Throws on any mode not listed above.
		 */
		public static PrimitiveType of(int glMode) throws IllegalArgumentException
		{
			final PrimitiveType type=(PrimitiveType)map.get(glMode);
			if(type==null)
				throw new IllegalArgumentException("Unrecognized primitive type enum: "+glMode+" ("+Integer.toHexString(glMode)+")");
			return type;
		}

	public final int value;

	private PrimitiveType(int value)
	{
		this.value = value;
	}
}
