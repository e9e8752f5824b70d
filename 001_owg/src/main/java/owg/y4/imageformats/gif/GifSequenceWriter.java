package owg.y4.imageformats.gif;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF, one full-size frame at a time, each with its own delay. Every frame
 * replaces the previous one (disposal to background), so transparent areas do not show earlier
 * frames. Images that are not indexed are reduced to a palette by the JDK's GIF writer, which also
 * marks a transparent index when the image has alpha.
 */
public class GifSequenceWriter implements AutoCloseable {

	protected static final String FORMAT = "javax_imageio_gif_image_1.0";

	protected final ImageWriter writer;
	protected final ImageWriteParam param;
	protected final ImageTypeSpecifier type;
	protected final boolean loopContinuously;
	protected boolean first = true;

	/**
	 * @param imageType the BufferedImage type of the frames that will be written
	 * @param loopContinuously whether viewers should repeat the animation forever
	 */
	public GifSequenceWriter(ImageOutputStream out, int imageType, boolean loopContinuously) throws IOException {
		writer = ImageIO.getImageWritersBySuffix("gif").next();
		param = writer.getDefaultWriteParam();
		// Not interlaced: the JDK's GIF reader misplaces the rows of interlaced images 2 to 4 rows high
		param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
		type = ImageTypeSpecifier.createFromBufferedImageType(imageType);
		this.loopContinuously = loopContinuously;
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
	}

	/**
	 * Appends a frame shown for delayMillis, which GIF stores in hundredths of a second.
	 */
	public void writeToSequence(RenderedImage img, int delayMillis) throws IOException {
		IIOMetadata meta = writer.getDefaultImageMetadata(type, param);
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(FORMAT);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("delayTime", Integer.toString(Math.max(0, Math.round(delayMillis / 10f))));
		if (first && loopContinuously) {
			// The NETSCAPE2.0 extension holds the loop count; 0 means forever.
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			app.setUserObject(new byte[] {1, 0, 0});
			child(root, "ApplicationExtensions").appendChild(app);
		}
		meta.setFromTree(FORMAT, root);
		writer.writeToSequence(new IIOImage(img, null, meta), param);
		first = false;
	}

	protected static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++)
			if (root.item(i).getNodeName().equalsIgnoreCase(name)) return (IIOMetadataNode) root.item(i);
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	/**
	 * Ends the sequence. The output stream stays open; its owner closes it.
	 */
	@Override
	public void close() throws IOException {
		try {
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
	}
}
