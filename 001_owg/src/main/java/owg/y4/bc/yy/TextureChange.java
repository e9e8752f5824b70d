package owg.y4.bc.yy;

import java.awt.Rectangle;
import java.io.Serializable;

public class TextureChange implements Serializable
{
	private static final long serialVersionUID = -8218262045254518790L;
	//compressed changes to layer textures to be sent to and from network
	private long layerID;
	private int layerWidth, layerHeight;
	/**
	 * Region of the layer that compressedBuffer covers, with the full layer size kept alongside.
	 */
	private Rectangle bounds;
	private byte[] compressedBuffer;
}
