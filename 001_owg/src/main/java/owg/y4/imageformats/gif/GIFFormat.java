/*
 * Reads and writes animated GIFs, mapping each canvas layer to one frame and each layer's
 * durationMillis to that frame's delay. write copies every layer's pixels into byte arrays right
 * away and returns a Callable that encodes those arrays later through GifSequenceWriter, so the
 * running task does not read the canvas. read decodes the file with GifDecoder, builds a new
 * Canvas of the frame size and adds one layer per frame. readPreview decodes the stream but
 * returns only the first frame. Every decoder status goes through check, which turns nonzero codes
 * into IOException.
 */
package owg.y4.imageformats.gif;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import owg.util.bufferedimageformats.BufferedImageFormats;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.Layer;
import owg.y4.canvas.SaveParams;
import owg.y4.imageformats.ImageFormat;
import owg.y4.imageformats.ImageFormatPlugin;
import owg.y4.misc.InterruptibleInputStream;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class GIFFormat extends PluginImpl implements ImageFormatPlugin, ImageFormat {

	public static final String EXT = "gif";

	@Override
	public String[] getFileExtensions() {
		return new String[]{EXT};
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public Callable<Void> write(Canvas canvas, File file) throws UnsupportedOperationException {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int N = canvas.layers.size();
		// Each array is sized to match the raster of the TYPE_4BYTE_ABGR image below, 4 bytes per
		// pixel, so a 10x10 canvas needs 400 bytes per frame.
		byte[][] frameData = new byte[N][w * h * 4]; // Frames get nulled out in the save task one after another so that the save thread can release working memory as it goes
		float[] frameDelays = new float[N];
		for (int n = 0; n < N; n++) {
			canvas.layers.get(n).getPixels(null, ByteBuffer.wrap(frameData[n]));
			frameDelays[n] = canvas.layers.get(n).settings.durationMillis;
		}
		// One image is reused for every frame, and its raster is overwritten before each
		// writeToSequence call.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);

		return () -> {
			try (FileOutputStream fout = new FileOutputStream(file); ImageOutputStream input = ImageIO.createImageOutputStream(fout); GifSequenceWriter writer = new GifSequenceWriter(input, bi.getType(), true);) {
				for (int n = 0; n < N; n++) {
					bi.getRaster().setDataElements(0, 0, w, h, frameData[n]);
					frameData[n] = null; // to save memory
					// The float delay is truncated to int, so 40.9 becomes 40.
					writer.writeToSequence(bi, (int) frameDelays[n]);
				}
			}
			return null;
		};
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public void read(CanvasManager canvasManager, File file) throws IOException, UnsupportedOperationException {

		try (FileInputStream input = new FileInputStream(file);) {
			GifDecoder decoder = new GifDecoder();
			check(decoder.read(input));
			int N = decoder.getFrameCount();
			Dimension frameSize = decoder.getFrameSize();
			Canvas canvas = new Canvas(canvasManager, frameSize.width, frameSize.height, false, new SaveParams(this, file));
			// A single buffer serves all frames, and each pass of the loop overwrites it with the
			// next frame before it goes to setPixels.
			byte[] data = new byte[frameSize.width * frameSize.height * 4];;
			for (int n = 0; n < N; n++) {
				// Conversion to TYPE_4BYTE_ABGR gives the byte raster whose getDataElements fills
				// data with width*height*4 bytes.
				BufferedImage bi = BufferedImageFormats.ensureFormat(decoder.getFrame(n), BufferedImage.TYPE_4BYTE_ABGR);
				bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), data);
				bi.flush();
				// Layer index n follows decode order, so frame 0 becomes layer 0, named "Frame 0".
				Layer layer = new Layer(canvas, n, "Frame " + n, frameSize.width, frameSize.height);
				layer.settings.durationMillis = decoder.getDelay(n);
				layer.setPixels(null, ByteBuffer.wrap(data));
			}
			canvas.setActiveLayerIndex(N - 1); // select the most recently created layer
		}

	}

	@Override
	public Image readPreview(File file, InterruptibleInputStream input) throws IOException, UnsupportedOperationException {
		GifDecoder decoder = new GifDecoder();
		check(decoder.read(input));
		return decoder.getFrame(0);
	}

	/**
	 * Maps GifDecoder status codes: 0 returns normally, 1 and 2 throw with the format or open
	 * message, and any other value throws a generic error.
	 */
	protected void check(int status) throws IOException {
		switch (status) {
			case 0:
				return;
			case 1:
				throw new IOException("GIF Error: STATUS_FORMAT_ERROR");
			case 2:
				throw new IOException("GIF Error: STATUS_OPEN_ERROR");
			default:
				throw new IOException("Unknown GIF Error");
		}
	}

	@Override
	public ImageFormat[] getImageFormats() {
		return new ImageFormat[]{this};
	}

	@Override
	public double getImageFormatOrder() {
		return 2.0;
	}
}
