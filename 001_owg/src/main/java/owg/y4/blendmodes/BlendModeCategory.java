package owg.y4.blendmodes;

/** The various groupings of blend modes. */
public enum BlendModeCategory
{
	COMPOSITING("Compositing"),
	ARITHMETIC("Arithmetic"),
	COLORS("Colours"),
	PHOTOGRAPHY("Photography");
	
	/**
	 * Label shown to users; it can differ in spelling from the constant name.
	 */
	public final String friendlyName;
	
	BlendModeCategory(String friendlyName)
	{
		this.friendlyName = friendlyName;
	}
}
