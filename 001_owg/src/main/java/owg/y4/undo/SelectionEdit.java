/*
 * Saves and restores selection pixels around an edit. At construction the pixels inside the
 * selected bounds are copied into a direct buffer of one byte per pixel. The first flush narrows
 * the saved region to its overlap with the edit rectangle, writes those rows compressed to the
 * source file on the workspace executor, and then drops the buffer. Undo waits for that write,
 * reads the file back, restores the pixels and then restores the selected bounds. Redo reads fresh
 * data from the selection again.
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
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Selection;

public abstract class SelectionEdit extends RasterEdit
{
	protected final Rectangle selectedBounds;
	protected Rectangle selectionDataBounds;
	protected ByteBuffer selectionData;

	/**
	 * The future stays null until the first flush, and after that holds either the pending write
	 * or an already completed one.
	 */
	protected Future<Void> write = null;
	
	public SelectionEdit(Canvas canvas)
	{
		super(canvas);
		this.selectedBounds = getLayer().getSelectedBounds();
		this.selectionDataBounds = selectedBounds;
		fetchSelectionData();
	}
	
	protected void fetchSelectionData()
	{
		if(selectionDataBounds != null && selectionData == null)
		{
			Selection layer = getLayer();
			// The buffer takes width*height bytes, one per pixel; bounds of 10x4 need 40 bytes.
			selectionData = ByteBuffer.allocateDirect(selectionDataBounds.width*selectionDataBounds.height);
			try
			{
				layer.getPixels(selectionDataBounds, selectionData);
			}
			catch(IllegalArgumentException err)
			{
				// The bounds are logged against the layer's bounds before the exception is
				// rethrown.
				System.err.println("Corrupted selection bounds at "+this+": "+selectionDataBounds+" > "+layer.getBounds());
				throw err;
			}
			assert selectionData.position() == 0;
		}
	}
	
	public Selection getLayer()
	{
		return canvas.selection;
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		getLayer().validatePixels();
	}

	@Override
	protected void validateRedo()
	{
		fetchSelectionData();
	}
	
	@Override
	protected void validateUndo()
			throws CannotUndoException
	{
		// Data is reloaded only when a flush has discarded the buffer and there is a saved region
		// to read.
		if(selectionData == null && selectionDataBounds != null)
		{
			try
			{
				write.get();//wait for previous save to finish
			}
			catch(InterruptedException err)
			{
				throw new RuntimeException(err);
			}
			catch(ExecutionException err)
			{
				throw new CannotUndoException(err);
			}
			
			File file = getSourceFile();
			
			selectionData = ByteBuffer.allocateDirect(selectionDataBounds.width*selectionDataBounds.height);
			
			try(InflaterInputStream in=new InflaterInputStream(new FileInputStream(file)))
			{
				// The file is read in chunks of at most one row, capped at the space left in the
				// buffer. A 10-pixel-wide region of 40 bytes takes at least four reads, and short
				// reads simply loop again.
				byte[] buf=new byte[selectionDataBounds.width];
				while(selectionData.hasRemaining())
				{
					int count=in.read(buf,0,Math.min(selectionData.remaining(),buf.length));
					if(count==-1)
					{
						// A file that ends early raises EOFException, which is rethrown as
						// CannotUndoException.
						throw new EOFException("Unexpected end of stream \""+file+"\" at byte "+selectionData.position()+"/"+selectionData.capacity());
					}
					selectionData.put(buf,0,count);
				}
			}
			catch (IOException e)
			{
				throw new CannotUndoException(e);
			}
			
			// flip sets the position back to 0 and the limit to the bytes read, ready for
			// setPixels in restore.
			selectionData.flip();
			assert selectionData.position() == 0;
		}
	}
	
	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		// The pixels are restored first, and then the selected bounds captured at construction.
		canvas.selection.setSelectedBounds(selectedBounds);
	}
	
	@Override
	protected void restore()
	{
		// The whole edit rectangle is cleared and then only the saved region is repainted, so any
		// part outside it stays cleared.
		canvas.selection.clear(editRect);
		if(selectionDataBounds != null)
		{
			canvas.selection.setPixels(selectionDataBounds, selectionData);
		}
	}

	@Override
	public void flush(UndoDirection cause)
	{
		super.flush(cause);
		
		// Only the first flush schedules a write; later flushes only release the buffer.
		if(write == null)
		{
			if(selectedBounds != null)
			{
				assert selectionData != null;
				// For selected bounds (0,0,100,100) and an edit rectangle (50,50,100,100), the
				// saved region becomes (50,50,50,50). An empty overlap becomes null, so nothing is
				// written.
				selectionDataBounds = editRect.intersection(selectedBounds);
				if(selectionDataBounds.isEmpty())
					selectionDataBounds = null;
			}
			
			if(selectionDataBounds==null)
			{
				write = new CompletedFuture<>(null);
			}
			else
			{
				final File sourceFile = getSourceFile();		
				// The values are copied into locals because the lambda runs later, after
				// selectionData has been set to null below.
				final ByteBuffer srcData = selectionData;
				final Rectangle srcBounds = selectedBounds;
				final Rectangle dstBounds = selectionDataBounds;
				assert srcBounds.contains(dstBounds) : selectionDataBounds+" out of bounds: "+selectedBounds;

				write = workspace.executor.submit(()->{
					final Deflater deflater = new Deflater(3);
					try(DeflaterOutputStream out=new DeflaterOutputStream(new FileOutputStream(sourceFile),deflater))
					{
						byte[] line = new byte[dstBounds.width];
						// The buffer is still laid out by the selected bounds, so the offsets
						// index into it. In the example sx and sy are both 50, so the first row
						// starts at 50*100+50 = 5050.
						int sx = dstBounds.x - srcBounds.x;
						int sy = dstBounds.y - srcBounds.y;
	
						for(int dy = 0; dy < dstBounds.height; dy++)
						{
							// An interrupt, such as the cancel(true) in the dispose task, ends the
							// row loop; the catch below then returns normally.
							if(Thread.interrupted())
								throw new InterruptedException();
							srcData.position(sy*srcBounds.width + sx);
							assert srcData.remaining() >= line.length : "Misalignment: src="+srcBounds+", dst="+dstBounds+", pos="+srcData.position()+", cap="+srcData.limit()+"/"+srcData.capacity();
							srcData.get(line);
							out.write(line);
							sy++;
						}
					}
					catch(InterruptedException err)
					{
					}
					finally
					{
						deflater.end();
					}
	
					return null;
				});
				
				// On disposal the pending write is cancelled and the file is deleted.
				addDisposeTask(()->{
					write.cancel(true);
					sourceFile.delete();
				});
			}
		}
		
		//memory management
		selectionData = null;
	}
}
