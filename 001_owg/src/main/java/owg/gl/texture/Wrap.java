package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

/** Texture wrap modes (GL_TEXTURE_WRAP_S/T/R). */
public enum Wrap
{
	REPEAT(10497),
	CLAMP_TO_EDGE(33071),
	CLAMP_TO_BORDER(33069),
	MIRRORED_REPEAT(33648);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(Wrap v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static Wrap of(int glValue) throws IllegalArgumentException
	{
		final Wrap r = (Wrap) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized wrap mode enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	Wrap(int value) { this.value = value; }
}
