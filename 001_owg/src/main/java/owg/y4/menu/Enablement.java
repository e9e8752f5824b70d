package owg.y4.menu;

/**
 * A test the evaluates whether a menu item is allowed to be activated.
 */
public interface Enablement {
    /**
     * Test whether an {@link Enablement} is active.
     * 
     * @param test The test to run.
     * @return True if the action is enabled (the test is null or passed), false
     *         otherwise.
     */
    public static boolean test(Enablement test) { 
    	// A missing test counts as enabled. Otherwise the action is enabled only when test returns
    	// null.
    	return test == null || test.test() == null;
    }
    
	/**
	 * Determine whether the action is enabled
	 * 
	 * @return null if the action is enabled, otherwise a human-readable description
	 *         of why it is not.
	 */
	public String test();

	
}
