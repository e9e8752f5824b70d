package owg.util.color;

/*
 * Component access for colors packed as 0xAARRGGBB ints. Results are in 0..1.
 */
public class ARGB {

	public static float af(final int argb) {
		return (float) (argb >>> 24) / 255f;
	}

	public static float rf(final int argb) {
		return (float) ((argb >>> 16) & 0xFF) / 255f;
	}

	public static float gf(final int argb) {
		return (float) ((argb >>> 8) & 0xFF) / 255f;
	}

	public static float bf(final int argb) {
		return (float) (argb & 0xFF) / 255f;
	}

	protected ARGB() {
	}
}
