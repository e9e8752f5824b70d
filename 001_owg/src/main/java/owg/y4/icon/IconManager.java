package owg.y4.icon;

import java.awt.image.BufferedImage;
import java.util.List;

import owg.bastardgui.HColor;
import owg.y4.ResourceException;
import owg.y4.plugins.Plugin;
import owg.y4.resource.DerivedResourceManager;
import owg.y4.resource.ImageManager;

/**
 * A manager of icon images.
 *
 */
public class IconManager extends DerivedResourceManager<BufferedImage,Y4Icon> implements Plugin
{
	/**
	 * The plugin ID.
	 *
	 */
	protected final long id;
	
	/* ---------------------------------------------------------------------------- */

	/**
	 * Constructor.
	 *
	 * @throws  ResourceException
	 *          If we can't get the {@linkplain ImageManager}.
	 *
	 */
	public IconManager() throws ResourceException
	{ this(Plugin.require(IconManager.class,ImageManager.class)); }

	/**
	 * Constructor.
	 *
	 * @param  base
	 *         Base image manager.
	 *
	 */
	public IconManager(ImageManager base) throws ResourceException
	{
		super(base);
		// The ID is taken once per instance and getID returns it unchanged.
		id = Plugin.getNextID();
	}

	/**
	 * Get the plugin ID.
	 *
	 * @return  The plugin ID.
	 *
	 */
	@Override
	public long getID()
	{ return id; }
	
	/**
	 * Create a new resource.
	 *
	 * @param  name
	 *         Resource name.
	 *
	 * @param  content
	 *         The base data.
	 *
	 * @param  tags
	 *         Initial tags.
	 *
	 * @param  ext
	 *         The file's extension.
	 *
	 * @return  The new resource.
	 *
	 * @throws  ResourceException
	 *          If the image is corrupt.
	 *
	 */
	@Override
	protected Y4Icon createResource(String name,
	                                BufferedImage content,
	                                List<String> tags,
	                                String ext)
		throws ResourceException
	{ return new Y4Icon(name,content,tags); }
	
	/**
	 * Get a colorized variant of a named icon.
	 *
	 * @param  name
	 *         The name of the icon.
	 *
	 * @param  color
	 *         The color to use for the icon.
	 *
	 * @return  The colorized icon.
	 *
	 * @throws  ResourceException
	 *          If the icon's not found.
	 *
	 */
	public ColorizedIcon get(String name, HColor color)
		throws ResourceException
	{ return get(name).withColor(color); }
	
	/**
	 * Get a disabled variant of a named icon.
	 *
	 * @param  name
	 *         The name of the icon.
	 *
	 * @return  The disabled variant.
	 *
	 * @throws  ResourceException
	 *          If the icon's not found.
	 *
	 */
	public DisabledIcon getDisabled(String name) throws ResourceException
	{ return get(name).getDisabledIcon(); }
	
	/**
	 * Reload all icons by clearing the loaded ones.
	 *
	 */
	public void reload()
	{ resources.clear(); }
}
