/*
 * Undoable state for transform filters: the constructor snapshots canvas, selection and per-layer
 * bounds, then prepareCommit and prepareLayer swap each affected layer's texture for a fresh one
 * while keeping the original and scheduling its download. On its first run, flush streams the
 * selection bytes and then the downloaded rows of each applied layer into one deflate-compressed
 * file on the executor, and releases the GPU copies. undo reads that file back in the same order
 * when the textures are gone, then redraws the selection and layers and restores sizes. With a
 * selection on the active layer, prepareCommit cuts the selected pixels into a new floating layer
 * above it, and oldIndex maps canvas indices back to the snapshot arrays.
 */
package owg.y4.filter.transform;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.BufferUsage;
import owg.gl.shader.ShaderSampler;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.gl.texture.TexOffset;
import owg.gl.texture.TexSize;
import owg.util.math.Vec2D;
import owg.util.rethrow.Rethrow;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.Download;
import owg.y4.undo.MultiLayerEdit;
import owg.y4.undo.UndoDirection;

/**
 * Subclasses choose which layers are affected through setTarget and getTarget, and use the
 * base-texture accessors to draw the transformed result.
 */
public abstract class TransformEditBase extends CanvasEditImpl implements FilterEdit
{
	
	/**
	 * Snapshots taken in the constructor; oldSelectedBounds is null when nothing is selected,
	 * which disables both selection saving and floating.
	 */
	protected final Rectangle oldCanvasBounds, oldSelectionBounds, oldSelectedBounds;
	/**
	 * Null when the canvas had no floating selection at construction; prepareCommit only floats in
	 * that case.
	 */
	protected final Point oldFloatOffset;
	
	/**
	 * GPU copy of the selected mask; flush disposes it, and undo or validateSelectionTex rebuild
	 * it.
	 */
	protected Tex selectionTex = null;
	/**
	 * CPU copy of the same mask at one byte per pixel, handed to the writer task and cleared on
	 * the first flush.
	 */
	protected ByteBuffer selectionData;
	protected boolean selectionModified = false;
	
	protected final int oldLayerCount; // Number of layers at the time of initialization.
	/**
	 * Bytes per pixel of each layer, used to size the rows stored in the file, e.g. 100 pixels at
	 * 4 bytes give 400-byte rows.
	 */
	protected Rectangle[] oldLayerBounds;
	protected final int[] oldLayerPixelSizes;
	/**
	 * Indexed by old layer index; flush sets it to null, and undo reads that as the sign that the
	 * pixels must come back from the file.
	 */
	protected Tex[] oldLayerTex;
	protected Download[] downloads;
	/**
	 * Snapshot of appliedTo at the first flush; undo must read exactly these layers in index order
	 * to stay in step with the file.
	 */
	protected boolean[] writeLayer = null; // Layers to write to disk.
	/**
	 * Non-null once the file write has been submitted; after that, prepareLayer stops creating
	 * downloads.
	 */
	protected Future<Void> write = null;
	
	protected boolean[] oldLayerModified;
	/**
	 * Cleared at the start of each prepareCommit, so it marks only layers prepared in the current
	 * pass, stored by old index.
	 */
	protected boolean[] appliedTo;
	
	protected boolean floated = false;
	protected Tex floatedTex = null;
	protected boolean floatedModified = false;
	
	public TransformEditBase(Canvas canvas)
	{
		super(canvas);
		oldLayerCount = canvas.layers.size();
		oldCanvasBounds = canvas.getBounds();
		oldFloatOffset = canvas.getFloatOffset();
		oldLayerModified = new boolean[oldLayerCount];
		appliedTo = new boolean[oldLayerCount];
		oldLayerPixelSizes = new int[oldLayerCount];
		oldLayerBounds = new Rectangle[oldLayerCount];
		oldLayerTex = new Tex[oldLayerCount];
		downloads = new Download[oldLayerCount];
		for(int i = 0; i < oldLayerCount; i++)
		{
			oldLayerBounds[i] = canvas.layers.get(i).getBounds();
			oldLayerPixelSizes[i] = canvas.layers.get(i).pixelSize;
		}
		oldSelectedBounds = canvas.selection.getSelectedBounds();
		if(oldSelectedBounds != null)
		{
			// One byte per selected pixel, so a 40x30 selection takes 1200 bytes.
			selectionData = ByteBuffer.allocateDirect(oldSelectedBounds.width * oldSelectedBounds.height);
			canvas.selection.getPixels(oldSelectedBounds, selectionData);
			validateSelectionTex();
		}
		oldSelectionBounds = canvas.selection.getBounds();
	}
	
	protected void readRow(InflaterInputStream in, File sourceFile, byte[] row, String item, int y, int height) throws IOException
	{
		// A single read on an InflaterInputStream may return fewer bytes than asked, so it loops
		// until the row is full; -1 before that raises EOFException naming the item, row and byte
		// offset.
		for(int r = 0; r < row.length;)
		{
			int count = in.read(row, r, row.length - r);
			if(count == -1)
			{
				throw new EOFException("Unexpected end of file \"" + sourceFile + "\" at " + item + ", row " + y + "/" + height + ", byte " + r + "/" + row.length);
			}
			r += count;
		}
	}
	
	/**
	 * Get the vector indicating the center around which the image should be transformed.
	 * @return The old center.
	 */
	protected Vec2D getOldCenter()
	{
		// For a selection at (10,20) sized 40x30 this gives (30,35); otherwise it is half the
		// canvas width and height, ignoring the canvas origin.
		if(getTarget() == MultiLayerEdit.Target.ACTIVE_LAYER && oldSelectedBounds != null)
		{
			return new Vec2D(oldSelectedBounds.getCenterX(), oldSelectedBounds.getCenterY());
		}
		else
		{
			return new Vec2D(oldCanvasBounds.getWidth() / 2.0, oldCanvasBounds.getHeight() / 2.0);
		}
	}
	
	@Override
	public void undo() throws CannotUndoException
	{
		// The floating layer sits at the active index, so disposing it and decrementing the index
		// makes the base layer active again.
		if(floated)
		{
			canvas.getActiveLayer().dispose();
			canvas.settings.activeLayer--;
			floatedModified = false;
			floated = false;
		}
		if(oldLayerTex == null)
		{
			try
			{
				// The file must be complete before reading; a failed write surfaces as
				// CannotUndoException with the writer's cause.
				workspace.waitFor(write);
			}
			catch(InterruptedException e)
			{
				Rethrow.rethrow(e);
			}
			catch(ExecutionException err)
			{
				throw new CannotUndoException(err.getCause());
			}
			var sourceFile = getSourceFile();
			try(var in = new InflaterInputStream(new FileInputStream(sourceFile)))
			{
				// The read order mirrors flush: selection rows first, then each layer flagged in
				// writeLayer in ascending index.
				if(oldSelectedBounds != null)
				{
					selectionTex = canvas.selection.createTexture(oldSelectedBounds.width, oldSelectedBounds.height);
					bindDisposal(selectionTex);
					var row = new byte[oldSelectedBounds.width];
					for(int y = 0; y < oldSelectedBounds.height; y++)
					{
						readRow(in, sourceFile, row, "selection", y, oldSelectedBounds.height);
						selectionTex.setImage(0, new TexOffset(0, y), new TexSize(oldSelectedBounds.width), canvas.selection.format, canvas.selection.type, ByteBuffer.wrap(row), false);
					}
				}
				oldLayerTex = new Tex[oldLayerCount];
				for(int i = 0; i < oldLayerCount; i++)
				{
					if(writeLayer[i])
					{
						var l = canvas.layers.get(i);
						var bounds = oldLayerBounds[i];
						oldLayerTex[i] = l.createTexture(bounds.width, bounds.height);
						bindDisposal(oldLayerTex[i]);
						var row = new byte[bounds.width * oldLayerPixelSizes[i]];
						for(int y = 0; y < bounds.height; y++)
						{
							readRow(in, sourceFile, row, "layer " + i, y, bounds.height);
							oldLayerTex[i].setImage(0, new TexOffset(0, y), new TexSize(bounds.width), l.format, l.type, ByteBuffer.wrap(row), false);
						}
					}
				}
			}
			catch(IOException err)
			{
				throw new CannotUndoException(err);
			}
		}
		canvas.setFloatOffset(oldFloatOffset);
		// The selection is resized to its old size before the saved mask is drawn back at its old
		// bounds.
		canvas.selection.resize(oldSelectionBounds.width, oldSelectionBounds.height, null);
		if(oldSelectedBounds != null)
		{
			assert selectionTex != null;
			canvas.selection.draw(tf -> restoreFunc(tf, oldSelectedBounds, selectionTex), null);
		}
		selectionModified = false;
		for(int i = 0; i < oldLayerCount; i++)
		{
			// Only layers swapped in the last pass are redrawn; untouched layers still hold their
			// original pixels.
			if(appliedTo[i])
			{
				assert oldLayerTex[i] != null;
				Rectangle bounds = oldLayerBounds[i];
				var l = canvas.layers.get(i);
				l.resize(bounds.width, bounds.height, null);
				int index = i;
				l.draw(tf -> restoreFunc(tf, bounds, oldLayerTex[index]), null);
			}
			oldLayerModified[i] = false;
		}
		canvas.setSize(oldCanvasBounds.width, oldCanvasBounds.height);
		assert canvas.integrity();
	}
	@Override
	public void redo()
	{
		// After undo the canvas selection holds the old mask again, so copying it rebuilds
		// selectionTex if flush released it; a fresh oldLayerTex array makes prepareLayer swap
		// every layer again.
		validateSelectionTex();
		if(oldLayerTex == null)
		{
			oldLayerTex = new Tex[oldLayerCount];
		}
		commit();
	}

	/// Ensure that the temporary selection texture is set.
	protected void validateSelectionTex()
	{
		if(oldSelectedBounds != null && selectionTex == null)
		{
			selectionTex = canvas.selection.copyTexture(oldSelectedBounds);
			bindDisposal(selectionTex);
		}
	}
	/// Restore the selection.
	protected void restoreSelection()
	{
		assert selectionTex != null;
		canvas.selection.resize(oldSelectionBounds.width, oldSelectionBounds.height, null);
		canvas.selection.draw(tf -> restoreFunc(tf, oldSelectedBounds, selectionTex), null);
		selectionModified = false;
	}
	
	/**
	 * Prepare resources to commit the transform.
	 */
	protected void prepareCommit()
	{
		Arrays.fill(appliedTo, false);
		// Floating needs the active-layer target, a selection, and no floating selection at
		// construction; an existing float is reused on later passes.
		if(getTarget() == MultiLayerEdit.Target.ACTIVE_LAYER && oldSelectedBounds != null && oldFloatOffset == null)
		{
			if(!floated) // Create a new floating selection layer, or reuse the existing one.
			{
				// Swapping the active layer keeps its original pixels in oldLayerTex, which both
				// draws below read: the base layer through the Rev mask shader, the new layer
				// through the plain mask over the selected rectangle only.
				prepareLayer(canvas.getActiveLayerIndex(), oldCanvasBounds.width, oldCanvasBounds.height);
				Layer baseLayer = canvas.getActiveLayer();
				Tex baseTex = oldLayerTex[canvas.getActiveLayerIndex()];
				baseLayer.draw(tf ->
				{
					var shader = workspace.shaders.get("transform2DTex2D.vert:tex2DAlphaMaskRev.frag");
					var vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, oldCanvasBounds, new Point(), baseTex.size, oldSelectedBounds.getLocation(), selectionTex.size);
					vao.render(shader, tf, ShaderSampler.COLOR.binding(baseTex), ShaderSampler.ALPHA.binding(selectionTex));
					vao.dispose();
				}, null);
				oldLayerModified[canvas.getActiveLayerIndex()] = false;
				canvas.setFloatOffset(oldSelectedBounds.getLocation());
				// The new layer is inserted above the base and becomes active; from here oldIndex
				// shifts every index at or above it down by one.
				canvas.settings.activeLayer++;
				Layer floatingLayer = new Layer(canvas, canvas.settings.activeLayer, "FLOATING", oldSelectedBounds.width, oldSelectedBounds.height);
				floatingLayer.settings.set(baseLayer.settings, false);
				floatingLayer.draw(tf ->
				{
					var shader = workspace.shaders.get("transform2DTex2D.vert:tex2DAlphaMask.frag");
					var vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, oldSelectedBounds, new Point(), baseTex.size, oldSelectedBounds.getLocation(), selectionTex.size);
					vao.render(shader, tf, ShaderSampler.COLOR.binding(baseTex), ShaderSampler.ALPHA.binding(selectionTex));
					vao.dispose();
				}, null);
				floatedModified = false;
				// The selection shrinks to the selected rectangle so it matches the floating
				// layer's size.
				canvas.selection.resize(oldSelectedBounds.width, oldSelectedBounds.height, null);
				selectionModified = true;
				floated = true;
			}
			
		}
		else
		{
			// Leaving the floating mode drops the floating layer and its texture, returns to the
			// base layer and restores the selection size; the base is flagged modified because it
			// still holds the cut-out result.
			if(floated)
			{
				if(floatedTex != null)
				{
					floatedTex.dispose();
					floatedTex = null;
				}
				canvas.getActiveLayer().dispose();
				floatedModified = false;
				canvas.setFloatOffset(null);
				canvas.settings.activeLayer--;
				oldLayerModified[canvas.getActiveLayerIndex()] = true;
				canvas.selection.resize(oldSelectionBounds.width, oldSelectionBounds.height, null);
				selectionModified = true;
				floated = false;
			}
		}
	}
	
	@Override
	public void flush(UndoDirection cause)
	{
		// The file is written only once; later flushes just release GPU resources.
		if(write == null)
		{
			// The local copy goes to the task and the field is cleared, so the edit itself no
			// longer holds the buffer.
			var selectionData = this.selectionData;
			this.selectionData = null;
			// A copy of appliedTo, so later prepareCommit passes cannot change which layers the
			// running task writes.
			writeLayer = new boolean[oldLayerCount];
			for(int i = 0; i < oldLayerCount; i++)
			{
				writeLayer[i] = appliedTo[i];
			}
			// Not running on OpenGL thread.
			var sourceFile = getSourceFile();
			write = workspace.executor.submit(() ->
			{
				// Deflate level 3; the Deflater is ended in the finally block to free its native
				// memory.
				var deflater = new Deflater(3);
				try(var os = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater))
				{ 
					if(oldSelectedBounds != null)
					{
						var row = new byte[oldSelectedBounds.width];
						for(int y = 0; y < oldSelectedBounds.height; y++)
						{
							// Checking the interrupt flag lets cancel(true) from the dispose task
							// stop the write between rows; the exception is swallowed below,
							// leaving the file incomplete.
							if(Thread.interrupted())
							{
								throw new InterruptedException();
							}
							selectionData.get(row);
							os.write(row);
						}
					}
					for(int li = 0; li < oldLayerCount; li++)
					{
						try
						{
							if(writeLayer[li])
							{
								var bounds = oldLayerBounds[li];
								var row = new byte[bounds.width * oldLayerPixelSizes[li]];
								// Blocks until the layer's pixels have been downloaded, then
								// streams them row by row in the same layout undo reads.
								var data = downloads[li].get(workspace);
								for(int y = 0; y < bounds.height; y++)
								{
									if(Thread.interrupted())
									{
										throw new InterruptedException();
									}
									data.get(row);
									os.write(row);
								}
							}
						}
						finally
						{
							int layerIndex = li;
							// Each download is disposed on the GL thread as soon as its layer is
							// written, even if writing failed.
							workspace.invoke(false, () ->
							{
								if(downloads[layerIndex] != null)
								{
									downloads[layerIndex].dispose();
								}
							});
						}
					}
				}
				catch(InterruptedException e) {}
				finally
				{
					deflater.end();
					// Disposes any downloads left when the loop stopped early.
					workspace.invoke(false, () ->
					{
						for(int i = 0; i < oldLayerCount; i++)
						{
							if(downloads[i] != null)
							{
								downloads[i].dispose();
							}
						}
					});
				}
				return null;
			});
			// When the edit is disposed the write is cancelled and the file deleted.
			addDisposeTask(() ->
			{
				write.cancel(true);
				sourceFile.delete();
			});
		}
		if(selectionTex != null)
		{
			selectionTex.dispose();
			selectionTex = null;
		}
		if(oldLayerTex != null)
		{
			for(int i = 0; i < downloads.length; i++)
			{
				if(oldLayerTex[i] != null)
				{
					// A texture still owned by its Download is not disposed here; the Download's
					// own dispose task handles it.
					if(downloads[i] == null || downloads[i].tex != oldLayerTex[i])
					{
						oldLayerTex[i].dispose();
					}
				}
			}
			oldLayerTex = null;
		}
		if(floatedTex != null)
		{
			floatedTex.dispose();
			floatedTex = null;
		}
	}
	
	
	protected boolean appliesTo(int i)
	{
		return getTarget().appliesTo(canvas, i);
	}
	/**
	 * Get the index valid in the oldLayer* arrays from the index in the canvas.
	 * @param currentIndex The layer index in the canvas.
	 * @return The index in the oldLayer* arrays.
	 */
	protected int oldIndex(int currentIndex)
	{
		// Example: with the floating layer active at index 3, canvas indices 3, 4 and 5 map to 2,
		// 3 and 4, so the floating layer maps to its base layer 2.
		if(floated && currentIndex >= canvas.getActiveLayerIndex())
		{
			return currentIndex - 1;
		}
		return currentIndex;
	}
	protected Rectangle getBaseBounds(int currentIndex)
	{
		// The floating layer is not in the snapshot arrays, so its bounds, texture and modified
		// flag come from the floating fields.
		if(floated && currentIndex == canvas.getActiveLayerIndex())
		{
			return oldSelectedBounds;
		}
		else
		{
			return oldLayerBounds[oldIndex(currentIndex)];
		}
	}
	protected Tex getBaseTex(int currentIndex)
	{
		if(floated && currentIndex == canvas.getActiveLayerIndex())
		{
			return floatedTex; // Could be null!
		}
		else
		{
			return oldLayerTex[oldIndex(currentIndex)];
		}
	}
	protected boolean isModified(int currentIndex)
	{
		if(floated && currentIndex == canvas.getActiveLayerIndex())
		{
			return floatedModified;
		}
		else
		{
			return oldLayerModified[oldIndex(currentIndex)];
		}
	}
	protected void setModified(int currentIndex, boolean modified)
	{
		if(floated && currentIndex == canvas.getActiveLayerIndex())
		{
			floatedModified = modified;
		}
		else
		{
			oldLayerModified[oldIndex(currentIndex)] = modified;
		}
	}
	/**
	 * Ensure that the layer is ready to be drawn on.
	 * This means that the old texture has been both replaced and scheduled for a download.
	 * The texture is not returned, but this can be obtained by calling getBaseTex(currentIndex).
	 * This will also set the applied state and the modified state.
	 * @param currentIndex The layer index in the canvas.
	 * @param newWidth The new layer width.
	 * @param newHeight The new layer height.
	 */
	protected void prepareLayer(int currentIndex, int newWidth, int newHeight)
	{
		var layer = canvas.layers.get(currentIndex);
		var oldIndex = oldIndex(currentIndex);
		
		// On the first call for a layer in a pass, the layer gets a fresh texture of the new size
		// and its old texture is kept as the base.
		if(getBaseTex(currentIndex) == null) // Create a new copy-texture.
		{
			var bounds = layer.getBounds();
			var layerTex = layer.resizeSwap(newWidth, newHeight);
			bindDisposal(layerTex);
			
			if(floated && currentIndex == canvas.getActiveLayerIndex())
			{
				floatedTex = layerTex;
			}
			else
			{
				oldLayerTex[oldIndex] = layerTex;
				// Downloads are only scheduled before the first flush, since flush snapshots which
				// layers go into the file.
				if(write == null)
				{
					assert downloads[oldIndex] == null;
					downloads[oldIndex] = new Download(gl, bounds.getLocation(), layerTex, bounds, canvas.fbo);
					bindDisposal(downloads[oldIndex]);
					// When the download is disposed, it frees the texture it holds unless that is
					// still the swapped texture, then clears its slot.
					downloads[oldIndex].addDisposeTask(() ->
					{
						if(layerTex == null || downloads[oldIndex].tex != layerTex) // If it's not used by Download, dispose it.
						{
							assert downloads != null;
							assert downloads[oldIndex] != null;
							assert downloads[oldIndex].tex != null;
							downloads[oldIndex].tex.dispose();
						}
						downloads[oldIndex] = null;
					});
				}
			}
		}
		else
		{
			// Later calls reuse the already swapped layer, clearing it at the same size or
			// resizing it otherwise.
			if(layer.getWidth() == newWidth && layer.getHeight() == newHeight)
			{
				layer.clear(null);
			}
			else
			{
				layer.resize(newWidth, newHeight, null);
			}
		}
		if(floated && currentIndex == canvas.getActiveLayerIndex())
		{
			floatedModified = true;
		}
		else
		{
			oldLayerModified[oldIndex] = true;
		}
		// For the floating layer this marks its base layer's old index.
		appliedTo[oldIndex] = true;
	}
	protected void restoreFunc(Transform2D tf, Rectangle originalBounds, Tex tex)
	{
		var shader = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
		// Draws the whole texture, coordinates 0 to 1, over the original rectangle.
		var vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, originalBounds, 0.0f, 0.0f, 1.0f, 1.0f);
		vao.render(shader, tf, ShaderSampler.COLOR.binding(tex));
		vao.dispose();
	}
	
	protected abstract void setTarget(MultiLayerEdit.Target target);
	protected abstract MultiLayerEdit.Target getTarget();
	protected Point getBaseFloatOffset()
	{
		// While floating, the offset is the selected rectangle's corner; getLocation returns a
		// copy, so callers cannot change the stored points.
		if(floated)
		{
			return oldSelectedBounds.getLocation();
		}
		if(oldFloatOffset == null)
		{
			return null;
		}
		return oldFloatOffset.getLocation();
	}
	
	/**
	 * Create a grid with a "Apply To" text and 3 selection buttons.
	 * @param gui The GUI to create the grid for.
	 * @return The grid.
	 */
	protected HSizedGrid createApplyToGrid(BastardGUI gui)
	{
		var root = gui.root;
		// Two columns by three rows: the label spans all rows in column 0, and column 1 takes the
		// extra width.
		var grid = new HSizedGrid(root, 2, 3);
		grid.ySpacing = 0;
		grid.setInsets(0);
		grid.insets.top = 8;
		grid.xWeights[1] = 1;
		grid.add(new HText(root, "Apply to"), 0, 0, 1, 3);
		grid.add(new HToggleButton(root, MultiLayerEdit.Target.ALL_LAYERS.friendlyName)
		{
			{
				prototypeIconR = skin().icon("checked");
			}
			@Override
			public boolean setChecked(boolean checked)
			{
				TransformEditBase.this.setTarget(MultiLayerEdit.Target.ALL_LAYERS);
				TransformEditBase.this.settingsChanged();
				return true;
			}
			@Override
			public boolean isChecked()
			{
				if(TransformEditBase.this.getTarget() == MultiLayerEdit.Target.ALL_LAYERS)
				{
					return true;
				}
				return false;
			}
			@Override
			public HIcon getIconR()
			{
				return skin().icon(isChecked() ? "globalOn" : "globalOff");
			}
		}, 1, 0);
		grid.add(new HToggleButton(root, MultiLayerEdit.Target.VISIBLE_LAYERS.friendlyName)
		{
			{
				prototypeIconR = skin().icon("checked");
			}
			@Override
			public boolean setChecked(boolean checked)
			{
				TransformEditBase.this.setTarget(MultiLayerEdit.Target.VISIBLE_LAYERS);
				TransformEditBase.this.settingsChanged();
				return true;
			}
			@Override
			public boolean isChecked()
			{
				if(TransformEditBase.this.getTarget() == MultiLayerEdit.Target.VISIBLE_LAYERS)
				{
					return true;
				}
				return false;
			}
			@Override
			public HIcon getIconR()
			{
				return skin().icon(isChecked() ? "visibleOn" : "visibleOff");
			}
		}, 1, 1);
		grid.add(new HToggleButton(root, MultiLayerEdit.Target.ACTIVE_LAYER.friendlyName)
		{
			{
				prototypeIconR = skin().icon("checked");
			}
			@Override
			public boolean setChecked(boolean checked)
			{
				TransformEditBase.this.setTarget(MultiLayerEdit.Target.ACTIVE_LAYER);
				TransformEditBase.this.settingsChanged();
				return true;
			}
			@Override
			public boolean isChecked()
			{
				if(TransformEditBase.this.getTarget() == MultiLayerEdit.Target.ACTIVE_LAYER)
				{
					return true;
				}
				return false;
			}
			@Override
			public HIcon getIconR()
			{
				return skin().icon(isChecked() ? "layerOn" : "layerOff");
			}
		}, 1, 2);
		return grid;
	}
}
