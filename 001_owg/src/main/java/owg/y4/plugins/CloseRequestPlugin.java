/*
 * Plugin contract for receiving a close request passed as a Runnable.
 */
package owg.y4.plugins;

public interface CloseRequestPlugin extends Plugin {

	void closeRequest(Runnable request);

}
