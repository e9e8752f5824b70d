/*
 * Loads and normalizes images for the rest of the package. A file or stream is sent by its
 * extension either to ImageIO or to a PNG decoder, which picks a raster layout from the PNG's
 * palette flag, channel count and bit depth and then fills it row by row. The is* predicates
 * classify images by transfer type and component count. ensureSupported uses them to pass through
 * a fixed set of 8- and 16-bit RGB, RGBA, gray and gray-alpha layouts and to redraw anything else
 * into 4-byte ABGR. ensureFormat and getBufferedImageTypeString are standalone helpers that
 * convert to, or name, a BufferedImage type.
 */
package owg.y4.imageformats;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import jogamp.opengl.util.pngj.PngReader;
import jogamp.opengl.util.pngj.chunks.PngChunkPLTE;

import owg.util.fileextensions.FileExtensions;
import owg.y4.ResourceException;

public class BufferedImageUtil
{
	/**
	 * Extensions are stored lower-case and without the dot; isImageFileName lowercases before the
	 * lookup, so new entries must also be lower-case.
	 */
	public static final HashSet<String> IMAGE_FILE_EXTENSIONS = new HashSet<String>(Arrays.asList("png", "jpg", "jpeg", "bmp", "gif", "tif", "tiff"));
	
	public static boolean isImageFileName(String name)
	{
		// Takes the text after the last dot, so "photo.Final.PNG" yields "png" and matches; a name
		// with no dot returns false at once.
		int sep = name.lastIndexOf('.');
		if(sep==-1) return false;
		String lowExt = name.substring(sep+1).toLowerCase();
		return IMAGE_FILE_EXTENSIONS.contains(lowExt);
	}
	
	/**
	 * Returns the same object when its layout is already one of the accepted byte or ushort forms;
	 * only the fallback allocates a new image. isRGB16 also requires a ComponentColorModel, so a
	 * 3-component ushort image with another color model is redrawn. Example: a TYPE_INT_ARGB image
	 * matches none of the tests and comes back as a new TYPE_4BYTE_ABGR copy.
	 */
	public static BufferedImage ensureSupported(BufferedImage bi) {
		int type = bi.getType();
		if(type==BufferedImage.TYPE_4BYTE_ABGR)
			return bi;
		else if(type==BufferedImage.TYPE_3BYTE_BGR)
			return bi;
		
		else if(isLA8(bi))
			return bi;
		else if(type==BufferedImage.TYPE_BYTE_GRAY)
			return bi;
		
		else if(isRGBA16(bi))
			return bi;
		else if(isRGB16(bi) && bi.getColorModel() instanceof ComponentColorModel)
			return bi;
		else if(isLA16(bi))
			return bi;
		else if(isLA8(bi))
			return bi;
		
		//Other color types/bit-depths
		else
		{
			BufferedImage old = bi;
			//Always support transparency
			bi = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			// Drawing at the origin at the same size copies every pixel through Java2D's color
			// conversion; the source is flushed afterwards, releasing its cached resources, so the
			// returned image is the one to keep.
			Graphics g = bi.createGraphics();
			g.drawImage(old, 0, 0, null);
			g.dispose();
			old.flush();
			return bi;
		}
	}
	
	/**
	 * Returns bi itself when its type already equals format; otherwise it draws bi into a new
	 * image of that type and flushes the input. format must be a predefined type, because the
	 * BufferedImage constructor rejects TYPE_CUSTOM and unknown values.
	 */
	public static BufferedImage ensureFormat(BufferedImage bi, int format)
	{
		if(bi.getType()==format) return bi;
		
        BufferedImage tmp = new BufferedImage(bi.getWidth(), bi.getHeight(), format);
        Graphics2D g = tmp.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        bi.flush();
        return tmp;
	}
	
	/**
	 * Maps each listed type constant to its name; any other int yields "UNKNOWN".
	 */
	public static String getBufferedImageTypeString(int type)
	{
		if (type == BufferedImage.TYPE_3BYTE_BGR) {
			return "TYPE_3BYTE_BGR";
		} else if (type == BufferedImage.TYPE_4BYTE_ABGR) {
			return "TYPE_4BYTE_ABGR";
		} else if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
			return "TYPE_4BYTE_ABGR_PRE";
		} else if (type == BufferedImage.TYPE_BYTE_BINARY) {
			return "TYPE_BYTE_BINARY";
		} else if (type == BufferedImage.TYPE_BYTE_GRAY) {
			return "TYPE_BYTE_GRAY";
		} else if (type == BufferedImage.TYPE_BYTE_INDEXED) {
			return "TYPE_BYTE_INDEXED";
		} else if (type == BufferedImage.TYPE_CUSTOM) {
			return "TYPE_CUSTOM";
		} else if (type == BufferedImage.TYPE_INT_ARGB) {
			return "TYPE_INT_ARGB";
		} else if (type == BufferedImage.TYPE_INT_ARGB_PRE) {
			return "TYPE_INT_ARGB_PRE";
		} else if (type == BufferedImage.TYPE_INT_BGR) {
			return "TYPE_INT_BGR";
		} else if (type == BufferedImage.TYPE_INT_RGB) {
			return "TYPE_INT_RGB";
		} else if (type == BufferedImage.TYPE_USHORT_555_RGB) {
			return "TYPE_USHORT_555_RGB";
		} else if (type == BufferedImage.TYPE_USHORT_565_RGB) {
			return "TYPE_USHORT_565_RGB";
		} else if (type == BufferedImage.TYPE_USHORT_GRAY) {
			return "TYPE_USHORT_GRAY";
		}
		return "UNKNOWN";
	}

	public static BufferedImage read(File input) throws ResourceException {
		// Only the file name, not the path, chooses the decoder. Try-with-resources closes the
		// stream, and any IOException, including a missing file or a failed close, is rethrown as
		// a ResourceException that names the file.
		try(final FileInputStream stream = new FileInputStream(input)) {
			return read(stream, input.getName());
		}
		catch (IOException e) {
			throw new ResourceException("Failed to read image: "+input, e);
		}
	}

	/**
	 * Only the extension "png" goes through pngj. A null extension or any other
	 * value goes to ImageIO.
	 */
	public static BufferedImage read(InputStream input, String fileName) throws IOException
	{
		String ext = FileExtensions.getFileExtension(fileName);
		if(ext!=null && ext.equals("png")) return readPNG(input, fileName);
		else return readIIO(input);
	}
	
	/**Reads the image with ImageIO, synchronized on the ImageIO class.
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public static BufferedImage readIIO(InputStream input) throws IOException {
		synchronized(ImageIO.class)
		{
			// ImageIO.read returns null instead of throwing when no installed reader recognizes
			// the stream, so a null result becomes an IOException here.
			final BufferedImage image = ImageIO.read(input);
			if (image!=null) return image;

			throw new IOException("Unknown error");
		}
	}
	
	public static BufferedImage readPNG(InputStream input, String fname) throws IOException {
		final PngReader reader = new PngReader(input, fname);
        // Unpacked mode makes pngj return one sample per array element even for 1, 2 and 4 bit
        // depths. That is why every row buffer below is samplesPerRow long and can be passed
        // straight to setDataElements.
        reader.setUnpackedMode(true);
        
        // The palette test runs before the channel tests, so a palette image always gets an
        // IndexColorModel, whatever its channel count.
        if(reader.imgInfo.indexed)
        {
        	//Index color model requires position in palette for each color, copy traditional RGB triplets to it
        	PngChunkPLTE plte = reader.getMetadata().getPLTE();
            int len = plte.getNentries();
            int[] rgb = new int[len];
            for(int i=0; i<len; i++) rgb[i] = plte.getEntry(i);
            
        	// Transfer type 0 is DataBuffer.TYPE_BYTE, and the null valid-bits argument marks
        	// every entry as valid; the model has as many entries as the PLTE chunk.
        	IndexColorModel cm = new IndexColorModel(reader.imgInfo.bitDepth, len, rgb, 0, 0, null);
        	return readPNG(fname, reader, cm);
        }
        else if(reader.imgInfo.channels == 4)
        {
        	// setDataElements on TYPE_4BYTE_ABGR takes samples in the color model's R, G, B, A
        	// order, which matches the PNG row layout, so rows are copied without reordering. The
        	// 3-channel 8-bit case works the same way with R, G, B.
        	if(reader.imgInfo.bitDepth==8) return readPNG(fname, reader, BufferedImage.TYPE_4BYTE_ABGR);
        	else if(reader.imgInfo.bitDepth==16) return readPNG_ushort(fname, reader, ColorSpace.CS_sRGB, true, Transparency.TRANSLUCENT);
        	else throw new IOException(fname+": 4 channel image must have a bit depth of 8 or 16");
        }
        else if(reader.imgInfo.channels == 3)
        {
        	if(reader.imgInfo.bitDepth==8) return readPNG(fname, reader, BufferedImage.TYPE_3BYTE_BGR);
        	else if(reader.imgInfo.bitDepth==16) return readPNG_ushort(fname, reader, ColorSpace.CS_sRGB, false, Transparency.OPAQUE);
        	else throw new IOException(fname+": 3 channel image must have a bit depth of 8 or 16");
        }
        else if(reader.imgInfo.channels == 2)
        {
        	//Interpret 2 channel images as a combination of transparency and grayscale
        	if(reader.imgInfo.bitDepth==8) return readPNG_byte(fname, reader, ColorSpace.CS_GRAY, true, Transparency.TRANSLUCENT);
        	else if(reader.imgInfo.bitDepth==16) return readPNG_ushort(fname, reader, ColorSpace.CS_GRAY, true, Transparency.TRANSLUCENT);
        	else throw new IOException(fname+": 2 channel image must have a bit depth of 8 or 16");
        }
        else if(reader.imgInfo.channels == 1)
        {
        	//Bi-level images, indexed with black = 0 & white = 1
        	if(reader.imgInfo.bitDepth==1) return readPNG(fname, reader, BufferedImage.TYPE_BYTE_BINARY);
        	//Grayscale images with low bit depth, read through an evenly spaced gray palette
        	else if(reader.imgInfo.bitDepth==2)
        	{
        		byte[] gray = new byte[] {(byte) 0x00, (byte) 0x55, (byte) 0xAA, (byte) 0xFF};
        		// Each 2-bit sample is used directly as an index into these four entries, and the
        		// same array serves for red, green and blue, so every entry is gray.
        		IndexColorModel cm = new IndexColorModel(reader.imgInfo.bitDepth, gray.length, gray, gray, gray);
        		return readPNG(fname, reader, cm);
        	}
        	else if(reader.imgInfo.bitDepth==4)
        	{
        		// Each entry repeats its index in both nibbles, so index 0x3 maps to 0x33 and 0xF
        		// maps to 0xFF, covering the byte range in even steps.
        		byte[] gray = new byte[] {
        			(byte)(0x00 | (0x00<<4)), 
        			(byte)(0x01 | (0x01<<4)), 
        			(byte)(0x02 | (0x02<<4)), 
        			(byte)(0x03 | (0x03<<4)), 
        			(byte)(0x04 | (0x04<<4)), 
        			(byte)(0x05 | (0x05<<4)),
        			(byte)(0x06 | (0x06<<4)), 
        			(byte)(0x07 | (0x07<<4)), 
        			(byte)(0x08 | (0x08<<4)), 
        			(byte)(0x09 | (0x09<<4)), 
        			(byte)(0x0A | (0x0A<<4)), 
        			(byte)(0x0B | (0x0B<<4)),
        			(byte)(0x0C | (0x0C<<4)), 
        			(byte)(0x0D | (0x0D<<4)), 
        			(byte)(0x0E | (0x0E<<4)), 
        			(byte)(0x0F | (0x0F<<4))
        		};
        		IndexColorModel cm = new IndexColorModel(reader.imgInfo.bitDepth, gray.length, gray, gray, gray);
        		return readPNG(fname, reader, cm);
        	}
        	else if(reader.imgInfo.bitDepth==8) return readPNG(fname, reader, BufferedImage.TYPE_BYTE_GRAY);
        	else if(reader.imgInfo.bitDepth==16) return readPNG_g16(fname, reader);
        	else throw new IOException(fname+": 1 channel image must have a bit depth of 1, 2, 4, or 8");
        }
        // Reached only for a non-palette image whose channel count is not 1, 2, 3 or 4.
        throw new IOException(fname+": "+reader.imgInfo.channels+" channel image not supported: Must be 1, 3 or 4.");
	}
	
	/**
	 * Reads rows 0 to rows-1 in order into a predefined image type, then calls end() to finish the
	 * reader. The other PNG helpers repeat this loop and differ only in how the image is created
	 * and in the sample type.
	 */
	private static BufferedImage readPNG(String fname, PngReader reader, int type) {
		//Default buffered image types!
		BufferedImage bi = new BufferedImage(reader.imgInfo.cols, reader.imgInfo.rows, type);
		// A single buffer of samplesPerRow bytes is reused for every row.
		byte[] buffer = new byte[reader.imgInfo.samplesPerRow];
		for(int i=0; i<reader.imgInfo.rows; i++)
		{
			bi.getRaster().setDataElements(0, i, reader.imgInfo.cols, 1, reader.readRowByte(buffer, i));
		}
		reader.end();
		return bi;
	}
	
	/**
	 * Uses the same row loop as the typed overload, but the image is TYPE_BYTE_INDEXED with the
	 * given palette, so each unpacked sample is stored as an index into cm.
	 */
	private static BufferedImage readPNG(String fname, PngReader reader, IndexColorModel cm) {
		BufferedImage bi = new BufferedImage(reader.imgInfo.cols, reader.imgInfo.rows, BufferedImage.TYPE_BYTE_INDEXED, cm);
		byte[] buffer = new byte[reader.imgInfo.samplesPerRow];
		for(int i=0; i<reader.imgInfo.rows; i++)
		{
			bi.getRaster().setDataElements(0, i, reader.imgInfo.cols, 1, reader.readRowByte(buffer, i));
		}
		reader.end();
		return bi;
	}
	
	/**Returns a BufferedImage with the provided data-type and number of array channels 
	 * @param w width
	 * @param h height
	 * @param transferType The TYPE_ used, use 0 for byte, 1 for ushort, 2 for short, etc.
	 * @param colorSpaceType ColorSpace.CS_ used
	 * @param hasAlpha whether it has an alpha channel
	 * @param transparency Transparency.OPAQUE or .TRANSLUCENT or .BITMASK
	 * @return
	 */
	private static BufferedImage newComponentColorImage(int w, int h, int transferType, int colorSpaceType, boolean hasAlpha, int transparency)
	{
		ColorSpace cs = ColorSpace.getInstance(colorSpaceType);
		ComponentColorModel cm = new ComponentColorModel(cs, hasAlpha, false, transparency, transferType);
		// With null band offsets, the components of each pixel sit next to each other in component
		// order, for example gray then alpha. Alpha is never premultiplied, because the model is
		// built with false.
		WritableRaster raster = Raster.createInterleavedRaster(transferType, w, h, cm.getNumComponents(), null);
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}
	
	/**
	 * Used for 8-bit gray-with-alpha rows, whose interleaved gray and alpha bytes map one-to-one
	 * onto the two-band raster.
	 */
	private static BufferedImage readPNG_byte(String fname, PngReader reader, int colorSpaceType, boolean hasAlpha, int transparency) {
		BufferedImage bi = newComponentColorImage(reader.imgInfo.cols, reader.imgInfo.rows, DataBuffer.TYPE_BYTE, colorSpaceType, hasAlpha, transparency);
		byte[] buffer = new byte[reader.imgInfo.samplesPerRow];
		for(int i=0; i<reader.imgInfo.rows; i++)
		{
			bi.getRaster().setDataElements(0, i, reader.imgInfo.cols, 1, reader.readRowByte(buffer, i));
		}
		reader.end();
		return bi;
	}
	
	private static BufferedImage readPNG_ushort(String fname, PngReader reader, int colorSpaceType, boolean hasAlpha, int transparency) {
		final int w = reader.imgInfo.cols;
		final int h = reader.imgInfo.rows;
		BufferedImage bi = newComponentColorImage(w, h, DataBuffer.TYPE_USHORT, colorSpaceType, hasAlpha, transparency);
		// pngj delivers 16-bit samples as ints, so they pass through sBuffer, a second reused
		// array, before reaching the ushort raster.
		int[] buffer = new int[reader.imgInfo.samplesPerRow];
		short[] sBuffer = new short[reader.imgInfo.samplesPerRow];
		for(int i=0; i<reader.imgInfo.rows; i++)
		{
			reader.readRowInt(buffer, i);
			// The cast keeps the low 16 bits, and the ushort raster reads them as unsigned, so a
			// sample of 65535 becomes (short)-1 and is stored as 0xFFFF.
			for(int j=0; j<buffer.length; j++) sBuffer[j] = (short)buffer[j];
			bi.getRaster().setDataElements(0, i, reader.imgInfo.cols, 1, sBuffer);
		}
		reader.end();
		return bi;
	}
	
	private static BufferedImage readPNG_g16(String fname, PngReader reader) {
		BufferedImage bi = new BufferedImage(reader.imgInfo.cols, reader.imgInfo.rows, BufferedImage.TYPE_USHORT_GRAY);
		int[] buffer = new int[reader.imgInfo.samplesPerRow];
		for(int i=0; i<reader.imgInfo.rows; i++)
		{
			reader.readRowInt(buffer, i);
			// setSamples writes band 0 directly from the int buffer, so this single-band ushort
			// gray image needs no short copy.
			bi.getRaster().setSamples(0, i, reader.imgInfo.cols, 1, 0, buffer);
		}
		reader.end();
		return bi;
	}

	/**
	 * Each is* test checks only the raster's transfer type and the color model's component count,
	 * so any color space with a matching count passes.
	 */
	public static boolean isRGBA16(BufferedImage image) {
		if (image.getRaster().getTransferType() == DataBuffer.TYPE_USHORT && image.getColorModel().getNumComponents()==4) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRGB16(BufferedImage image) {
		if (image.getRaster().getTransferType() == DataBuffer.TYPE_USHORT && image.getColorModel().getNumComponents()==3) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isLA16(BufferedImage image) {
		if (image.getRaster().getTransferType() == DataBuffer.TYPE_USHORT && image.getColorModel().getNumComponents()==2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Matches two byte components, which is what readPNG_byte produces for 8-bit gray with alpha.
	 */
	public static boolean isLA8(BufferedImage image) {
		if (image.getRaster().getTransferType() == DataBuffer.TYPE_BYTE && image.getColorModel().getNumComponents()==2) {
			return true;
		} else {
			return false;
		}
	}
}
