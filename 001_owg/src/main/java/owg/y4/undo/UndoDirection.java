/*
 * Direction of an undo step, passed to flush as its cause.
 */
package owg.y4.undo;

public enum UndoDirection
{
	BACKWARD,
	FORWARD
}
