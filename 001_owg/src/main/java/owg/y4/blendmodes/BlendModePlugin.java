package owg.y4.blendmodes;

import java.util.Comparator;

import owg.y4.plugins.Plugin;

/** An interface for plugins that implement custom blend modes. */
public interface BlendModePlugin extends Plugin
{
	/**
	 * Sorts by blend mode order, then by plugin ID, so plugins with equal order still sort
	 * consistently.
	 */
	public static final Comparator<BlendModePlugin> COMPARATOR = new Comparator<BlendModePlugin>()
	{
		@Override
		public int compare(BlendModePlugin o1, BlendModePlugin o2)
		{
			if(o1 == o2) return 0;
			int cmp = Double.compare(o1.getBlendModeOrder(), o2.getBlendModeOrder());
			if(cmp != 0) return cmp;
			return Long.compare(o1.getID(), o2.getID());
		}
	};
	
	/** Get all available blend mode shaders, in a standard order, with
	 * defaults listed first. */
	public BlendModeShader[] getBlendModes();
	/** Get the priority of the blend modes in this class -- smaller numbers
	 * come first. */
	public double getBlendModeOrder();
	
	/** Get a blend mode by id.
	 * @throws IllegalArgumentException If no blend mode has the given id. */
	public default BlendModeShader getBlendMode(String name) throws IllegalArgumentException
	{
		// Linear scan matching idName only; if ids repeat, the first match wins.
		for(BlendModeShader bm : getBlendModes())
		{
			if(bm.id().idName.equals(name))
			{
				return bm;
			}
		}
		throw new IllegalArgumentException("No such blend mode: " + getClass().getName() + "." + name);
	}
}
