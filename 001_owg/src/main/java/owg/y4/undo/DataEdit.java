package owg.y4.undo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.y4.canvas.Canvas;

/**
 * A {@link CanvasEdit} based on holding and serializing user-created {@link Data} describing the
 * edit which was created.
 * <p>
 * The {@link Data} stored in a {@link CanvasEdit} must be stored such that it can be serialized
 * and deserialized by a background thread. It must be designed such that if it is only needed to
 * undo or redo the stored {@link Data} must be loaded by a background thread. Likewise, if its
 * {@link Data} is loaded in undo,it must be able to redo without loading data from a file.
 *
 * @param <D> The type of {@link Data} stored in this data
 */
public abstract class DataEdit<D extends DataEdit.Data> extends CanvasEditImpl {
	
	
	/**
	 * A generic data structure used for {@link CanvasEdit}s
	 *
	 */
	public interface Data {
		
		/**
		 * Write to the given output stream.
		 * @param out The output stream data should be written to
		 * @param buffer A byte array guaranteed to remain unused by anything else for the duration
		 *        of this method.
		 * @throws IOException If such is thrown by the output stream
		 * @throws InterruptedException If the thread is interrupted on invocation or while writing
		 */
		void write(DeflaterOutputStream out, byte[] buffer) throws IOException, InterruptedException;
		
		
		/**
		 * Read back data from an input stream which was written by this writeable, and containing
		 * the same data.
		 * 
		 * @param in Input stream to read/deserialize from
		 * @param buf A byte array guaranteed to remain unused by anything else for the duration of
		 *        this method.
		 * @throws IOException If such is thrown by the input stream
		 */
		void read(InflaterInputStream in, byte[] buf) throws IOException;
		
		
		/**
		 * Write to the given output stream.
		 * @param out The output stream data should be written to
		 * @param buf A byte array of consistent size guaranteed to remain unused by anything else
		 *        for the duration of this method.
		 * @param data The data to write out
		 * @throws IOException If such is thrown by the output stream
		 * @throws InterruptedException If the thread is interrupted while writing
		 */
		default void write(OutputStream out, byte[] buf, ByteBuffer data) throws IOException, InterruptedException {
			// A duplicate, so the caller's buffer position and limit are left unchanged while the
			// content is shared.
			data = data.duplicate();
			while (data.hasRemaining()) {
				// Checked once per chunk, so cancelling the write stops it after at most
				// buf.length more bytes.
				if (Thread.interrupted()) throw new InterruptedException();
				int w = Math.min(buf.length, data.remaining());
				data.get(buf, 0, w);
				out.write(buf, 0, w);
			}
		}
		
		/**
		 * Read back data from an input stream which was written by this writeable, and contianing
		 * the same data.
		 * 
		 * @param in Input stream to read/deserialize from
		 * @param buf A byte array to be used by this method to read from the source
		 * @param data Data will be written to this byte buffer until it has no remaining space
		 * @throws IOException If such is thrown by the input stream
		 */
		default void read(InputStream in, byte[] buf, ByteBuffer data) throws IOException {
			data = data.duplicate();
			while (data.hasRemaining()) {
				// read may return fewer bytes than asked, so this loops until the buffer is full.
				// End of stream before that is an error.
				int r = in.read(buf, 0, Math.min(buf.length, data.remaining()));
				if (r == -1) throw new EOFException("Unexpected end of stream");
				data.put(buf, 0, r);
			}
		}
		
	}
	
	
	/**
	 * Data for this edit, if data has not yet been mecessarily written, or if it should be reloaded
	 * from memory, or can still be loaded from memory.
	 * <p>
	 * If this is <code>null</code>, the data is available via the source image, or {@link #write}.
	 * 
	 */
	protected D data;
	
	
	
	/**
	 * A (possibly weak) reference to data for this edit
	 */
	protected Reference<D> dataRef = null;
	
	
	/**
	 * The operation which writes the current data to disk, or <code>null</code> if it has not been
	 * requested.
	 */
	protected Future<Void> write = null;
	
	
	/**
	 * Create a new {@link DataEdit}
	 * @param canvas The canvas to which we belong
	 */
	public DataEdit(Canvas canvas) {
		super(canvas);
		data = newData();
	}
	
	
	
	/**
	 * @return A new, empty data object for this edit
	 */
	protected abstract D newData();
	
	
	/**
	 * Make sure that any outstanding write operation is queued to complete-
	 */
	protected void validateWrite() {
		// The write is submitted at most once per edit. data moves to a weak reference, while the
		// task holds it strongly until it has been written. After that it may be collected and
		// reread from the file.
		if (write == null) {
			D wData = data;
			this.dataRef = new WeakReference<>(data);
			data = null;
			File sourceFile = getSourceFile();
			this.write = workspace.executor.submit(() -> {
				// Compression level 3.
				Deflater deflater = new Deflater(3);
				try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater)) {
					byte[] buf = new byte[4096];
					wData.write(out, buf);
				} catch (InterruptedException ex) {
					// Just return
				} finally {
					deflater.end();
				}
				return null;
			});
			// Disposing cancels a pending write and deletes the file.
			addDisposeTask(() -> {
				write.cancel(true);
				// TODO handle case where cancel fails
				sourceFile.delete();
				// TODO handle case where delete fails
			});
		}
	}
	
	
	/**
	 * Make sure that an object with meaningful data exists in {@link #data}
	 * 
	 * @throws CannotUndoException If there is an error 
	 */
	protected void validateData() throws CannotUndoException {
		// Whenever data is null, dataRef and write have already been set by validateWrite(), which
		// flush() also calls.
		if (this.data == null) this.data = dataRef.get();
		if (this.data == null) {
			try {
				// The file is read only after the write has finished.
				write.get();// Make sure that the write is complete
			} catch (InterruptedException err) {
				throw new RuntimeException(err);
			} catch (ExecutionException err1) {
				throw new CannotUndoException(err1.getCause());
			}
			data = newData();
			File file = getSourceFile();
			try (InflaterInputStream in = new InflaterInputStream(new FileInputStream(file))) {
				byte[] buf = new byte[4096];
				data.read(in, buf);
			} catch (IOException err2) {
				throw new CannotUndoException(err2);
			}
		}
	}
	
	
	@Override
	public void flush(UndoDirection cause) {
		validateWrite();
		// Data reloaded by validateData() is dropped back to the weak reference here.
		if (data != null) {
			dataRef = new WeakReference<>(data);
			data = null;
		}
	}
	
}
