package owg.y4.imageformats.gif;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads every frame of a GIF, composited to the full logical screen size the way a viewer shows
 * it: each frame is drawn over the previous picture, which is then cleared to transparent
 * (restoreToBackgroundColor), put back (restoreToPrevious) or kept, as the frame asks.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0, STATUS_FORMAT_ERROR = 1, STATUS_OPEN_ERROR = 2;

	protected final ArrayList<BufferedImage> frames = new ArrayList<>();
	protected final ArrayList<Integer> delays = new ArrayList<>();
	protected Dimension frameSize = new Dimension();

	/**
	 * Decodes the whole stream, which is left open. Returns STATUS_OK, STATUS_FORMAT_ERROR if the
	 * data is no readable GIF, or STATUS_OPEN_ERROR if the stream cannot be opened.
	 */
	public int read(InputStream in) {
		frames.clear();
		delays.clear();
		ImageInputStream iis;
		try {
			iis = ImageIO.createImageInputStream(in);
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}
		if (iis == null) return STATUS_OPEN_ERROR;
		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		try {
			reader.setInput(iis, false);
			int n = reader.getNumImages(true);
			IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			int w = attr(screen, "logicalScreenWidth"), h = attr(screen, "logicalScreenHeight");
			BufferedImage[] images = new BufferedImage[n];
			IIOMetadataNode[] descs = new IIOMetadataNode[n], gces = new IIOMetadataNode[n];
			for (int i = 0; i < n; i++) {
				images[i] = reader.read(i);
				IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				descs[i] = child(meta, "ImageDescriptor");
				gces[i] = child(meta, "GraphicControlExtension");
				// Frames reaching past the logical screen widen it
				w = Math.max(w, attr(descs[i], "imageLeftPosition") + images[i].getWidth());
				h = Math.max(h, attr(descs[i], "imageTopPosition") + images[i].getHeight());
			}
			frameSize = new Dimension(w, h);
			BufferedImage screenImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = screenImage.createGraphics();
			for (int i = 0; i < n; i++) {
				int x = attr(descs[i], "imageLeftPosition"), y = attr(descs[i], "imageTopPosition");
				String disposal = gces[i] == null ? "none" : gces[i].getAttribute("disposalMethod");
				BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(screenImage) : null;
				g.setComposite(AlphaComposite.SrcOver);
				g.drawImage(images[i], x, y, null);
				frames.add(copy(screenImage));
				delays.add(gces[i] == null ? 0 : attr(gces[i], "delayTime") * 10);
				if (disposal.equals("restoreToBackgroundColor")) {
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(x, y, images[i].getWidth(), images[i].getHeight());
				} else if (previous != null) {
					g.setComposite(AlphaComposite.Src);
					g.drawImage(previous, 0, 0, null);
				}
				images[i] = null;
			}
			g.dispose();
			return n > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
		} catch (IOException | RuntimeException e) {
			frames.clear();
			delays.clear();
			return STATUS_FORMAT_ERROR;
		} finally {
			reader.dispose();
			try {
				iis.close();
			} catch (IOException e) {
			}
		}
	}

	protected static BufferedImage copy(BufferedImage src) {
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		src.copyData(dst.getRaster());
		return dst;
	}

	protected static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++)
			if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode) root.item(i);
		return null;
	}

	protected static int attr(IIOMetadataNode node, String name) {
		return node == null ? 0 : Integer.parseInt(node.getAttribute(name));
	}

	public int getFrameCount() {
		return frames.size();
	}

	/** The logical screen size, which every frame has. */
	public Dimension getFrameSize() {
		return frameSize;
	}

	/** Frame n composited to the full frame size, as TYPE_INT_ARGB. */
	public BufferedImage getFrame(int n) {
		return frames.get(n);
	}

	/** How long frame n is shown, in milliseconds. */
	public int getDelay(int n) {
		return delays.get(n);
	}
}
