package owg.shallowserializer;

/**
 * Tells {@link ShallowSerializer#read(java.io.Reader, Object, TerminationCondition)} where an object
 * ends. It is asked about every line before that line is parsed; true ends the read, and the line
 * that ended it is consumed but not parsed.
 */
@FunctionalInterface
public interface TerminationCondition<T> {
	public boolean isEnd(ShallowSerializer.ReadState<? extends T> state);
}
