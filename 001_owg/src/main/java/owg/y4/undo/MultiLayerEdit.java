/*
 * Defines edits that can apply to several canvas layers, with settings for which layers they
 * affect and whether the result is masked by the selection. Target decides for each layer index
 * whether the edit applies. The default createApplyToGrid builds a small panel of toggles that
 * write the chosen target or masking flag into the shared settings object and then run the
 * caller's applyFunc, so every click is followed by a reapply. The buttons hold no state of their
 * own: isChecked reads the settings back on each query, so the three target buttons act as a radio
 * group.
 */
package owg.y4.undo;

import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.y4.canvas.Canvas;
import owg.y4.gui.bastard.BastardGUI;

public interface MultiLayerEdit extends CanvasEdit{
	public static interface MultiLayerEditSettings extends CanvasEdit.EditSettings{
		void setSelectionMasking(boolean enable);
		boolean getSelectionMasking();
		void setTarget(Target target);
		Target getTarget();
	}

	/**
	 * Each constant overrides appliesTo to test one layer index; friendlyName serves both as the
	 * button label and as toString.
	 */
	public static enum Target{
		ALL_LAYERS("All layers")
		{
			@Override
			public boolean appliesTo(Canvas canvas, int layerIndex)
			{
				return true;
			}
		},
		VISIBLE_LAYERS("Visible layers")
		{
			@Override
			public boolean appliesTo(Canvas canvas, int layerIndex)
			{
				// Reads the visibility flag of the layer at that index, so the index must be valid
				// for canvas.layers.
				return canvas.layers.get(layerIndex).settings.visible;
			}
		},
		ACTIVE_LAYER("Selected layer")
		{
			@Override
			public boolean appliesTo(Canvas canvas, int layerIndex)
			{
				// Matches only the index stored as the active layer in the canvas settings.
				if(layerIndex==canvas.settings.activeLayer)
					return true;
				return false;
			}
		};
		
		public final String friendlyName;
		
		Target(String friendlyName)
		{
			this.friendlyName = friendlyName;
		}
		
		public abstract boolean appliesTo(Canvas canvas, int layerIndex);
		
		@Override
		public String toString()
		{
			return friendlyName;
		}
	}
	
	public MultiLayerEditSettings getSettings();

	default HSizedGrid createApplyToGrid(BastardGUI gui, Runnable applyFunc)
	{
		HRoot root = gui.root;
		MultiLayerEditSettings settings = getSettings();

		// The y counter advances after the first two target buttons, so the three stack at rows 0,
		// 1 and 2 of column 1. The masking toggle reuses the final y of 2 in column 0, below the
		// label.
		HSizedGrid grid=new HSizedGrid(root,2,3);
		grid.ySpacing = 0;
		grid.setInsets(0);
		grid.insets.top = 8;
		
		int y = 0;
		
		grid.add(new HText(root, "Apply to"), 0,y,1,2);
		grid.add(new HToggleButton(root, Target.ALL_LAYERS.friendlyName){
			{
				prototypeIconR = skin().icon("checked");
			}
			@Override
			public boolean setChecked(boolean checked)
			{
				// The checked argument is ignored: a click always selects this target and
				// reapplies, and the shown state then comes from isChecked.
				settings.setTarget(Target.ALL_LAYERS);
				applyFunc.run();
				return false;
			}
			@Override
			public boolean isChecked()
			{
				if(settings.getTarget() == Target.ALL_LAYERS)
					return true;
				return false;
			}
			@Override
			public HIcon getIconR()
			{
				// The icon is chosen from the current target on every call, so it follows changes
				// made through the other buttons.
				return skin().icon(isChecked()?"globalOn":"globalOff");
			}
		}, 1,y++);
		grid.add(new HToggleButton(root, Target.VISIBLE_LAYERS.friendlyName){
			{
				prototypeIconR = skin().icon("checked");
			}
			@Override
			public boolean setChecked(boolean checked)
			{
				settings.setTarget(Target.VISIBLE_LAYERS);
				applyFunc.run();
				return false;
			}
			@Override
			public boolean isChecked()
			{
				if(settings.getTarget() == Target.VISIBLE_LAYERS)
					return true;
				return false;
			}
			@Override
			public HIcon getIconR()
			{
				return skin().icon(isChecked()?"visibleOn":"visibleOff");
			}
		}, 1,y++);
		grid.add(new HToggleButton(root, Target.ACTIVE_LAYER.friendlyName){
			{
				prototypeIconR = skin().icon("checked");
			}
			@Override
			public boolean setChecked(boolean checked)
			{
				settings.setTarget(Target.ACTIVE_LAYER);
				applyFunc.run();
				return false;
			}
			@Override
			public boolean isChecked()
			{
				if(settings.getTarget() == Target.ACTIVE_LAYER)
					return true;
				return false;
			}
			@Override
			public HIcon getIconR()
			{
				return skin().icon(isChecked()?"layerOn":"layerOff");
			}
		}, 1,y);
		
		// Unlike the target buttons, this toggle passes the new state through to the settings and
		// returns true.
		grid.add(new HToggleButton(root, gui.skin().icon("selectionMasking"), 6,3){
			@Override
			public String getDescription()
			{
				return "Toggle whether the filter is masked against the selection";
			}
			@Override
			public boolean setChecked(boolean enable)
			{
				settings.setSelectionMasking(enable);
				applyFunc.run();
				return true;
			}
			@Override
			public boolean isChecked()
			{
				return settings.getSelectionMasking();
			}
		},0,y,1,1);
		
		return grid;
	}
}
