/*
 * Unchecked exception raised when a required plugin type cannot be obtained.
 */
package owg.y4.plugins;

public class MissingDependencyException extends RuntimeException {

public MissingDependencyException(String string) {super(string);}

}
