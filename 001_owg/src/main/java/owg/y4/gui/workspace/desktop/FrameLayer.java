/*
 * Orders desktop frames into layers by an integer, where BACK (100) sorts before FRONT (200).
 */
package owg.y4.gui.workspace.desktop;

public class FrameLayer implements Comparable<FrameLayer>
{
	public static final FrameLayer BACK = new FrameLayer(100);
	public static final FrameLayer FRONT = new FrameLayer(200);
	public final int layer;

	public FrameLayer(int layer)
	{
		this.layer = layer;
	}

	@Override
	public int hashCode()
	{
		return layer;
	}

	/**
	 * Equality, hashCode and compareTo all depend only on the layer number.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FrameLayer)) {
			return false;
		} else if (this.layer == ((FrameLayer) obj).layer) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(FrameLayer o)
	{
		return Integer.compare(this.layer, o.layer);
	}
}
