package owg.util.exceptionless;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes without declaring exceptions. Null is ignored and an IOException is printed.
 */
public class Close {
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected Close() {
	}
}
