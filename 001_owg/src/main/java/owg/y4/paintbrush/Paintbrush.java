/*
 * Implements a painting tool that commits one undoable PaintbrushEdit per mouse press. While key
 * code 17 is held, each update goes to the dropper instead, and the brush preview is hidden.
 * Settings holds the brush, size, opacity, gamma, step, angle and a blend mode per mouse button.
 * The option widgets built in createOptions and the stepwise adjustParameter both write into that
 * object and clamp to the same ranges.
 */
package owg.y4.paintbrush;

import static java.lang.Math.round;
import static owg.util.math.Clamp.clamp;
import static owg.util.math.Modulo.mod;

import lombok.SneakyThrows;
import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HBlendModeButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.tool.ToolManager;
import owg.y4.tool.paint.CircleBrush;
import owg.y4.tool.paint.Dropper;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettingsImpl;

public class Paintbrush extends ToolImpl{
	//paintbrush
	public final PaintbrushPlugin plugin=require(PaintbrushPlugin.class);
	public final Workspace workspace=require(Workspace.class);
		public final Palette palette=require(Palette.class);
	public final Dropper dropper=require(Dropper.class);
	
	//settings
					public static final float MIN_GAMMA=0.001f,MAX_GAMMA=999f;
					public static final float MIN_STEP=0.01f,MAX_STEP=99f;
				
				public static class Settings extends EditSettingsImpl{
					public String brush="";
					public float opacity=1;
						public boolean varyOpacity=false;
				public float gamma=1;
		public float size=10;
							public boolean varySize=true;
					public float angle=0;
						public boolean varyAngle=false;
				public float step=1;
		/**
		 * Chosen through the two blend-mode buttons added in createOptions(BastardGUI).
		 */
		public BlendModeID lmbBM=CoreBlendModes.SRC_OVER.id();
		public BlendModeID rmbBM=CoreBlendModes.SRC_OVER.id();
	}
	public final Settings settings=new Settings();
	
	protected boolean hasCtrlDropper(){return true;}
	@SneakyThrows
	@Override public void update(CanvasGUI canvasGUI,Canvas canvas,Vec2D localMouse){
		// Holding key 17 hands the whole update to the dropper and returns early, so no stroke
		// starts and the status-bar cursor is not refreshed.
		if(workspace.keyboard.down(17)){//color picker
			dropper.update(canvasGUI,localMouse);
			return;
		}
		workspace.statusBar.cursor(canvasGUI,localMouse);
		workspace.cursor=workspace.skin.cursors.get("pencil");
		// Button 1 is checked first, so at most one edit is committed per update, and only button
		// 1 is used when both are pressed. The try-with-resources closes the transaction even if
		// building or committing the edit throws.
		if(workspace.mouse.pressed(1))
			try(CanvasUndoManager.CanvasTransaction transaction=canvas.undoMan.openTransaction()){
				transaction.commit(new PaintbrushEdit(canvas,this,canvasGUI.getScale(),localMouse,1));
			}
		else if(workspace.mouse.pressed(3))
			try(CanvasUndoManager.CanvasTransaction transaction=canvas.undoMan.openTransaction()){
				transaction.commit(new PaintbrushEdit(canvas,this,canvasGUI.getScale(),localMouse,3));
			}
	}
	@Override public void render(CanvasGUI gui,Transform2D transform){
		//preview
		if(!workspace.keyboard.down(17))
			CircleBrush.renderPreview(gui,transform,settings.size,false);
	}
	
	@Override public Settings getSettings(){return settings;}
	@Override public HComponent createOptions(BastardGUI gui){
		HRoot root=gui.root;
		// Three columns, and getOptionsHeight()+2 rows: six rows of common options plus the two
		// blend-mode rows below them.
		HSizedGrid grid=new HSizedGrid(root,3,getOptionsHeight()+2);
		grid.xWeights[1]=1;
		//common options
		int y=createOptions(gui,grid,settings,0,()->{});
		//BM
		//LMB-BM
		grid.add(new HText(root,"LMB BM"),0,y);
		// Spans columns 1 and 2, since this row has no toggle in the third column.
		grid.add(new HBlendModeButton(gui,require(ToolManager.class).blendModeConfig,"Blend Mode"){
			@Override public String getDescription(){return "The blending mode to use when drawing with the left mouse button";}
			@Override protected void setValue(BlendModeID value){settings.lmbBM=value;}
			@Override protected BlendModeID getValue(){return settings.lmbBM;}
		},1,y,2,1);
		//RMB-BM
		grid.add(new HText(root,"RMB BM"),0,++y);
		grid.add(new HBlendModeButton(gui,require(ToolManager.class).blendModeConfig,"Blend Mode"){
			@Override public String getDescription(){return "The blending mode to use when drawing with the right mouse button";}
			@Override protected void setValue(BlendModeID value){settings.rmbBM=value;}
			@Override protected BlendModeID getValue(){return settings.rmbBM;}
		},1,y,2,1);
		return grid;
	}
		/**
		 * Must equal the number of rows createOptions(gui,grid,settings,y,applyFunc) adds, which
		 * is six; the grid height in createOptions(BastardGUI) depends on it.
		 */
		public int getOptionsHeight(){return 6;}
		/**
		 * Fills six rows starting at y and returns the next free row, y+6. The settings parameter
		 * shadows the field, so these widgets edit whichever instance is passed. applyFunc runs
		 * after every change.
		 */
		public int createOptions(BastardGUI gui,HSizedGrid grid,Settings settings,int y,Runnable applyFunc){
			HRoot root=grid.root;
			//brush
			grid.add(new HBrushButton(gui,plugin,"Dummy Brush"){
				@Override protected void setValue(String value){settings.brush=value;applyFunc.run();}
				@Override protected String getValue(){return settings.brush;}
			},0,y,3,1);
			//size
			grid.add(new HText(root,"Size"),0,++y,1,1);
			grid.add(new HNumberEditor(root,workspace,10D,1,"##0"){
				// Rounded to a whole number, then clamped to 1..256; for example 300.4 becomes
				// 256, and 0.4 rounds to 0 and becomes 1.
				@Override public void setValue(double value){settings.size=clamp(round(value),1f,256f);applyFunc.run();}
				@Override public double getValue(){return settings.size;}
			},1,y,1,1);
			//vary size?
			grid.add(new HToggleButton(root,workspace.skin.icon("tablet"),4,4){
				@Override public String getDescription(){return "Vary size with tablet pressure";}
				@Override public boolean setChecked(boolean checked){settings.varySize=checked;applyFunc.run();return true;}
				@Override public boolean isChecked(){return settings.varySize;}
			},2,y,1,1);
			//opacity
			grid.add(new HText(root,"Opacity"),0,++y,1,1);
			grid.add(new HNumberEditor(root,workspace,1D,0.01,"0.00"){
				@Override public void setValue(double value){settings.opacity=clamp((float)value,0f,1f);applyFunc.run();}
				@Override public double getValue(){return settings.opacity;}
			},1,y,1,1);
			//vary opacity?
			grid.add(new HToggleButton(root,workspace.skin.icon("tablet"),4,4){
				@Override public String getDescription(){return "Vary opacity with tablet pressure";}
				@Override public boolean setChecked(boolean checked){settings.varyOpacity=checked;applyFunc.run();return true;}
				@Override public boolean isChecked(){return settings.varyOpacity;}
			},2,y,1,1);
			//gamma
			grid.add(new HText(root,"Gamma"),0,++y,1,1);
			grid.add(new HNumberEditor(root,workspace,1D,0.02,"##0.000"){
				@Override public void setValue(double value){settings.gamma=clamp((float)value,MIN_GAMMA,MAX_GAMMA);applyFunc.run();}
				@Override public double getValue(){return settings.gamma;}
			},1,y,1,1);
			//step
			grid.add(new HText(root,"Step"),0,++y,1,1);
			grid.add(new HNumberEditor(root,workspace,1D,0.01,"#0.00"){
				@Override public void setValue(double value){settings.step=clamp((float)value,MIN_STEP,MAX_STEP);applyFunc.run();}
				@Override public double getValue(){return settings.step;}
			},1,y,1,1);
			//angle
			grid.add(new HText(root,"Angle"),0,++y,1,1);
			grid.add(new HNumberEditor(root,workspace,0D,1,"##0.##"){
				// Wrapped with mod instead of clamped, so out-of-range entries fold back into the
				// -360..360 span.
				@Override public void setValue(double value){settings.angle=mod((float)value,-360f,360f);applyFunc.run();}
				@Override public double getValue(){return settings.angle;}
			},1,y,1,1);
			//vary angle?
			grid.add(new HToggleButton(root,workspace.skin.icon("pencilMove"),4,4){
				@Override public String getDescription(){return "Vary angle with brush movement";}
				@Override public boolean setChecked(boolean checked){settings.varyAngle=checked;applyFunc.run();return true;}
				@Override public boolean isChecked(){return settings.varyAngle;}
			},2,y,1,1);
			//exit
			return y+1;
		}
	@Override public double getToolOrder(){return 17;}
	
	/**
	 * Parameter 0 moves size by whole units. Parameters 1 to 3 move their value in tenths and snap
	 * it to a tenth. Any other parameter is left unhandled and returns false.
	 */
	@Override public boolean adjustParameter(int parameter,int steps){
		switch(parameter){
			case 0://size
				settings.size=clamp(round(settings.size+steps),1f,256f);
				return true;
			case 1://opacity
				// Example: opacity 0.55 with steps 1 gives round(6.5)=7, so 0.7. With steps -20
				// the value drops below zero and is clamped to 0.
				settings.opacity=clamp(round(settings.opacity*10+steps)/10f,0f,1f);
				return true;
			case 2://gamma
				// Example: gamma 1 with steps -10 gives 0, which the clamp raises to MIN_GAMMA.
				settings.gamma=clamp(round(settings.gamma*10+steps)/10f,MIN_GAMMA,MAX_GAMMA);
				return true;
			case 3://step
				settings.step=clamp(round(settings.step*10+steps)/10f,MIN_STEP,MAX_STEP);
				return true;
		}
		return false;
	}
	
	@Override public String toString(){return "Paintbrush";}
}
