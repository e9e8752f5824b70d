/*
 * Serializable plain data holder for one layer's settings, with its blend mode stored as a
 * BlendingMode constant.
 */
package owg.y4.bc.yiffyaff;

import java.io.Serializable;

public class LayerState implements Serializable {
	private static final long serialVersionUID = -8921814606741218155L;
	public int index;
	public boolean visible, isKey;
	public String name;
	public float alpha;
	public BlendingMode blendMode;
}
