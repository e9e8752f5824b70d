package owg.y4.icon;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HColor;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;

/**
 * Colorized icon.
 *
 */
public class ColorizedIcon implements HIcon
{
	/**
	 * Base icon, used to draw the current image.
	 *
	 */
	public final Y4Icon base;
	
	/**
	 * The current colorization of the icon.
	 *
	 */
	public final HColor colorize;
	
	/**
	 * The current colorized image variant.
	 *
	 */
	protected BufferedImage currentImage;

	/**
	 * The color used in the current image.
	 *
	 */
	protected Color currentColor;

	/**
	 * Constructor.
	 *
	 * @param  base
	 *         Base icon, used to draw the current image.
	 *
	 * @param  colorize
	 *         The current colorization of the icon.
	 *
	 */
	public ColorizedIcon(Y4Icon base, HColor colorize)
	{
		currentImage = null;
		currentColor = null;
		
		this.base = base;
		this.colorize = colorize;
	}

	/**
	 * If necessary, create a new image using the requested color value.
	 *
	 */
	protected void validate()
	{
		Color color = colorize.get();
		// Identity comparison: a new Color object triggers a rebuild even with equal RGB values,
		// and the first call always builds because currentColor starts as null.
		if (color == currentColor)
			return;
		
		Image baseImage = base.image;
		int w = baseImage.getWidth(null);
		int h = baseImage.getHeight(null);
		BufferedImage colorized = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
		
		// Drawing the base into a fresh 4-byte ABGR image converts any source format into the
		// known byte layout read below.
		Graphics g = colorized.getGraphics();
		g.drawImage(baseImage,0,0,null);
		g.dispose();

		byte[] data = new byte[4*w*h];
		colorized.getRaster().getDataElements(0,0,w,h,data);
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		// Elements arrive per pixel in band order red, green, blue, alpha, and alpha at i+3 is
		// left as is. Each channel is scaled by value/255, so a sample of 200 with red 128 becomes
		// 100.
		for (int i = 0; i != data.length;)
		{
			data[i  ] = (byte)((data[i  ]&255)*red/255);
			data[i+1] = (byte)((data[i+1]&255)*green/255);
			data[i+2] = (byte)((data[i+2]&255)*blue/255);
			i += 4;
		}
		colorized.getRaster().setDataElements(0,0,w,h,data);

		// Both fields are set only after the new image is complete.
		currentColor = color;
		currentImage = colorized;
	}
		
	/* ------------------------- Superclass Overrides ------------------------- */

	/**
	 * Draw this icon.
	 *
	 * @param  c
	 *         The component in which this is drawn.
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
	{
		// Rebuilds first so the drawn image matches the color colorize returns now.
		validate();
		((AWTGraphics)g).g.drawImage(currentImage,x,y,null);
	}

	/**
	 * Get the icon width.
	 *
	 * @return  This icon's width.
	 *
	 */
	@Override
	public int getIconWidth()
	{ return base.getIconWidth(); }

	/**
	 * Get the icon height.
	 *
	 * @return  This icon's height.
	 *
	 */
	@Override
	public int getIconHeight()
	{ return base.getIconHeight(); }

	/* --------------------------- System Accessors --------------------------- */

	/**
	 * Get the current image.
	 *
	 * @return  The current image.
	 *
	 */
	public BufferedImage getCurrentImage()
	{
		validate();
		return currentImage;
	}
}
