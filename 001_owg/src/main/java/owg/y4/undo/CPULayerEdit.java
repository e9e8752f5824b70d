/*
 * Undo edit that holds the pixels of the canvas's active layer inside dataBounds. The pixels are
 * captured lazily by validateLayerData. On the first forward flush, the rows inside the edit
 * rectangle are compressed into the edit's source file on the workspace executor, the bounds
 * shrink to that rectangle and the buffer is dropped. validateUndo waits for that write and
 * inflates the file back into layerData before restore copies it onto the layer.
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

import owg.util.concurrent.CompletedFuture;
import owg.util.rethrow.Rethrow;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;

public abstract class CPULayerEdit extends RasterEdit{
	protected Rectangle dataBounds;
	protected ByteBuffer layerData;
	protected ByteBuffer selectionData;
	protected int layerPixelSize;
	
	protected Future<Void> write = null;
	
	public CPULayerEdit(Canvas canvas){
		super(canvas);
	}
	
	public Layer getLayer(){
		return canvas.getActiveLayer();
	}
	
	protected void validateLayerData(){
		if (layerData == null){
			Layer layer = getLayer();
			// Sized for the whole bounds, e.g. 10x4 pixels at 4 bytes each take 160 bytes; the
			// pixel size is also kept for the background writer's row lengths.
			layerData = ByteBuffer.allocate(dataBounds.width*dataBounds.height*layer.pixelSize);
			layerPixelSize = layer.pixelSize;
			
			layer.getPixels(dataBounds, layerData);
			
			// restore passes this buffer straight to setPixels, so it must come back rewound and
			// with its full limit.
			assert layerData.position() == 0;
			assert layerData.limit() == layerData.capacity();
		}
	}
	
	@Override
	protected void restore(){
		Layer layer = getLayer();
		assert layerData.position() == 0;
		int size = dataBounds.width*dataBounds.height*layer.pixelSize;
		assert layerData.capacity() >= size : layerData.capacity()+"/"+size;
		assert layerData.limit() >= size : layerData.limit()+"/"+size;
		
		layer.setPixels(dataBounds, layerData);
	}
	
	@Override
	protected void validateUndo() throws CannotUndoException{		
		validateSelectionData();
		
		if (layerData == null){
			// The file is complete only once the background write ends; a failed write becomes a
			// CannotUndoException carrying its cause, and an interrupt is rethrown.
			try{write.get();}
			catch(InterruptedException ex){Rethrow.rethrow(ex);}
			catch(ExecutionException ex){throw new CannotUndoException(ex.getCause());}
			
			try(InflaterInputStream in = new InflaterInputStream(new FileInputStream(getSourceFile()))){
				byte[] rData = new byte[dataBounds.width*dataBounds.height*getLayer().pixelSize];
				// read may return fewer bytes than asked, so this loops until the array is full;
				// an early end of stream becomes an EOFException, reported below as
				// CannotUndoException.
				for (int r, total = 0; total < rData.length; total += r){
					r = in.read(rData, total, rData.length-total);
					if (r == -1) throw new EOFException("Unexpected end of file at " + total + "/" + rData.length);
				}
				
				layerData = ByteBuffer.wrap(rData);
				layerData.limit(rData.length);
			}catch(IOException ex){
				throw new CannotUndoException(ex);
			}
		}
	}
	
	protected void validateSelectionData(){
		if (selectionData == null && !canvas.selection.isEmpty()){
			selectionData = ByteBuffer.allocate(dataBounds.width*dataBounds.height);
			canvas.selection.getPixels(dataBounds, selectionData);
		}
	}
	
	@Override
	protected void clipRect(Rectangle rect){
		Rectangle.intersect(dataBounds, rect, rect);
	}
	
	@Override
	public void flush(UndoDirection cause){
		validateEditRect();
		
		selectionData = null;
		
		// Only the first forward flush writes; later flushes and other directions just trim the
		// bounds and drop the buffer.
		if (write == null && cause == UndoDirection.FORWARD){
			if (editRect.isEmpty()){
				write = new CompletedFuture<>(null);
			}else{
				File sourceFile = getSourceFile();
				// The buffer and a copy of the bounds are captured because both fields are reset
				// at the end of this method, possibly before the task runs.
				ByteBuffer wData = layerData;
				Rectangle srcBounds = new Rectangle(dataBounds);
				// Compress the edited rows to disk in the background
				write = workspace.executor.submit(()->{
					Deflater deflater = new Deflater(3);
					try(DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater)){
						byte[] row = new byte[editRect.width*layerPixelSize];
						int sx = editRect.x-srcBounds.x;
						int sy = editRect.y-srcBounds.y;
						for(int dy=0;dy<editRect.height;dy++){
							// cancel(true) from the dispose task interrupts the write, which then
							// ends early without an error.
							if (Thread.interrupted()) throw new InterruptedException();
							// Row start in the full buffer, e.g. bounds 100 wide at the origin,
							// edit rectangle at (10,5) and 4-byte pixels give (5*100+10)*4 = 2040,
							// with 80 bytes per row for a 20-wide rectangle.
							wData.position((sy*srcBounds.width+sx)*layerPixelSize);
							wData.get(row);
							out.write(row);
							sy++;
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
			}
		}
		// From here the edit covers only the edit rectangle, which is the region the file holds.
		dataBounds.setBounds(editRect);
		layerData = null;
	}
}
