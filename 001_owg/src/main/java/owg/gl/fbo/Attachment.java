package owg.gl.fbo;

import owg.gl.texture.Tex;

/** One texture image to attach to a framebuffer: a mip level of a 2D texture, or of one layer of an array texture. */
public class Attachment
{
	/** GL_COLOR_ATTACHMENTi */
	public final int attachment;
	/** GL_TEXTURE_2D or GL_TEXTURE_2D_ARRAY */
	public final int texTarget;
	public final int texture;
	public final int level;
	/** The array layer; ignored unless texTarget is GL_TEXTURE_2D_ARRAY. */
	public final int layer;

	public Attachment(int attachment, int texTarget, int texture, int level, int layer)
	{
		this.attachment = attachment;
		this.texTarget = texTarget;
		this.texture = texture;
		this.level = level;
		this.layer = layer;
	}

	public Attachment(AttachmentPoint point, Tex tex)
	{
		this(point.value, tex.target, tex.texture, 0, 0);
	}
}
