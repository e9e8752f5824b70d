/*
 * Presents several ByteBuffers as one InputStream, draining each from its current position to its
 * limit before moving to the next. index points at the buffer being read and only moves forward
 * while reading or skipping. mark records index and the positions of that buffer and every later
 * one, and reset restores them so the bytes can be read again. Reads consume the given buffers
 * themselves.
 */
package owg.util.jclipboardimage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferSequenceInputStream extends InputStream {

	protected final byte[] singleByte = new byte[1];
	protected final ByteBuffer[] sequence;
	protected int index = 0;
	protected int markIndex = -1;
	protected int[] markPositions;

	public ByteBufferSequenceInputStream(ByteBuffer... sequence) {
		this.sequence = sequence;
	}

	@Override
	public int read() {
		// singleByte holds one byte, so a read that is not at the end returns exactly 1 here. The
		// mask turns a byte of 0xFF into 255 rather than -1.
		int r = read(singleByte);
		assert r != 0;
		if (r < 0) return r;
		return singleByte[0] & 0xFF;
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) {
		while (index < sequence.length && !sequence[index].hasRemaining()) index++;
		if (index >= sequence.length) return -1;
		ByteBuffer current = sequence[index];
		int count;
		// One call never crosses a buffer boundary: with 3 and 5 bytes left and len 6, it returns
		// 3, and the next call starts on the second buffer. Empty buffers are stepped over first,
		// so 0 comes back only when len is 0.
		if (len >= current.remaining()) {
			count = current.remaining();
			index++;
		} else {
			count = len;
		}
		current.get(b, off, count);
		return count;
	}

	@Override
	public long skip(long n) {
		while (index < sequence.length && !sequence[index].hasRemaining()) index++;
		// Like read, this skips at most the rest of one buffer, so callers may get fewer than n.
		if (index >= sequence.length || n <= 0) return 0;
		ByteBuffer current = sequence[index];
		int count;
		if (n >= current.remaining()) {
			count = current.remaining();
			index++;
		} else {
			count = (int)n;
		}
		current.position(current.position() + count);
		return count;
	}

	@Override
	public int available() throws IOException {
		if (index >= sequence.length) return 0;
		return sequence[index].remaining();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored; the mark stays usable however many bytes are read after it.
		markIndex = index;
		markPositions = new int[sequence.length];
		for (int i = index; i < sequence.length; i++) markPositions[i] = sequence[i].position();
	}

	@Override
	public synchronized void reset() {
		// With no earlier mark there is nothing to restore.
		if (markIndex == -1) throw new InvalidMarkException();
		index = markIndex;
		// Buffers read after the mark are put back as well.
		for (int i = index; i < sequence.length; i++) sequence[i].position(markPositions[i]);
	}

	@Override
	public void close() {
	}

}
