/*
 * Wraps a stream so that each read or skip first checks the current thread's interrupt flag, which
 * Thread.interrupted also clears, and throws InterruptedIOException instead of reading. The check
 * happens only before a call starts.
 */
package owg.y4.misc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class InterruptibleInputStream extends FilterInputStream {
	public InterruptibleInputStream(InputStream in) {
		super(in);
	}
	
	@Override
	public int read() throws IOException, InterruptedIOException {
		if (Thread.interrupted()) throw new InterruptedIOException();
		
		return super.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException, InterruptedIOException {
		if (Thread.interrupted()) throw new InterruptedIOException();
		
		return super.read(b, off, len);
	}
	
	@Override
	public long skip(long n) throws IOException, InterruptedIOException {
		if (Thread.interrupted()) throw new InterruptedIOException();
		
		return super.skip(n);
	}
}
