/*
 * Undo edit spanning every layer of the canvas. The constructor snapshots each layer's full
 * pixels, plus the selection pixels under selectedBounds when they are set. apply runs the
 * subclass's per-layer apply on the targeted layers and marks them. The first flush compresses
 * each applied layer's kept region into the source file on the workspace executor and narrows
 * dataBounds to those regions, and every flush drops the pixel arrays. validateUndo rebuilds them
 * from the file, validateRedo from the current layers, and restore writes back only the marked
 * layers.
 */
package owg.y4.undo;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.util.rethrow.Rethrow;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;

public abstract class CPUMultiLayerEdit extends MultiLayerEditImpl{
	protected Rectangle[] dataBounds;
	protected byte[][] data;
	protected final boolean[] modified;
	protected final boolean[] appliedTo;
	protected int[] layerPixelSizes;
	protected Rectangle[] layerBounds;
	protected byte[] selectionData;
	
	protected Future<Void> write = null;
	
	public CPUMultiLayerEdit(Canvas canvas){
		super(canvas);
		
		modified = new boolean[layerCount];
		appliedTo = new boolean[layerCount];
		dataBounds = new Rectangle[layerCount];
		layerBounds = new Rectangle[layerCount];
		layerPixelSizes = new int[layerCount];
		data = new byte[layerCount][];
		for(int i=0;i<layerCount;i++){
			Layer layer = canvas.layers.get(i);
			layerBounds[i] = layer.getBounds();
			layerPixelSizes[i] = layer.pixelSize;
			dataBounds[i] = layer.getBounds();
			data[i] = new byte[dataBounds[i].width*dataBounds[i].height*layer.pixelSize];
			// The array is sized for the layer's whole bounds, the same bounds later used to find
			// row offsets in the background write.
			layer.getPixels(null, ByteBuffer.wrap(data[i]));
		}
		
		validateSelectionData();
	}
	
	/**
	 * This is called from this class's constructor, so an override runs before the subclass's own
	 * fields are set.
	 */
	protected boolean useSelectionData(){
		return true;
	}
	
	protected void validateSelectionData(){
		if (selectionData == null && useSelectionData() && selectedBounds != null){
			selectionData = new byte[selectedBounds.width*selectedBounds.height];
			canvas.selection.getPixels(selectedBounds, ByteBuffer.wrap(selectionData));
		}
	}
	
	@Override
	protected void validateUndo() throws CannotUndoException{
		validateSelectionData();
		
		if (data == null){
			try{write.get();}
			catch(InterruptedException ex){Rethrow.rethrow(ex);}
			catch(ExecutionException err){throw new CannotUndoException(err.getCause());}
			
			File sourceFile = getSourceFile();
			try(InflaterInputStream in = new InflaterInputStream(new FileInputStream(sourceFile))){
				data = new byte[layerCount][];
				for(int i=0;i<layerCount;i++){
					// Layers without stored bounds were never written, so they are skipped and
					// their entry stays null; reading goes in the same ascending layer order as
					// the write.
					if (dataBounds[i] != null){
						Layer layer = canvas.layers.get(i);
						byte[] rData = new byte[dataBounds[i].width*dataBounds[i].height*layer.pixelSize];
						data[i] = rData;
						
						for (int r, total = 0; total < rData.length; total += r){
							r = in.read(rData, total, rData.length-total);
							if (r == -1) throw new EOFException("Unexpected end of file \"" + sourceFile + "\" at layer " + i + ", byte " + total + "/" + rData.length);
						}
					}
				}
			}catch(IOException err){
				throw new CannotUndoException(err);
			}
		}
	}
	
	@Override
	protected void restore(){
		for(int i=0;i<layerCount;i++){
			// Clearing the flag turns a repeated restore into a no-op until apply marks the layer
			// again.
			if (modified[i]){
				restore(i);
				modified[i] = false;
			}
		}
	}
	
	protected void restore(int layerIndex){
		canvas.layers.get(layerIndex).setPixels(dataBounds[layerIndex], ByteBuffer.wrap(data[layerIndex]));
	}
	
	@Override
	protected void validateRedo(){
		validateSelectionData();
		
		// After a flush the arrays are gone, so redo first recaptures the current pixels of the
		// stored regions for the next undo.
		if (data == null){
			data = new byte[layerCount][];
			for(int i=0;i<layerCount;i++){
				if (dataBounds[i] != null){
					Layer layer = canvas.layers.get(i);
					data[i] = new byte[dataBounds[i].width*dataBounds[i].height*layer.pixelSize];
					layer.getPixels(dataBounds[i], ByteBuffer.wrap(data[i]));
				}
			}
		}
	}
	
	@Override
	protected void apply(){
		for(int i=0;i<layerCount;i++){
			// The target is asked again on every apply, so the set of affected layers can differ
			// between runs.
			appliedTo[i] = getSettings().getTarget().appliesTo(canvas,i);
			if (appliedTo[i]){
				apply(i);
				modified[i] = true;
			}
		}
	}
	
	protected abstract void apply(int layerIndex);
	
	@Override
	public void flush(UndoDirection cause){
		selectionData = null;
		
		// Only the first flush writes; later ones just drop the arrays.
		if (write == null){
			Rectangle[] oldDataBounds = dataBounds.clone();
			Rectangle[] newDataBounds = new Rectangle[layerCount];
			byte[][] wData = data;
			
			for(int i=0;i<layerCount;i++){
				if (appliedTo[i]){
					// Starts from the layer bounds taken at construction, the same region the
					// snapshot covers.
					newDataBounds[i] = new Rectangle(layerBounds[i]);
					if (getSettings().getSelectionMasking() && selectedBounds != null){
						// Masking cuts the stored region to the selection. With no overlap the
						// region is made empty, so no rows are written for that layer.
						Rectangle.intersect(selectedBounds, newDataBounds[i], newDataBounds[i]);
						if (newDataBounds[i].isEmpty())
							newDataBounds[i].setSize(0, 0);
					}
				}
			}
			File sourceFile = getSourceFile();
			// Compress the affected regions of each layer to disk in the background
			write = workspace.executor.submit(()->{
				Deflater deflater = new Deflater(3);
				try(DeflaterOutputStream os = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater)){
					for(int layerIndex=0;layerIndex<layerCount;layerIndex++){
						Rectangle dstBounds = newDataBounds[layerIndex];
						if (dstBounds != null){
							Rectangle srcBounds = oldDataBounds[layerIndex];
							
							int sx = dstBounds.x-srcBounds.x;
							int sy = dstBounds.y-srcBounds.y;
							for(int dy=0;dy<dstBounds.height;dy++){
								// An interrupt from cancel(true) in the dispose task stops the
								// write quietly.
								if (Thread.interrupted()) throw new InterruptedException();
								// Offset into the full-layer snapshot, e.g. a layer 100 wide at
								// the origin, a region at (10,5) and 4-byte pixels give
								// (5*100+10)*4 = 2040, and a 20-wide region writes 80 bytes per
								// row.
								int off = (sy*srcBounds.width + sx)*layerPixelSizes[layerIndex];
								int count = dstBounds.width * layerPixelSizes[layerIndex];
								os.write(wData[layerIndex],off,count);
								sy++;
							}
						}
					}
				}catch(InterruptedException ex){
				}finally{
					// Closing the stream does not end a Deflater that was passed in, so it is
					// ended here.
					deflater.end();
				}
				return null;
			});
			addDisposeTask(()->{write.cancel(true); sourceFile.delete();});
			// The field is replaced at once; the task keeps the cloned old bounds and its own
			// reference to the snapshot arrays.
			dataBounds = newDataBounds;
		}
		
		// Dropped on every flush; validateUndo and validateRedo rebuild the arrays when they find
		// them null.
		data = null;
	}
}
