package owg.util.mutablecells;

/**
 * An int that lambdas and inner classes can change.
 */
public class MutableInteger {
	public int value;

	public MutableInteger(int value) {
		this.value = value;
	}
}
