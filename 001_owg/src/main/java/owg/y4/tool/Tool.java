package owg.y4.tool;

import owg.bastardgui.HComponent;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.observables.Disposable;
import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.WindowDragFunction;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.plugins.MissingDependencyException;
import owg.y4.plugins.Plugin;
import owg.y4.undo.EditSettings;

public interface Tool extends Disposable {
	
	public EditSettings getSettings(); //Null if the tool does not have settings.
	
	public HComponent createOptions(BastardGUI root);
	
	public double getToolOrder();
	
	/**
	 * Zero, negative or above ToolManager.MAX_CONFIGS all make the manager create MAX_CONFIGS
	 * instances of the tool.
	 */
	public default int getMaxConfigs() {
		return 0;
	}
	
	public void update(CanvasGUI gui, Canvas canvas, Vec2D mouse);
	
	public default void render(CanvasGUI gui, Transform2D camera) {
		
	}
	
	//Convenience shortcut
	public default <P extends Plugin> P require(Class<P> pluginClass) throws MissingDependencyException {
		// The concrete class of this tool is named as the owner in the error message.
		return require(this.getClass(), pluginClass);
	}
	
	//Looks up a loaded plugin, failing if it is missing.
	public static <P extends Plugin> P require(Class<? extends Tool> owner, Class<P> pluginClass) throws MissingDependencyException {
		P r = Y4.y4.plugins.getInstance(pluginClass);
		// A missing plugin throws rather than returning null, so callers can use the result
		// directly.
		if (r == null) {
			throw new MissingDependencyException(owner + " requires a plugin of type " + pluginClass + " to be loaded");
		}
		return r; 
	}
	
	//Called when the user switches to a different tool.
	public default void deactivate() {
		
	}
	
	/**
	 * Only mouse button 2 drags the window: modifier mask 0 moves, 2 rotates and 1 zooms. Any
	 * other combination returns null.
	 */
	public default WindowDragFunction getWindowDragFunction(int mb, int mod) {
		if (mb == 2) {
			if (mod == 0) {
				return WindowDragFunction.MOVE;
			}
			if (mod == 2) {
				return WindowDragFunction.ROTATE;
			}
			if (mod == 1) {
				return WindowDragFunction.ZOOM;
			}
		}
		return null;
	}
	
	//Whether the hover on the given canvas may be cleared.
	public boolean canUnhover(Canvas canvas);
	
	public boolean adjustParameter(int parameterIndex, int dir);
	
}
