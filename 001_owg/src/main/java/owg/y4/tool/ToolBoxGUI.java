package owg.y4.tool;

import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HToggleButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.IntDiv;
import owg.util.math.Vec2D;
import owg.y4.gui.bastard.BastardGUI;

/**
 * Window with one toggle button per tool. Buttons go in groups of three unless linear, and the
 * window rebuilds itself when the rotated or linear settings change.
 */
public class ToolBoxGUI extends BastardGUI {
	
	public final ToolManager man;

	//Caches the values so we can invalidate the GUI if they change while the GUI is open.
	protected int cachedToolIndex;
	protected boolean cachedRotated;
	protected boolean cachedLinear;
	
	protected HSizedGrid grid;
	
	public ToolBoxGUI(ToolManager man) {
		super(man, "Tool Box", man.toolBoxSettings);
		
		this.man = man;
		
		cachedToolIndex = man.getToolIndex();
		cachedRotated = man.settings.toolBoxRotated;
		cachedLinear = man.settings.toolBoxLinear;
		
		resizableX = false;
		resizableY = false;
		
		build();
	}
	
	protected void build() {

		int depth = cachedLinear ? 1 : 3; //Number of columns when vertical
		// Example: 10 tools with depth 3 give ceilDiv(10, 3) = 4 groups. Linear gives 10.
		int length = IntDiv.ceilDiv(man.tools.length, depth); //Number of rows when vertical
		
		// Rotation swaps the two grid dimensions.
		if (cachedRotated) {
			grid = new HSizedGrid(root, depth, length);
		}
		else {
			grid = new HSizedGrid(root, length, depth);
		}
		grid.setInsets(0);
		grid.xSpacing = 0;
		grid.ySpacing = 0;
		int x = 0;
		int y = 0;
		for (int i = 0; i < man.tools.length; ++i) {
			//Create icon button representing the tool
			HIcon icon = skin().icon(man.tools[i][0].getClass().getName());
			String desc = man.tools[i][0].toString();
			int index = i;
			HToggleButton btn = new HToggleButton(root, icon, 8, 4) {
				public String getDescription() { 
					return desc;
				}
				
				public boolean isChecked() {
					if (cachedToolIndex == index) {
						return true;
					}
					return false;
				}
				
				public boolean setChecked(boolean newChecked) {
					if (!newChecked) {
						return false; //Prevents the user from unchecking the currently selected button, forcing them to select a different button instead.
					}
					
					man.setToolIndex(index);
					// Set at once so the button shows as checked without waiting for validate().
					cachedToolIndex = index;
					return true;
				}
			};
			if (cachedLinear) {
				if (cachedRotated) {
					grid.add(btn, 0, i, 1, 1);
				}
				else {
					grid.add(btn, i, 0, 1, 1);
				}
			}
			else {
				if (cachedRotated) {
					// Rotated, non-linear: each group of three becomes a row with its order
					// reversed. Example: the fourth tool (x=1, y=0) goes to column 2 of row 1.
					grid.add(btn, 2 - y, x, 1, 1);
				}
				else {
					grid.add(btn, x, y, 1, 1);
				}
			}
			
			// x counts groups of three and y is the position in the group. Example: the eighth
			// tool has x=2, y=1.
			++y;
			if (y >= 3) {
				++x;
				y = 0;
			}
		}
		root.add(grid);
	}
	
	//Checks if state changed and rebuilds if needed.
	protected void validate() {
		if (cachedToolIndex != man.getToolIndex()) {
			// Only a repaint is needed, because isChecked() reads cachedToolIndex.
			root.markSurfaceDirty();
			cachedToolIndex = man.getToolIndex();
		}
		if (cachedRotated != man.settings.toolBoxRotated || cachedLinear != man.settings.toolBoxLinear) {
			cachedRotated = man.settings.toolBoxRotated;
			cachedLinear = man.settings.toolBoxLinear;
			// The old grid is disposed before build() creates and adds a new one.
			grid.dispose();
			build();
		}
	}

	/**
	 * A horizontal box can only stretch horizontally, and a vertical one only vertically.
	 */
	public boolean isResizableX() {
		return !man.settings.toolBoxRotated;
	}
	
	public boolean isResizableY() {
		return man.settings.toolBoxRotated;
	}
	
	//Validate before rendering/updating to ensure the buttons are upto date.
	public void update(Transform2D gui, Vec2D guiSize, Vec2D guiMouse) {
		validate();
		
		super.update(gui, guiSize, guiMouse);
	}
	
	public Vec2D getPreferredFrameSize() {
		// A layout change alters the grid shape, so validate runs before the size is computed.
		validate();
		
		return super.getPreferredFrameSize();
	}
	
	public void render(Transform2D gui, Vec2D guiSize) {
		validate();
		
		super.render(gui, guiSize);
	}
	
}
