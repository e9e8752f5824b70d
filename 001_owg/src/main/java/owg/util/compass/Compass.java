package owg.util.compass;

/**
 * The eight compass directions and the centre, in row-major order from the top left. dx and dy
 * give the position in a unit box: 0 is left/top, 1 is right/bottom.
 */
public enum Compass {
	NW(0f, 0f, "NW"), N(.5f, 0f, "N"), NE(1f, 0f, "NE"),
	W(0f, .5f, "W"), CENTER(.5f, .5f, "C"), E(1f, .5f, "E"),
	SW(0f, 1f, "SW"), S(.5f, 1f, "S"), SE(1f, 1f, "SE");

	public final float dx, dy;
	public final String shorthand;

	private Compass(float dx, float dy, String shorthand) {
		this.dx = dx;
		this.dy = dy;
		this.shorthand = shorthand;
	}
}
