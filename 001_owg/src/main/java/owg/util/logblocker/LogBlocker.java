package owg.util.logblocker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.logging.Level;

/*
 * java.util.logging.Logger hiding log routing implementation.
 * Call init() at start of program execution (e.g. at start of main method) to hook error stream.
 * Log records below the calling class' threshold are routed to the system output stream,
 * records at or above it to the error output stream.
 */
public class LogBlocker {

	/*
	 * Levels that the log is checked for (with locale)
	 */
	protected static final String levels[] = { Level.CONFIG.getName(), Level.CONFIG.getLocalizedName(),
			Level.FINEST.getName(), Level.FINEST.getLocalizedName(), Level.FINER.getName(),
			Level.FINER.getLocalizedName(), Level.FINE.getName(), Level.FINE.getLocalizedName(),
			Level.INFO.getName(), Level.INFO.getLocalizedName(), Level.WARNING.getName(),
			Level.WARNING.getLocalizedName(), Level.SEVERE.getName(), Level.SEVERE.getLocalizedName() };

	/*
	 * When a calling class logs an event greater or equal to the selected threshold
	 * it will be routed to the error stream.
	 */
	public static final byte THRESHOLD_INFO = 8;
	/**
	 * These are indices into levels: 8–9 are INFO's names, 10–11 WARNING and 12–13 SEVERE. 14 lies
	 * past the last index, so nothing reaches the error stream.
	 */
	public static final byte THRESHOLD_WARNING = 10;
	public static final byte THRESHOLD_SEVERE = 12;
	public static final byte THRESHOLD_NEVER = 14;

	/*
	 * Default log threshold
	 */
	public static final byte DEFAULT_THRESHOLD = THRESHOLD_WARNING;

	/*
	 * Thresholds for specific classes
	 */
	protected static final HashMap<String, Byte> THRESHOLDS = new HashMap<>();

	/*
	 * Set log threshold for specific calling class
	 */
	public static void setThreshold(final Class<?> caller, final byte threshold) {
		setThreshold(caller.getName(), threshold);
	}
	public static void setThreshold(final String caller, final byte threshold) {
		// Keys are binary class names, which match StackTraceElement.getClassName(). A nested
		// class is therefore keyed as Outer$Inner.
		THRESHOLDS.put(caller, Byte.valueOf(threshold));
	}

	/*
	 * Output and error target streams (see init())
	 */
	protected static PrintStream targetStreams[];

	/*
	 * Swap-in error stream
	 */
	public static PrintStream errorRoutingStream;

	public static class State {

		/*
		 * Log flush buffer
		 */
		protected final ByteArrayOutputStream logBuf = new ByteArrayOutputStream();

		/*
		 * Last logger call cache
		 */
		protected StackTraceElement currentLogCaller = null;

		/*
		 * Last log target cache
		 */
		protected PrintStream currentLogTarget = null;
	}

	/**
	 * Each thread buffers its own partial output, so interleaved writes from several threads are
	 * kept apart.
	 */
	protected static final ThreadLocal<State> state = new ThreadLocal<State>() {

		@Override
		protected State initialValue() {
			return new State();
		}
	};

	/*
	 * Redirect error stream
	 */
	public static void init(final PrintStream systemOutput, final PrintStream errorOutput) {
		// Index 0 receives records below the threshold and index 1 records at or above it.
		// errorOutput must not be the routing stream, or writes would recurse.
		targetStreams = new PrintStream[] { systemOutput, errorOutput };
		errorRoutingStream = new PrintStream(new OutputStream() {

			/*
			 * Check whether the current write comes from a logger and track the calling class in the thread local state
			 */
			protected boolean checkLogCall(final State state) { // Check if potentially a log call
				boolean isLog = false;
				final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 0; i < trace.length; i++) {
					final StackTraceElement e = trace[i];
					// Frames run from innermost to outermost. The first frame after the logging
					// block is the class that called the Logger.
					if (e.getClassName().startsWith("java.util.logging")) { // Hack: any class starting with 'java.util.logging' is a log call
						isLog = true;
					} else if (isLog) { // First call out of the java.util.logging package after calls in: It's the calling class
						// A change of caller clears the cached target, so the new caller's
						// threshold is looked up again.
						if (!e.equals(state.currentLogCaller)) { // Different caller than last call? -Discard log cache
							state.currentLogTarget = null;
							state.currentLogCaller = e;
						}
						return true;
					}
				}
				return false;
			}

			@Override
			public void write(final int b) throws IOException {
				final State s = state.get();
				if (checkLogCall(s)) {
					s.logBuf.write(b);
					detectLog(s);
				} else
					targetStreams[1].write(b);
			}

			@Override
			public void write(final byte b[]) throws IOException {
				final State s = state.get();
				if (checkLogCall(s)) {
					s.logBuf.write(b);
					detectLog(s);
				} else
					targetStreams[1].write(b);
			}

			@Override
			public synchronized void write(final byte b[], final int off, final int len) throws IOException {
				final State s = state.get();
				if (checkLogCall(s)) {
					s.logBuf.write(b, off, len);
					detectLog(s);
				} else
					targetStreams[1].write(b, off, len);
			}
		});
		System.setErr(errorRoutingStream);
	}

	/*
	 * Parse log buffer after <endl> writes
	 */
	protected static void detectLog(final State state) {
		final String message = state.logBuf.toString();
		String separator = System.getProperty("line.separator");
		if (message.contains(separator)) {
			int start = 0;
			lines: while (start < message.length()) {
				int end = message.indexOf(separator, start);
				if (end == -1)
					end = message.length(); // No separator before end of string
				else
					end += separator.length();
				final String line = message.substring(start, end); // Process line

				for (int i = 0; i < levels.length; i++) // Detect log level
					if (line.startsWith(levels[i])) { // Found a log level
						Byte threshold = THRESHOLDS.get(state.currentLogCaller.getClassName());
						if (threshold == null)
							threshold = DEFAULT_THRESHOLD;
						// A WARNING line matches index 10 or 11, which is at least the default 10,
						// so it goes to stream 1. An INFO line matches 8 or 9, so it goes to
						// stream 0.
						final int target = i >= threshold.byteValue() ? 1 : 0;
						state.currentLogTarget = targetStreams[target];
						break lines;
					}

				start = end;
			}
			// The target is kept for later records from the same caller. A buffer with no level
			// line then goes to the earlier target, and otherwise keeps growing.
			if (state.currentLogTarget != null) { // Log target known: flush
				state.currentLogTarget.print(message);
				state.logBuf.reset();
			} // else wait for parsing
		} // else wait for result to be fully flushed
	}
}
