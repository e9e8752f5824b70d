package owg.y4.icon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HColor;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;

/**
 * Y4 icons.
 *
 */
public class Y4Icon implements HIcon
{
	/**
	 * Cached images.
	 *
	 */
	protected static HashMap<File,BufferedImage> cachedImages = new HashMap<>();
	
	/**
	 * Color variants.
	 *
	 */
	protected final HashMap<HColor,ColorizedIcon> variants;
	
	/**
	 * The disabled icon, if any.
	 *
	 */
	protected DisabledIcon disabledIcon;
	
	/**
	 * Resource name.
	 *
	 */
	public final String name;
	
	/**
	 * Resource tags.
	 *
	 */
	public final List<String> tags;
	
	/**
	 * Cached image.
	 *
	 */
	public final BufferedImage image;

	/**
	 * Constructor.
	 *
	 * @param  name
	 *         The name of this icon.
	 *
	 * @param  image
	 *         The image to draw.
	 *
	 * @param  tags
	 *         The tags.
	 *
	 */
	public Y4Icon(String name, BufferedImage image, List<String> tags)
	{
		this.variants = new HashMap<>();
		this.disabledIcon = null;

		this.name = name;
		// The list is kept as given, not copied, so changes the caller makes show through tags.
		this.tags = tags;
		// The colorized and disabled variants report this image's size and build their own images
		// at that size.
		this.image = image;
	}

	/**
	 * Draw this icon.
	 *
	 * @param  c
	 *         The component into which this is drawn.
	 *
	 * @param  g
	 *         The graphics context.
	 *
	 * @param  x
	 *         The X coordinate.
	 *
	 * @param  y
	 *         The Y coordinate.
	 *
	 */
	@Override
	public void paintIcon(Object c, HGraphics g, int x, int y)
	{ ((AWTGraphics)g).g.drawImage(image,x,y,null); }

	/**
	 * Get the icon's width.
	 *
	 * @return  The icon's width.
	 *
	 */
	@Override
	public int getIconWidth()
	{ return image.getWidth(); }
	
	/**
	 * Get the icon's height.
	 *
	 * @return  The icon's height.
	 *
	 */
	@Override
	public int getIconHeight()
	{ return image.getHeight(); }

	/**
	 * Get a disabled variant of this icon.
	 *
	 * @return  The disabled variant.
	 *
	 */
	public DisabledIcon getDisabledIcon()
	{
		// The disabled variant is built on first request and then reused, so the gray conversion
		// runs once per icon.
		if (disabledIcon == null)
			disabledIcon = new DisabledIcon(this);
		return disabledIcon;
	}

	/**
	 * Get a colorization of this icon for a specific color.
	 *
	 * @param  color
	 *         The colorization color value.
	 *
	 * @return  The colorized icon.
	 *
	 */
	public ColorizedIcon withColor(HColor color)
	{
		// There is one ColorizedIcon per HColor key. Repeated calls with the same key share it and
		// its cached image, and this class never removes entries.
		ColorizedIcon icon = variants.get(color);
		if (icon == null)
		{
			icon = new ColorizedIcon(this,color);
			variants.put(color,icon);
		}
		return icon;
	}
}
