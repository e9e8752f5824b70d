/*
 * Serializable plain data holder that gathers LayerState entries with canvas size, selection
 * geometry and flags. It has no methods, so keeping its fields consistent is left to whoever fills
 * them.
 */
package owg.y4.bc.yiffyaff;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

public class State implements Serializable {
	
	private static final long serialVersionUID = -8210835668662837736L;
	
	public ArrayList<LayerState> layerStates;

	public int flags;
	public String text;
	public float frameDuration;
	public int selectedLayer;
	
	public int selectionX, selectionY;
	public int width, height;
	public int selWidth, selHeight;
	public int selLeft, selRight, selTop, selBottom;

	public boolean selectionActive;
	/**
	 * Boxed, so unlike the int fields it can be null.
	 */
	public Integer floatingLayerInd;
	
	public Rectangle extent;
	public boolean selCreationLogged;
}
