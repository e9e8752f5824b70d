/*
 * Saves and loads layered images as zip archives. `write` runs on the calling thread and copies
 * everything it needs from the canvas: settings, the selection mask, each layer's pixels and a
 * scaled-down composite read back through the framebuffer. It then returns a task that streams
 * those copies as uncompressed zip entries. `read` walks the entries in any order and accepts
 * either the text-settings layout or one of two serialized-object layouts (YIFFYAFF or YY). It
 * gathers settings and images by layer index, checks counts and sizes, and then builds the Canvas
 * and its layers. Serialized metadata is decoded through a stream that only admits a narrow set of
 * class names.
 */
package owg.y4.imageformats;

import com.jogamp.common.util.IntObjectHashMap;
import com.jogamp.opengl.GL;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import jogamp.opengl.util.pngj.ImageInfo;
import jogamp.opengl.util.pngj.PngWriter;

import owg.gl.DataType;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.texture.DataFormat;
import owg.gl.texture.Tex;
import owg.util.bufferedimageformats.BufferedImageFormats;
import owg.util.math.IntDiv;
import owg.util.mutablecells.MutableObject;
import owg.y4.Y4;
import owg.y4.bc.yiffyaff.BlendingMode;
import owg.y4.bc.yiffyaff.LayerState;
import owg.y4.bc.yiffyaff.State;
import owg.y4.bc.yy.BlendMode;
import owg.y4.bc.yy.Selection;
import owg.y4.bc.yy.TextureChange;
import owg.y4.bc.yy.UndoLink;
import owg.y4.bc.yy.YYBlendModes;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.Layer;
import owg.y4.canvas.SaveParams;
import owg.y4.misc.InterruptibleInputStream;
import owg.y4.misc.SerializableRefactor;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

/**
 * Acts as both the plugin and its single image format, so it reports itself from getImageFormats.
 */
@AutoLoad
public class Y4FileFormat extends PluginImpl
implements ImageFormatPlugin, ImageFormat
{
	/**
	 * Records which metadata layout a file was found to use, so that read can refuse archives that
	 * mix layouts.
	 */
	public static enum Version {
		YIFFYAFF,
		YY,
		Y4
	}
	
	public static final String[] EXT = new String[] {"y4ff", "yy", "yiff"};
	
	/**
	 * A one-element array holding this instance, built once so getImageFormats returns the same
	 * array each time.
	 */
	protected final ImageFormat[] self = new ImageFormat[] {this};
	
	@Override
	public String[] getFileExtensions() {
		return EXT;
	}
	
	@Override
	public boolean canWrite() {
		return true;
	}
	
	@Override
	public Callable<Void> write(Canvas canvas, File file) {
		// Copying settings here, rather than inside the returned task, lets the task run later
		// without reading the live canvas.
		Canvas.Settings canvasSettings = new Canvas.Settings();
		canvasSettings.set(canvas.settings);
		
		Dimension selectionSize = canvas.selection.getSize();
		// One byte per selection pixel. The buffer sits in a MutableObject because the lambda can
		// only capture effectively final variables, yet it must drop the buffer once written.
		MutableObject<ByteBuffer> selectionData = new MutableObject<>(
			ByteBuffer.allocateDirect(canvas.selection.getWidth()*canvas.selection.getHeight()));
		canvas.selection.getPixels(canvas.selection.getBounds(), selectionData.value);
		
		int layerCount = canvas.layers.size();
		Layer.Settings[] layerSettings = new Layer.Settings[layerCount];
		Dimension[] layerSizes = new Dimension[layerCount];
		ByteBuffer[] layerData = new ByteBuffer[layerCount];
		
		for (int i=0; i<layerCount; i++) {
			Layer layer = canvas.layers.get(i);
			layerSettings[i] = new Layer.Settings(layer.getName());
			layerSettings[i].set(layer.settings);
			// durationMillis is assigned separately from set(), matching how read restores it at
			// the other end.
			layerSettings[i].durationMillis = layer.settings.durationMillis;
			layerSizes[i] = layer.getSize();
			
			layerData[i] = ByteBuffer.allocateDirect(layer.getWidth()*layer.getHeight()*layer.pixelSize);
			layer.getPixels(layer.getBounds(), layerData[i]);
		}
		
		// Chooses an integer downscale so the longer canvas side becomes at most 128 pixels. For a
		// 1000x300 canvas, ceilDiv(1000,128)=8, giving a 125x37 preview. The max with 1 keeps
		// scale positive on a zero-sized canvas.
		int scale = Math.max(1, IntDiv.ceilDiv(Math.max(canvas.getWidth(), canvas.getHeight()), 128));
		Tex composite = canvas.compositor.getComposite(
			scale,
			false);
		int previewWidth = Math.max(1, canvas.getWidth()/scale);
		int previewHeight = Math.max(1, canvas.getHeight()/scale);
		MutableObject<ByteBuffer> previewData = new MutableObject<>(
			ByteBuffer.allocateDirect(previewWidth*previewHeight*4));
		// The composite texture is attached to the canvas framebuffer so glReadPixels can read it.
		// This must happen on the GL thread, which is why it is done before returning the task.
		canvas.fbo.setAttachments(
			AttachmentPoint.COLOR0.attachment(composite));
		canvas.fbo.bind(FramebufferUsage.READ);
		// A pack alignment of 1 keeps readback rows free of padding, so each row is exactly
		// previewWidth*4 bytes, as the writer loop consumes them.
		canvas.gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
		canvas.gl.glReadPixels(
			0, 0,
			previewWidth, previewHeight,
			DataFormat.RGBA.value, DataType.UNSIGNED_BYTE.value,
			previewData.value);
		canvas.fbo.unbind(FramebufferUsage.READ);
		
		// All file I/O happens in this task, which touches only the copies captured above.
		return () -> {
			try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(file))) {
				// Entries are stored uncompressed.
				output.setLevel(Deflater.NO_COMPRESSION);
				PngWriter pw;
				String pngName;
				
				pngName = "Preview.png";
				output.putNextEntry(new ZipEntry(pngName));
				// 8-bit RGBA PNG with the preview dimensions computed above.
				ImageInfo info = new ImageInfo(
					previewWidth,
					previewHeight,
					8,
					true);
				pw = new PngWriter(
					output,
					info,
					pngName);
				pw.getMetadata().setDpi(72.0);
				pw.getMetadata().setTimeNow();
				pw.getMetadata().setText("Software", "Y4");
				pw.getMetadata().setText("Title", pngName);
				// Without this, pw.end() would close the shared zip stream and later entries could
				// not be added.
				pw.setShouldCloseStream(false);
				byte[] row = new byte[previewWidth*4];
				for (int y=0; y<previewHeight; y++) {
					// Each get advances the buffer position, so rows are consumed in order from
					// the start of the buffer.
					previewData.value.get(row);
					pw.writeRowByte(row, y);
				}
				// Releases the preview buffer before the larger layer data is written.
				previewData.value = null;
				pw.end();
				output.closeEntry();
				
				output.putNextEntry(new ZipEntry("Canvas.txt"));
				Canvas.Settings.SERIALIZER.write(output, canvasSettings);
				output.closeEntry();
				
				pngName = "Selection.png";
				output.putNextEntry(new ZipEntry(pngName));
				// Single-channel 8-bit PNG, one byte per pixel, matching the selection buffer.
				info = new ImageInfo(
					selectionSize.width,
					selectionSize.height,
					8,
					false,
					true,
					false);
				pw = new PngWriter(
					output,
					info,
					pngName);
				pw.getMetadata().setDpi(72.0);
				pw.getMetadata().setTimeNow();
				pw.getMetadata().setText("Software", "Y4");
				pw.getMetadata().setText("Title", pngName);
				pw.setShouldCloseStream(false);
				byte[] selectionRow = new byte[selectionSize.width];
				for (int y=0; y<selectionSize.height; y++) {
					selectionData.value.get(selectionRow);
					pw.writeRowByte(selectionRow, y);
				}
				selectionData.value = null;
				pw.end();
				output.closeEntry();
				
				// Each layer writes a LayerN.txt and LayerN.png pair, where N is its index. read
				// relies on this naming to pair settings with pixels.
				for (int i=0; i<layerCount; i++) {
					output.putNextEntry(new ZipEntry("Layer"+i+".txt"));
					Layer.Settings.SERIALIZER.write(output, layerSettings[i]);
					output.closeEntry();
					
					pngName = "Layer"+i+".png";
					output.putNextEntry(new ZipEntry(pngName));
					info = new ImageInfo(
						layerSizes[i].width,
						layerSizes[i].height,
						8,
						true);
					pw = new PngWriter(
						output,
						info,
						pngName);
					pw.getMetadata().setDpi(72.0);
					pw.getMetadata().setTimeNow();
					pw.getMetadata().setText("Software", "Y4");
					pw.getMetadata().setText("Title", pngName);
					pw.setShouldCloseStream(false);
					// Rows are taken as width*4 bytes, so each layer buffer is read as 4 bytes per
					// pixel.
					row = new byte[layerSizes[i].width*4];
					for (int y=0; y<layerSizes[i].height; y++) {
						layerData[i].get(row);
						pw.writeRowByte(row, y);
					}
					layerData[i] = null;
					pw.end();
					output.closeEntry();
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
	public BufferedImage readPreview(File file, InterruptibleInputStream input)
	throws IOException, UnsupportedOperationException
	{
		// Scans entries until one is named preview.png, ignoring case. Returns null if none is
		// found. Closing the zip stream also closes the stream passed in.
		try (ZipInputStream zin = new ZipInputStream(input)) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.getName().equalsIgnoreCase("preview.png")) {
					return ImageIO.read(zin);
				}
			}
		}
		return null;
	}
	
	@Override
	public void read(CanvasManager man, File file) throws IOException {
		// Used only for the YY layout, to map its stored blend modes onto registered shaders.
		YYBlendModes yyBMs = Y4.y4.plugins.getInstance(YYBlendModes.class);
		
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
			
			Version version = null;
			boolean hasSelection = true;
			BufferedImage selection = null;
			Canvas.Settings canvasSettings = null;
			Layer.Settings[] layerSettings = null;
			// Both maps are keyed by layer index because entries can arrive in any order. They are
			// turned into arrays only after every entry has been seen.
			IntObjectHashMap layerSettingsMap = new IntObjectHashMap(16);
			IntObjectHashMap imageMap = new IntObjectHashMap(16);
			
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				final String eName = entry.getName();
				
				if (eName.equals("state.ser")) {
					if (version != null) {
						// A serialized-object layout may appear only once and never beside another
						// layout.
						throw new IOException("Multiple metadata formats! ("+version+", "+Version.YIFFYAFF+")");
					}
					version = Version.YIFFYAFF;
					
					// Built from pairs of stored and current class names. The bytes it returns are
					// what get deserialized.
					SerializableRefactor refactor = new SerializableRefactor(
						"main.State",                    State.class.getName(),
						"main.LayerState",               LayerState.class.getName(),
						"stuff.BlendComposite$BlendingMode", BlendingMode.class.getName());
					byte[] metadataBytes = refactor.refactor(zin);
					try (ObjectInputStream oin = legacyObjectInput(metadataBytes))
					{
						State metadata = (State) oin.readObject();
						
						hasSelection = metadata.selectionActive;
						
						canvasSettings = new Canvas.Settings();
						canvasSettings.width = metadata.width;
						canvasSettings.height = metadata.height;
						// With no floating layer, the selected layer becomes active. Otherwise the
						// floating layer is active, and the selection position becomes its float
						// offset.
						if (metadata.floatingLayerInd == null) {
							canvasSettings.activeLayer = metadata.selectedLayer;
						} else {
							canvasSettings.activeLayer = metadata.floatingLayerInd;
							canvasSettings.floatOffset =
								new Point(metadata.selectionX, metadata.selectionY);
						}
						
						for (int i=0, n=metadata.layerStates.size(); i<n; i++) {
							LayerState layerState = metadata.layerStates.get(i);
							
							Layer.Settings ls = new Layer.Settings(layerState.name);
							ls.opacity = layerState.alpha;
							ls.visible = layerState.visible;
							// NORMAL maps to SRC_OVER. Every other mode is taken by its own id.
							if (layerState.blendMode.name().equals("NORMAL")) {
								ls.blendMode = CoreBlendModes.SRC_OVER.id();
							} else {
								ls.blendMode = layerState.blendMode.id();
							}
							
							layerSettingsMap.put(i, ls);
						}
					} catch (ClassNotFoundException | ClassCastException ex) {
						throw new IOException("Bad metadata file", ex);
					}
					continue;
				}
				
				if (eName.equals("metadata.dat")) {
					if (version != null) {
						throw new IOException("Multiple metadata formats! ("+version+", "+Version.YY+")");
					}
					version = Version.YY;
					
					SerializableRefactor refactor = new SerializableRefactor(
						"storage.UndoLink",                   UndoLink.class.getName(),
						"storage.LayerState",                 owg.y4.bc.yy.LayerState.class.getName(),
						"storage.TextureChange",              TextureChange.class.getName(),
						"workspace.Layer",                    owg.y4.bc.yy.Layer.class.getName(),
						"workspace.Selection",                Selection.class.getName(),
						"glUtil.BlendMode",                   BlendMode.class.getName());
					byte[] metadataBytes = refactor.refactor(zin);
					try (ObjectInputStream oin = legacyObjectInput(metadataBytes))
					{
						final UndoLink metadata = (UndoLink)oin.readObject();
						// In this layout, whether a selection is active comes from the visibility
						// of the first layer state.
						hasSelection = metadata.layerStates[0].visible;
						canvasSettings = new Canvas.Settings();
						canvasSettings.width = metadata.imageWidth;
						canvasSettings.height = metadata.imageHeight;
						// layerList[0] is not a canvas layer, so indices shift down by one. For
						// example, floatingLayer 3 gives activeLayer 2, with its offset taken from
						// layerList[3].
						if (metadata.floatingLayer > 0) {
							canvasSettings.activeLayer = metadata.floatingLayer-1;
							owg.y4.bc.yy.Layer floatingLayer = metadata.layerList[metadata.floatingLayer];
							canvasSettings.floatOffset = new Point(floatingLayer.x, floatingLayer.y);
						} else {
							canvasSettings.activeLayer = metadata.selectedLayer-1;
						}
						
						// Runs over layerList[1] to the end, storing each under its index minus
						// one.
						for (int i=0, n=metadata.layerList.length-1; i<n; i++) {
							owg.y4.bc.yy.Layer layer = metadata.layerList[i+1];
							Layer.Settings ls = new Layer.Settings(layer.name);
							ls.opacity = layer.alpha;
							ls.visible = layer.visible;
							owg.y4.blendmodes.BlendModeShader bm = yyBMs.blendModeMap.get(layer.blendMode);
							ls.blendMode = bm == null ? null : bm.id();
							// An unknown blend mode falls back to SRC_OVER and the layer is
							// hidden.
							if (ls.blendMode == null) {
								ls.blendMode = CoreBlendModes.SRC_OVER.id();
								ls.visible = false;
							}
							layerSettingsMap.put(i, ls);
						}
					} catch (ClassNotFoundException | ClassCastException ex) {
						throw new IOException("Bad metadata file", ex);
					}
					continue;
				}
				
				if (eName.equals("Canvas.txt")) {
					// Unlike the serialized layouts, Canvas.txt and LayerN.txt can coexist,
					// because both set the Y4 layout.
					if (version != null && version != Version.Y4) {
						throw new IOException("Multiple metadata formats! ("+version+", "+Version.Y4+")");
					}
					version = Version.Y4;
					
					canvasSettings = new Canvas.Settings();
					Canvas.Settings.SERIALIZER.read(zin, canvasSettings);
					continue;
				}
				
				if (eName.equalsIgnoreCase("preview.png")) {
					continue;
				}
				if (eName.equals("Selection.png")) {
					// The selection is kept so its size can be checked and its bytes copied once
					// the canvas exists.
					selection = BufferedImageFormats.ensureFormat(ImageIO.read(zin), 10);
					continue;
				}
				
				int imageIndex = -1;
				// Matches Layer<N>.png where N parses as a non-negative integer. For example,
				// "Layer12.png" gives 12, while "LayerA.png" or "Layer-1.png" fall through to the
				// checks below and end at the warning.
				if (eName.startsWith("Layer")
				&& eName.endsWith(".png")
				&& (imageIndex = atoi(eName.substring(
					"Layer".length(),
					eName.length()-".png".length())))
				>= 0)
				{
					imageMap.put(imageIndex, BufferedImageFormats.ensureFormat(ImageIO.read(zin), 6));
					continue;
				}
				int textIndex = -1;
				if (eName.startsWith("Layer")
				&& eName.endsWith(".txt")
				&& (textIndex = atoi(eName.substring(
					"Layer".length(),
					eName.length()-".txt".length())))
				>= 0)
				{
					if (version != null && version != Version.Y4) {
						throw new IOException("Multiple metadata formats! ("+version+", "+Version.Y4+")");
					}
					version = Version.Y4;
					
					// The name starts as null and is filled in from the serialized settings.
					Layer.Settings ls = new Layer.Settings(null);
					Layer.Settings.SERIALIZER.read(zin, ls);
					layerSettingsMap.put(textIndex, ls);
					continue;
				}
				// Unrecognized entries are reported but do not stop loading.
				System.err.println("Warning: Foreign object in YIFF image format file: "+eName);
			}
			
			if (canvasSettings == null) {
				throw new IOException("No canvas metadata file found!");
			}
			// Equal counts alone are not enough. The loop below also checks that every index from
			// 0 to count-1 exists, so indices 0 and 2 with a count of 2 fail at index 1.
			if (layerSettingsMap.size() < imageMap.size()) {
				throw new IOException("Missing layer settings for "
					+(imageMap.size()-layerSettingsMap.size())+" layer(s)");
			}
			if (imageMap.size() < layerSettingsMap.size()) {
				throw new IOException("Missing layer images for "
					+(layerSettingsMap.size()-imageMap.size())+" layer(s)");
			}
			
			final int layerCount = layerSettingsMap.size();
			
			// Checked against the layer count, which includes the case of zero layers, where every
			// index fails.
			if (canvasSettings.activeLayer < 0 || canvasSettings.activeLayer >= layerCount) {
				throw new IOException("Active layer index out of bounds: "
					+canvasSettings.activeLayer+"/"+layerCount);
			}
			
			BufferedImage[] images = new BufferedImage[layerCount];
			layerSettings = new Layer.Settings[layerCount];
			for (int i=0; i<layerCount; i++) {
				layerSettings[i] = (Layer.Settings)layerSettingsMap.get(i);
				if (layerSettings[i] == null) {
					throw new IOException("Missing layer settings at index "+i);
				}
				images[i] = (BufferedImage)imageMap.get(i);
				if (images[i] == null) {
					throw new IOException("Missing layer image at index "+i);
				}
				// A floating active layer must match the selection size. Every other layer must
				// match the canvas size.
				if (canvasSettings.floatOffset == null || i != canvasSettings.activeLayer) {
					if (images[i]  .getWidth() != canvasSettings.width
					|| images[i]  .getHeight() != canvasSettings.height)
					{
						throw new IOException("Bad image size at layer "+i+": "
							+"Expected: "+canvasSettings.width+"x"+canvasSettings.height
							+", got "+images[i].getWidth()+"x"+images[i].getHeight());
					}
				} else {
					if (images[i]  .getWidth() != selection.getWidth()
					|| images[i]  .getHeight() != selection.getHeight())
					{
						throw new IOException("Bad image size at layer "+i+" (floating): "
							+"Expected: "+selection.getWidth()+"x"+selection.getHeight()
							+", got "+images[i].getWidth()+"x"+images[i].getHeight());
					}
				}
			}
			
			if (selection == null) {
				throw new IOException("Missing selection image");
			}
			// When nothing floats, the selection must cover the canvas exactly. A floating layer's
			// selection has its own size.
			if (canvasSettings.floatOffset == null
			&& (selection.getWidth() != canvasSettings.width
			||  selection.getHeight() != canvasSettings.height))
			{
				throw new IOException("Bad selection size: "
					+"Expected: "+canvasSettings.width+"x"+canvasSettings.height
					+", got "+selection.getWidth()+"x"+selection.getHeight());
			}
			
			// The canvas gets the selection's dimensions, which equal the canvas settings whenever
			// no layer floats.
			final Canvas canvas = new Canvas(
				man,
				canvasSettings,
				selection.getWidth(),
				selection.getHeight(),
				new SaveParams(this, file));
			
			// When no selection is active, the mask pixels are never copied into the canvas.
			if (hasSelection) {
				byte[] selectionBytes = new byte[selection.getWidth()*selection.getHeight()];
				selection.getRaster().getDataElements(
					0, 0, selection.getWidth(), selection.getHeight(),
					selectionBytes);
				// The image is flushed and dropped as soon as its bytes are copied, so its memory
				// can be reclaimed before the layers load.
				selection.flush();
				selection = null;
				canvas.selection.setPixels(null, ByteBuffer.wrap(selectionBytes));
			}
			
			for (int i=0; i<images.length; i++) {
				int lw, lh;
				// The floating active layer takes the selection size. Other layers take the canvas
				// size, mirroring the size checks above.
				if (canvasSettings.floatOffset == null || i != canvasSettings.activeLayer) {
					lw = canvas.getWidth();
					lh = canvas.getHeight();
				} else {
					lw = canvas.selection.getWidth();
					lh = canvas.selection.getHeight();
				}
				Layer canvasLayer = new Layer(
					canvas,
					i,
					layerSettings[i].name,
					lw, lh);
				canvasLayer.settings.set(layerSettings[i]);
				canvasLayer.settings.durationMillis = layerSettings[i].durationMillis;
				// Four bytes per pixel, the same layout write stores for each layer.
				byte[] layerBytes = new byte[lw*lh*4];
				images[i].getRaster().getDataElements(
					0, 0, lw, lh,
					layerBytes);
				images[i].flush();
				images[i] = null;
				canvasLayer.setPixels(null, ByteBuffer.wrap(layerBytes));
			}
			
			assert canvas.integrity();
		}
		
		return;
	}
	
	/**
	 * Every class descriptor is checked against isLegacyMetadataClass, and all proxy classes are
	 * refused. The InvalidClassException thrown is an IOException, so it escapes read directly
	 * rather than through the catch blocks there.
	 */
	private static ObjectInputStream legacyObjectInput(byte[] bytes) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException
			{
				if (!isLegacyMetadataClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in metadata");
				}
				return super.resolveClass(desc);
			}
			
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
			throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in metadata");
			}
		};
	}
	
	/**
	 * Strips leading '[' to find the array element type. Primitive arrays such as "[I" pass.
	 * Object arrays such as "[[Ljava.lang.String;" reduce to java.lang.String and are then judged
	 * like plain names. Names under owg.y4.bc. pass, as do classes whose package is exactly
	 * java.lang, java.util or java.awt, so subpackages such as java.util.concurrent are rejected.
	 */
	private static boolean isLegacyMetadataClass(String name) {
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		String element = name.substring(dims);
		if (dims > 0) {
			if (element.length() == 1) {
				return true;
			}
			if (!element.startsWith("L") || !element.endsWith(";")) {
				return false;
			}
			element = element.substring(1, element.length()-1);
		}
		if (element.startsWith("owg.y4.bc.")) {
			return true;
		}
		int dot = element.lastIndexOf('.');
		String pkg = dot < 0 ? "" : element.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.awt");
	}
	
	/**
	 * Returns -1 for text that does not parse. Negative numbers pass through unchanged, which is
	 * why callers require the result to be at least 0.
	 */
	protected static int atoi(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}
	
	@Override
	public ImageFormat[] getImageFormats() {
		return self;
	}
	
	/**
	 * Ordering value reported for this format among the available formats.
	 */
	@Override
	public double getImageFormatOrder() {
		return 0;
	}
}
