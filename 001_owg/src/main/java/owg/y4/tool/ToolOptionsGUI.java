/*
 * Tool options window: a row of ten tabs picks the active tool's configuration slot, and the
 * options panel built by the active tool sits below it. validateTool rebuilds that panel when the
 * active tool changes. update, getPreferredFrameSize and render each call it before the
 * superclass, so the panel is current whichever of them runs first. update also maps Alt+wheel
 * over the canvas to tool parameter changes.
 */
package owg.y4.tool;

import java.awt.Dimension;

import owg.bastardgui.HComponent;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HToggleButton;
import owg.bastardgui.HVBox;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.GUI;
import owg.y4.gui.bastard.BastardGUI;

public class ToolOptionsGUI extends BastardGUI{
	public final ToolManager man;

	protected HVBox vBox;
	protected Tool cachedTool;
	protected HComponent toolComponent;

	public ToolOptionsGUI(ToolManager man){
		super(man, "Tool Options", man.toolOptionsSettings);
		this.man = man;

		vBox = new HVBox(root);
		root.add(vBox);
		vBox.setInsets(0);
		vBox.spacing = 0;

		{//Tabs

			HSizedGrid tabGrid = new HSizedGrid(root, 10, 1);
			vBox.add(tabGrid, 0.0);
			tabGrid.userData = "ToolOptions.tabGrid";
			tabGrid.setInsets(0);
			tabGrid.xSpacing = 0;
			tabGrid.ySpacing = 0;

			for(int i = 0; i<10; i++){
				int index = i;
				tabGrid.add(new HToggleButton(root, String.valueOf((index+1)%10)){

					@Override
					public boolean isEnabled(){
						// Enabled only while the selected tool has more than index configurations;
						// with three, only tabs 0 to 2 can be used.
						if(man.tools[man.selectedToolIndex].length>index){
							return true;
						}
						return false;
					}

					@Override
					public boolean setChecked(boolean checked){
						// The checked argument is ignored: a press always selects this tab, and
						// returns false if the tab was already current.
						if(man.getConfigIndex() == index){
							return false;
						}
						man.setConfigIndex(index);
						return true;
					}

					@Override
					public boolean isChecked(){
						if(man.getConfigIndex() == index){
							return true;
						}
						return false;
					}

				}, i, 0, 1, 1);
			}

		}

		// toolComponent is still null here, so the first validateTool call still builds the panel
		// even though the cached tool matches.
		cachedTool = man.getActiveTool();

		resizableX = false;
		resizableY = false;
	}

	protected void validateTool(){
		Tool tool = man.getActiveTool();
		if(cachedTool == tool && toolComponent != null){
			return;
		}
		cachedTool = tool;
		if(toolComponent != null){
			toolComponent.dispose();
		}
		toolComponent = cachedTool.createOptions(this);
		// Weight 1.0 gives the panel the spare height, while the tab row keeps weight 0.0.
		vBox.add(toolComponent, 1.0);
		vBox.setPreferredSize(new Dimension(
			skin().scale(224),
			vBox.computePreferredSize().height
		));
	}

	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D guiMouse){
		validateTool();

		if(!workspace.isModalPopupFocused()){
			int wheel = workspace.mouse.wheel();
			GUI hover = workspace.getHover();
			int mods = workspace.keyboard.modifierMask();
			// Mouse wheel with Alt held adjusts a tool parameter, chosen by the other held modifiers
			if(wheel != 0 && (mods&8) != 0 && (hover == null || hover instanceof CanvasGUI)){
				int parameter;
				// Only exact masks match: Alt alone gives 0, masks 10 and 9 give 1 and 2, and any
				// other combination with Alt gives 3.
				if(mods == 8){
					parameter = 0;
				}else if(mods == 10){
					parameter = 1;
				}else if(mods == 9){
					parameter = 2;
				}else{
					parameter = 3;
				}
				// When this returns true, the panel surface is marked dirty so the changed value
				// is redrawn.
				if(cachedTool.adjustParameter(parameter, -wheel)){
					toolComponent.root.markSurfaceDirty();
				}
			}
		}

		super.update(transform, size, guiMouse);
	}

	@Override
	public Vec2D getPreferredFrameSize(){
		validateTool();
		return super.getPreferredFrameSize();
	}

	@Override
	public void render(Transform2D transform, Vec2D size){
		validateTool();
		super.render(transform, size);
	}
}
