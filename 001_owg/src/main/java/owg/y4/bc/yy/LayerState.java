package owg.y4.bc.yy;

import java.io.Serializable;

public class LayerState implements Serializable
{
	private static final long serialVersionUID = 353038834668116357L;
	
	//This class holds all the layer data that's needed for undo/redo
	//but NOT the texture data. It therefore only needs to hold basic data types.
	//Immutable classes such as String don't have to be deep-copied.
	
	public int index, x, y;
	public boolean visible, isKey;
	public String name;
	public float alpha, frameDuration;
	/**
	 * Holds an int rather than a BlendMode reference, in keeping with the basic-types rule above.
	 */
	public int blendModeID;
}
