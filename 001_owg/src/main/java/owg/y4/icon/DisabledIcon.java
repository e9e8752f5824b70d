package owg.y4.icon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;

/**
 * A disabled Y4 icon.
 *
 */
public class DisabledIcon implements HIcon
{
	/**
	 * Base icon.
	 *
	 */
	public final Y4Icon base;
	
	/**
	 * The image to draw.
	 *
	 */
	public final BufferedImage image;

	/**
	 * Constructor.
	 *
	 * @param  base
	 *         The base icon.
	 *
	 */
	public DisabledIcon(Y4Icon base)
	{
		this.base = base;
		
		int w = base.getIconWidth();
		int h = base.getIconHeight();
		
		// The image is 8-bit gray with non-premultiplied alpha. Drawing the colored base into it
		// turns it gray and keeps its alpha.
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		ComponentColorModel cm = new ComponentColorModel(cs,true,false,Transparency.TRANSLUCENT,DataBuffer.TYPE_BYTE);
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,w,h,cm.getNumComponents(),null);
		image = new BufferedImage(cm,raster,cm.isAlphaPremultiplied(),null);
		
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.drawImage(base.image,0,0,null);
		// SrcAtop paints only where pixels exist and keeps the destination alpha, so transparent
		// areas stay transparent. An opaque gray value g becomes 0.25+0.5*g, so white turns to
		// about 191 and black to about 64.
		g.setComposite(AlphaComposite.SrcAtop);
		g.setColor(new Color(0.5f,0.5f,0.5f,0.5f));
		g.fillRect(0,0,w,h);
		g.dispose();
	}

	/**
	 * Paint this icon.
	 *
	 * @param  c
	 *         The component being drawn in,
	 *
	 * @param  g
	 *         The graphics context.
	 *
	 * @param  x
	 *         The X coordinate at which to draw.
	 *
	 * @param  y
	 *         The Y coordinate at which to draw.
	 *
	 */
	@Override
	public void paintIcon(Object c, HGraphics g, int x, int y)
	{ ((AWTGraphics)g).g.drawImage(image,x,y,null); }

	/**
	 * Get the icon's width.
	 *
	 * @return  The width.
	 *
	 */
	@Override
	public int getIconWidth()
	{ return base.getIconWidth(); }

	/**
	 * Get the icon's height.
	 *
	 * @return  The height.
	 *
	 */
	@Override
	public int getIconHeight()
	{ return base.getIconHeight(); }
}
