/*
 * Base for canvas edits that ties an edit to one canvas. At construction it takes the canvas's
 * workspace, GL context and undo manager, and draws a fresh id from the undo manager. The id names
 * the edit's file in the undo manager's directory, and toString shows the subclass's name. The
 * nested Checkpoint records canvas and layer settings so that sanity can later assert an edit left
 * them unchanged.
 */
package owg.y4.undo;

import com.jogamp.opengl.GL3;

import java.io.File;
import java.util.Objects;

import owg.util.observables.DisposableImpl;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.gui.workspace.Workspace;

public abstract class CanvasEditImpl extends DisposableImpl implements CanvasEdit{
	public final Workspace workspace;
	public final GL3 gl;
	public final Canvas canvas;
	public final CanvasUndoManager undoMan;
	protected final long id;
	
	public static class Checkpoint{
		Canvas.Settings settings = new Canvas.Settings();
		Layer.Settings[] layerSettings;
		/**
		 * Fresh Settings objects are filled through set, so the checkpoint holds its own objects
		 * rather than the canvas's.
		 */
		public Checkpoint(Canvas canvas){
			settings.set(canvas.settings);
			layerSettings = new Layer.Settings[canvas.layers.size()];
			for(int i=0;i<layerSettings.length;i++){
				layerSettings[i] = new Layer.Settings(canvas.layers.get(i).settings.name);
				layerSettings[i].set(canvas.layers.get(i).settings);
			}
		}
		/**
		 * Acts only when assertions are enabled. The layer count is asserted before the loop
		 * indexes canvas layers by the saved count, and each message ends with the caller's cause
		 * text.
		 */
		public void sanity(Canvas canvas, String message) throws AssertionError{
			assert settings.width == canvas.settings.width : "Bad width "+settings.width+"/"+canvas.settings.width+" caused by: "+message;
			assert settings.height == canvas.settings.height : "Bad height "+settings.height+"/"+canvas.settings.height+" caused by: "+message;
			assert settings.activeLayer == canvas.settings.activeLayer : "Bad active layer "+settings.activeLayer+"/"+canvas.settings.activeLayer+" caused by: "+message;
			assert Objects.equals(settings.floatOffset,canvas.settings.floatOffset) : "Bad float offset "+settings.floatOffset+"/"+canvas.settings.floatOffset+" caused by: "+message;
			assert layerSettings.length == canvas.layers.size() : "Bad layer count "+layerSettings.length+"/"+canvas.layers.size()+" caused by: "+message;
			for(int i=0;i<layerSettings.length;i++){
				Layer.Settings saved = layerSettings[i], current = canvas.layers.get(i).settings;
				assert Objects.equals(saved.name,current.name) : "Bad name at "+i+" "+saved.name+"/"+current.name+" caused by: "+message;
				assert saved.visible == current.visible : "Bad visibility at "+i+" "+saved.visible+"/"+current.visible+" caused by: "+message;
				assert saved.opacity == current.opacity : "Bad opacity at "+i+" "+saved.opacity+"/"+current.opacity+" caused by: "+message;
				assert Objects.equals(saved.blendMode,current.blendMode) : "Bad blend mode at "+i+" "+saved.blendMode+"/"+current.blendMode+" caused by: "+message;
			}
		}
	}
	public CanvasEditImpl(Canvas canvas){
		this.canvas = canvas;
		workspace = canvas.man.workspace;
		gl = canvas.gl;
		undoMan = canvas.undoMan;
		// Each edit takes its id once, here, and keeps it for its file name.
		id = undoMan.getNextEditID();
	}
	
	@Override public Canvas getCanvas(){return canvas;}
	
	public abstract String getName();
	@Override
	public long getID(){
		return id;
	}
	
	protected File getSourceFile(){
		// E.g. id 42 gives "source42.dat" inside the undo manager's directory.
		return new File(undoMan.dir, "source"+id+".dat");
	}
	
	@Override
	public String toString(){
		return getName();
	}
}
