/*
 * Builds named custom mouse cursors from image files and looks them up by name. The root manager
 * reads the "cursors" folder in the application directory, and a child manager reads a given set
 * of URIs and falls back to its parent. Each file name supplies the cursor name (the text before
 * the first dot), an optional hotspot "x,y" and an image extension. Each image is padded or scaled
 * to the toolkit's best cursor size before the cursor is created. Public fields also expose AWT's
 * predefined cursors.
 */
package owg.y4.icon;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.util.bufferedimageformats.BufferedImageFormats;
import owg.y4.ResourceException;
import owg.y4.plugins.PluginImpl;

/**
 * Manage cursor icons.
 *
 */
public class CursorManager extends PluginImpl
{
	/**
	 * Parent manager.
	 *
	 */
	protected final CursorManager parent;
	
	/**
	 * The default toolkit.
	 *
	 */
	protected final Toolkit toolkit;
	
	/**
	 * Map cursor names to cursors.
	 *
	 */
	protected final HashMap<String,Cursor> cursors;
	
	/* --------------------------------- Cursors -------------------------------- */
	
	/**
	 * Resize icons for <tt>{e,ne,n,nw,w,sw,s,se}</tt>.
	 *
	 */
	public Cursor resize[] = new Cursor[]
		{
			Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
		};
	
	/**
	 * Default cursor icon.
	 *
	 */
	public Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	/**
	 * Crosshair cursor icon.
	 *
	 */
	public Cursor crosshair = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	
	/**
	 * Pointing hand cursor.
	 *
	 */
	public Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	
	/**
	 * Move operation cursor.
	 *
	 */
	public Cursor move = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	
	/**
	 * Text selection cursor.
	 *
	 */
	public Cursor text = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	
	/**
	 * Waiting cursor icon.
	 *
	 */
	public Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	
	/* ---------------------------------------------------------------------------- */

	/**
	 * Constructor.
	 *
	 */
	public CursorManager() throws ResourceException
	{
		this.toolkit = Toolkit.getDefaultToolkit();
		this.cursors = new HashMap<>();
		this.parent = null;
		// The root has no parent, so a name not found among these files makes get throw.
		readDir(new File(ApplicationDirectoryFinder.findApplicationDirectory(getClass()),"cursors"));
	}

	/**
	 * Constructor.
	 *
	 * @param  parent
	 *         Parent manager.
	 *
	 * @param  uris
	 *         URIs to read cursors from.
	 *
	 */
	public CursorManager(CursorManager parent, Collection<URI> uris) throws ResourceException
	{
		this.toolkit = Toolkit.getDefaultToolkit();
		this.cursors = new HashMap<>();
		this.parent = parent;
		// Cursors read here shadow same-named cursors in the parent, because get checks this map
		// first.
		readURIs(uris);
	}

	/**
	 * Read all icon files from the given directory.
	 *
	 * @param  dir
	 *         The directory.
	 *
	 */
	protected void readDir(File dir) throws ResourceException
	{
		File[] files = dir.listFiles();
		// listFiles returns null when the path is missing, is not a directory, or cannot be read.
		if (files == null)
			throw new ResourceException("Failed to list files in \""+dir+"\"");
		for (File f : files)
			createCursor(f.toURI());
	}

	/**
	 * Read all icon URIs.
	 *
	 * @param  uris
	 *         The URIs of all cursor images.
	 *
	 */
	protected void readURIs(Collection<URI> uris) throws ResourceException
	{
		for (URI uri : uris)
			createCursor(uri);
	}	

	/**
	 * Create a cursor from an image.
	 *
	 * @param  iconFile
	 *         The image file.
	 *
	 */
	@SneakyThrows
	protected void createCursor(URI iconFile)
	{
		String path = iconFile.getPath();

		// For example, "/x/pen.3,5.png" gives fname "pen.3,5.png", with end at 7 and ext "png".
		String fname = path.substring(path.lastIndexOf('/')+1);
		int end = fname.lastIndexOf('.');
		// Files without a dot, or with an extension that is not a known image format, are skipped
		// without an error.
		if (end == -1)
			return;
		
		String ext = fname.substring(end+1,fname.length()).toLowerCase();
		if (!BufferedImageFormats.IMAGE_FILE_EXTENSIONS.contains(ext))
			return;
		
		int sep = fname.indexOf('.');
		String name = fname.substring(0,sep);
		int refX = 0;
		int refY = 0;
		
		// Optional hotspot tags between the name and the extension: "name.x,y.ext"
		if (end > sep)
		{
			// Continuing the example, sep is 3, so name is "pen" and tags is "3,5". A file named
			// "pen.png" has end equal to sep, so this block is skipped and the hotspot stays 0,0.
			String tags = fname.substring(sep+1,end);
			sep = tags.indexOf(',');
			if (sep == -1)
				System.out.println("Ignoring unrecognised pointer tags '"+tags+"' for image: "+iconFile);
			else
			{
				try
				{
					refX = Integer.parseInt(tags.substring(0,sep));
					refY = Integer.parseInt(tags.substring(sep+1));
				}
				catch (NumberFormatException err)
				{
					System.out.println("Ignoring unparsable pointer tags '"+tags+"' for image: "+iconFile);
				}
			}
		}
		
		try (InputStream input = iconFile.toURL().openStream())
		{
			BufferedImage image = ImageIO.read(input);
			if (image == null)
				throw new ResourceException("Failed to read icon: "+iconFile);

			// There are three cases: an exact size match is used as is; a target larger in both
			// dimensions pads the image at the top-left, which keeps the hotspot valid; any other
			// target scales the image with its aspect ratio kept.
			Dimension size = toolkit.getBestCursorSize(image.getWidth(),image.getHeight());
			Image fin;
			if (size.width == image.getWidth() &&
			    size.height == image.getHeight())
				fin = image;
			else
			{
				if (size.width > image.getWidth() &&
				    size.height > image.getHeight())
				{
					BufferedImage tmp = new BufferedImage(size.width,size.height,BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = tmp.createGraphics();
					
					g.drawImage(image,0,0,null);
					g.dispose();
					
					fin = tmp;
				}
				else
				{
					// This picks the limiting side. If fitting the height would make the width at
					// least the target width, the width limits. For example, a 64x32 image with a
					// 32x32 target gives 32*64/32 = 64 ≥ 32, so the result is 32x16 and the
					// hotspot is halved.
					if (((size.height*image.getWidth())/image.getHeight()) >= size.width)
					{
						refX = (refX*size.width)/image.getWidth();
						refY = (refY*size.width)/image.getWidth();
						fin = image.getScaledInstance(size.width,(image.getHeight()*size.width)/image.getWidth(),Image.SCALE_SMOOTH);
					}
					else
					{
						// Here the height limits, so both hotspot coordinates are scaled by target
						// height over image height.
						refX = (refX*size.height)/image.getHeight();
						refY = (refY*size.height)/image.getHeight();
						fin = image.getScaledInstance((image.getWidth()*size.height)/image.getHeight(),size.height,Image.SCALE_SMOOTH);
					}
				}
				
				image.flush();
			}
			
			// A later file with the same name replaces the earlier cursor in the map.
			cursors.put(name,toolkit.createCustomCursor(fin,new Point(refX,refY),name));
			}
		catch (IOException err)
		{
			// I/O failures are wrapped, and @SneakyThrows lets the ResourceException leave this
			// method without a throws clause.
			throw new ResourceException("Failed to read icon: "+iconFile,err);
		}
	}

	/**
	 * Get a specific cursor.
	 *
	 * @param  name
	 *         The name of the cursor.
	 *
	 * @return  The named cursor.
	 *
	 * @throws  ResourceException
	 *          If the cursor wasn't found.
	 *
	 */
	public Cursor get(String name) throws ResourceException
	{
		// The lookup walks up the parent chain, and a ResourceException is thrown only at a
		// manager with no parent.
		Cursor cur = cursors.get(name);
		if (cur != null)
			return cur;
		if (parent != null)
			return parent.get(name);
		else
			throw new ResourceException("Request for non-existent cursor icon: "+name);
	}
}
