package owg.util.mutablecells;

/**
 * A boolean that lambdas and inner classes can change.
 */
public class MutableBoolean {
	public boolean value;

	public MutableBoolean(boolean value) {
		this.value = value;
	}
}
