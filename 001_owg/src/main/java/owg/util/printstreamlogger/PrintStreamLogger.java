package owg.util.printstreamlogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Debugging aid (program argument "stdoutlogger"): output printed to System.out gets the code
 * location that printed it at the start of each line, e.g. "[Canvas.java:140] text".
 */
public class PrintStreamLogger extends OutputStream {
	protected static final StackWalker walker = StackWalker.getInstance();
	protected final PrintStream target;
	protected boolean lineStart = true;

	protected PrintStreamLogger(PrintStream target) {
		this.target = target;
	}

	/** Replaces System.out with a logging stream writing to the current System.out. */
	public static void replaceOut() {
		System.setOut(new PrintStream(new PrintStreamLogger(System.out), true));
	}

	/** The first frame outside the JDK and the stream classes. */
	protected static String caller() {
		return walker.walk(s -> s.filter(f -> {
			String c = f.getClassName();
			return !(c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.")
					|| c.equals(PrintStreamLogger.class.getName()) || c.startsWith("owg.util.logblocker."));
		}).findFirst().map(f -> "[" + f.getFileName() + ":" + f.getLineNumber() + "] ").orElse(""));
	}

	@Override public synchronized void write(int b) throws IOException {
		if (lineStart) target.print(caller());
		target.write(b);
		lineStart = b == '\n';
	}

	@Override public synchronized void write(byte[] b, int off, int len) throws IOException {
		for (int i = off, end = off + len; i < end;) {
			if (lineStart) target.print(caller());
			int nl = i;
			while (nl < end && b[nl] != '\n') nl++;
			int stop = nl < end ? nl + 1 : end;
			target.write(b, i, stop - i);
			lineStart = nl < end;
			i = stop;
		}
	}

	@Override public void flush() {
		target.flush();
	}
}
