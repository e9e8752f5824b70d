package owg.y4.canvas;

/** The functions that dragging the canvas window with the mouse can perform. */
public enum WindowDragFunction {
	/**
	 * Drag mode applied by the mouse; the declaration order fixes each constant's ordinal.
	 */
	MOVE,
	ROTATE,
	ZOOM;
}
