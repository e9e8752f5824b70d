package owg.y4.menu;

/**
 * An optional component interface that allows implementing a component that provides
 * generic input-related actions like SELECT_ALL and DELETE.
 */
public interface StandardActionHandler {
	/**
	 * Test whether a menu action would be valid in the current context
	 * 
	 * @param action The {@link StandardAction}
	 * @param description The User-friendly description to use as a prefix in the error message
	 * @return Null if the command is valid, or the appropriate error message
	 */
	public String testEnablement(StandardAction action, String description);
	
	
	/**
	 * Run a given {@link StandardAction} method in this component, such as selecting everything, deleting, copying, pasting etc.
	 * 
	 * @param action The {@link StandardAction}
	 * @return True if the method was handled, false otherwise.
	 */
	public boolean handle(StandardAction action);
}
