package owg.y4.bc.yy;

import java.io.Serializable;
import java.util.ArrayList;

public class UndoLink implements Serializable
{
	private static final long serialVersionUID = 1653869269210365330L;
	public int imageWidth, imageHeight;
	//fields below are similar to Y4Image
	public int selectedLayer, floatingLayer;
	/**
	 * Starts false for undo steps made locally.
	 */
	public boolean restoredFromNetwork = false;
	public Layer[] layerList;
	public LayerState[] layerStates;
	private ArrayList<TextureChange> 
			outgoing, incoming;
	//user-defined string to be shown in the undo/redo menu GUI
	public String description;
}
