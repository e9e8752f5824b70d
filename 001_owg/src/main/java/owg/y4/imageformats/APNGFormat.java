/*
 * Reads and writes animated PNG files, mapping each animation frame to one canvas layer and each
 * frame delay to that layer's durationMillis setting. Writing copies every layer's RGBA pixels on
 * the calling thread, picks one pixel layout wide enough for all frames, and returns a Callable
 * that writes the file later. Reading decodes the whole sequence at once, converts the ARGB ints
 * to RGBA bytes and builds a new canvas with one layer per frame.
 */
package owg.y4.imageformats;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.ellerton.japng.Png;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence;
import net.ellerton.japng.error.PngException;

import ork.sevenstates.apng.APNGWriter;

import owg.util.math.Clamp;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.Layer;
import owg.y4.canvas.SaveParams;
import owg.y4.misc.InterruptibleInputStream;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class APNGFormat extends PluginImpl implements ImageFormatPlugin, ImageFormat {
	public static final String
		EXT = "apng";

	@Override
	public String[] getFileExtensions() {
		return new String[]{EXT};
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public Callable<Void> write(final Canvas canvas, final File file)
			throws UnsupportedOperationException {

		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		final int count = canvas.layers.size();

		// One RGBA array per layer, four bytes per pixel. They are filled here, so the returned
		// Callable works only from these arrays and never reads the canvas.
		final byte[][] frames = new byte[count][w*h*4];
		final float[] frameDurations = new float[count];
		int componentCount = 1;
		for (int i = 0; i < count; ++i) {
			canvas.layers.get(i).getPixels(
				null, ByteBuffer.wrap(frames[i]));
			frameDurations[i] = canvas.layers.get(i).settings.durationMillis;

			// The running count is passed as the minimum, so it only grows. Once a frame needs
			// alpha (4), later frames skip the scan, and every frame is written with the widest
			// layout any frame needed.
			int optimalComponentCount = BufferedImageFormat.getOptimalComponentCount(
				frames[i], componentCount, w, h, System.out, canvas.layers.get(i));
			if (optimalComponentCount > componentCount) {
				componentCount = optimalComponentCount;
			}
		}

		final BufferedImage img = new BufferedImage(
			w, h, BufferedImageFormat.getBufferedImageByteType(componentCount));

		return () -> {
			try (APNGWriter writer = new APNGWriter(
					file, -2)) {
				writer.writeHeader(new Dimension(w, h), count, 0);

				for (int i = 0; i < count; ++i) {
					// setRGBA compacts the array in place for grey or RGB images, so it is
					// unusable afterwards; nulling it also lets each frame be collected once
					// written.
					BufferedImageFormat.setRGBA(img, frames[i]);
					frames[i] = null;
					// Whole milliseconds from 1 to 32767 are passed as a single integer.
					// Fractional, zero, negative or longer durations fall through to an explicit
					// fraction.
					if (frameDurations[i] >= 1 && frameDurations[i] <= 32767 && frameDurations[i] % 1 == 0) {
						writer.writeImage(img, Math.round(frameDurations[i]));
					} else {
						// Express the duration as a fraction of seconds with 16-bit numerator and denominator
						double durationSeconds = frameDurations[i]/1000;
						final int d0, d1;
						// Over one second the numerator is pinned at 32767 and the denominator
						// shrinks, e.g. 50000 ms gives 32767/655 s. Below one second the
						// denominator is pinned, e.g. 1.5 ms gives 49/32767 s. Clamping to at
						// least 1 turns a zero or negative duration into 1/32767 s.
						if (durationSeconds >= 1) {
							d0 = 32767;
							d1 = Clamp.clampC((int) Math.round(32767D/durationSeconds), 1, 32767);
						} else {
							d0 = Clamp.clampC((int) Math.round(32767D*durationSeconds), 1, 32767);
							d1 = 32767;
						}
						writer.writeImage(img, d0, d1);
					}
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
	public void read(final CanvasManager man, final File file)
			throws IOException, UnsupportedOperationException {

		try (final FileInputStream is = new FileInputStream(file)) {
			final Argb8888BitmapSequence seq = Png.readArgb8888BitmapSequence(is);
			final List<Argb8888BitmapSequence.Frame> frames = seq.getAnimationFrames();
			final int w = seq.header.width;
			final int h = seq.header.height;
			final Canvas canvas = new Canvas(man, w, h, false, new SaveParams(this, file));
			final ByteBuffer data = ByteBuffer.allocate(w*h*4);
			for (int i = 0; i < frames.size(); ++i) {
				final Argb8888BitmapSequence.Frame frame = frames.get(i);
				// Each ARGB int is reordered to R, G, B, A bytes.
				for (int j = 0; j < frame.bitmap.array.length; ++j) {
					final int argb = frame.bitmap.array[j];
					data.put((byte) ((argb&0x00_FF_00_00) >> 16));
					data.put((byte) ((argb&0x00_00_FF_00) >> 8));
					data.put((byte) (argb&0x00_00_00_FF));
					data.put((byte) ((argb&0xFF_00_00_00) >> 24));
				}
				// The one buffer is reused for every frame. Rewinding makes setPixels read from
				// the start and lets the next frame overwrite it.
				data.rewind();
				final Layer layer = new Layer(canvas, i, "Frame "+i, w, h);
				// The frame delay is stored in seconds as a 16-bit fraction
				// A zero denominator stands for 100.
				final int delayDenominator = 0x00_00_FF_FF&frame.control.delayDenominator;
				layer.settings.durationMillis = 1000f * (0x00_00_FF_FF&frame.control.delayNumerator)
					/
					(delayDenominator == 0 ? 100 : delayDenominator);
				layer.setPixels(null, data);
			}

			// The last frame's layer is made active.
			canvas.setActiveLayerIndex(frames.size()-1);
		} catch (PngException err) {
			// Decoder failures surface as an IOException naming the file.
			throw new IOException("Error reading APNG: "+file, err);
		}
	}

	@Override
	public Image readPreview(
			final File file, final InterruptibleInputStream is)
			throws IOException, UnsupportedOperationException {
		// The preview uses ImageIO's still-image reader instead of the sequence decoder, so it
		// returns a single image.
		return ImageIO.read(is);
	}

	@Override
	public ImageFormat[] getImageFormats() {
		return new ImageFormat[]{this};
	}

	@Override
	public double getImageFormatOrder() {
		return 2;
	}
}
