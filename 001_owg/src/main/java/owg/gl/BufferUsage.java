/*
 * Each constant holds the raw int that buffer constructors receive as usage.value.
 */
package owg.gl;

/** Usage hints for glBufferData. */
public enum BufferUsage
{
	STREAM_DRAW(35040),
	STREAM_READ(35041),
	STATIC_DRAW(35044);

	public final int value;

	private BufferUsage(int value)
	{
		this.value = value;
	}
}
