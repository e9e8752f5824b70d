/*
 * Gives access to ByteArrayOutputStream's internal array without copying; only the first size()
 * bytes hold written data.
 */
package owg.util.jclipboardimage;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
	public ExposedByteArrayOutputStream(int initialSize) {
		super(initialSize);
	}
	public byte[] getArray() {
		return buf;
	}
}
