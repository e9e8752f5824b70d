package owg.y4.tool;

import owg.y4.undo.ModifiableEdit;

/**
 * An edit whose state can be transferred to and from a tool manager.
 */
public interface TransferableEdit extends ModifiableEdit{

	/**
	 * The tool class whose configurations copyFrom and copyTo read and write.
	 */
	Class<? extends Tool> getToolType();

	/** Copies state from the given tool configuration in the provided tool manager. */
	void copyFrom(ToolManager man, int toolConfig);
	/** Copies state to the given tool configuration in the provided tool manager. */
	void copyTo(ToolManager man, int toolConfig);

}
