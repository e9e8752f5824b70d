package owg.y4.imageformats;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Delegates to ImageIO, using the first extension as the ImageIO format name.
 */
public class ImageIOFormat implements BufferedImageFormat
{
	public final boolean alphaTransparency;
	public final String[] ext;
	
	/**Handles the given image types, allows alpha transparency */
	public ImageIOFormat(String...ext)
	{
		this(true, ext);
	}
	
	/**Handles the given image types, specifying if alpha transparency is allowed, ImageIO will 
	 * decode but the image will be re-drawn if alpha transparency is not allowed. */
	public ImageIOFormat(boolean alphaTransparency, String...ext)
	{
		this.alphaTransparency = alphaTransparency;
		// ext[0] is passed to ImageIO.write, so at least one extension is required.
		this.ext = ext;
	}

	@Override
	public String[] getFileExtensions() {
		return ext;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean canRead() {
		return true;
	}
	
	@Override
	public BufferedImage readBufferedImage(File file, InputStream input) throws IOException {
		BufferedImage bi = ImageIO.read(input);
		if(bi!=null) return bi;
		else throw new IOException("File not recognized as an image: "+file);
	}

	@Override
	public void writeBufferedImage(BufferedImage image, File file, OutputStream output) throws IOException
	{
		// The copy starts out all zero, so fully transparent pixels come out black.
		if(!alphaTransparency && image.getColorModel().hasAlpha())
		{
			BufferedImage tmp = image;
			image = new BufferedImage(tmp.getWidth(), tmp.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = image.createGraphics();
			g.drawImage(tmp, 0, 0, null);
			g.dispose();
		}
		ImageIO.write(image, ext[0], output);
	}

}
