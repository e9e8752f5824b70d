package owg.y4.window;

/**
 * A simple interface used internally by the {@link Animator} to run each frame
 * of animation. Objects may implement this interface instead of Runnable
 * whenever they can throw exceptions. Handling of thrown exceptions is
 * determined by Animator and will not be handled or relayed back to your
 * calling thread by Animator unless an UncaughtExceptionHandler is used.
 * 
 * @see Animator
 */
public interface AnimatorTask {
	/**
	 * May throw any exception, and Animator's exception handling decides what happens.
	 */
	public void run() throws Exception;
}
