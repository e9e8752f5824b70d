package owg.y4.bc.yy;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Serialized with the image; the fields under "temporary variables" are not transient and are
 * written too.
 */
public class Layer implements Serializable
{
	private static final long serialVersionUID = 206380344455585926L;

	public int //pixel format
		format, 
		//size of uncompressed texture data
		numBytes, 
		//size of texture
		textureWidth, textureHeight, 
		//size of visible part of layer
		width, height, 
		//position on canvas
		x, y,
		//index within layer stack
		index;
	
	//unique identifier
	public long id;
	
	public boolean 
		visible,
		isKey;
	
	/**
	 * Compare with equals, since a deserialized copy is a distinct object from the shared
	 * constants.
	 */
	public BlendMode blendMode;
	
	//opacity 0-1
	public float alpha;
	
	public String name;
	
	public float frameDuration;
	
	//deformation mesh for transformations
	public Point2D.Float[] deformation;
	
	//temporary variables
	public boolean isNew;
	public boolean dataIsCompressed;
	public boolean readdedToList;
	public byte[] dataArray;
}
