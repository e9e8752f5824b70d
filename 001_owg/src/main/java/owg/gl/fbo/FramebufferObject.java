package owg.gl.fbo;

import com.jogamp.opengl.GL2GL3;

import owg.gl.ResourceImpl;
import owg.util.observables.Disposable;
import owg.util.observables.DisposableFinalizer;

/** A framebuffer object that renders into textures. */
public class FramebufferObject extends ResourceImpl
{
	public static class Finalizer extends ResourceImpl.FinalizerBase
	{
		public final int[] handle;

		public Finalizer(Disposable d, GL2GL3 gl, String name, int[] handle) { super(d, gl, name); this.handle = handle; }

		@Override
		protected void delete() { gl.glDeleteFramebuffers(1, handle, 0); }
	}


	public final GL2GL3	gl;
	public final int	handle;

	protected Attachment[] attachments = new Attachment[0];


	public FramebufferObject(GL2GL3 gl, Attachment... attachments)
	{
		this.gl = gl;
		final int[] handles = new int[1];
		gl.glGenFramebuffers(1, handles, 0);
		handle = handles[0];
		addDisposeTask(() -> gl.glDeleteFramebuffers(1, handles, 0));
		if(finalizerExecutor != null)
			DisposableFinalizer.add(this, new Finalizer(this, gl, name, handles));

		setAttachments(attachments);
	}


	/**
	 * Replaces all attachments with the given ones, and makes every colour attachment a draw buffer, so fragment
	 * output location i goes to COLORi. Works whether or not this framebuffer is bound: the draw framebuffer
	 * binding is put back afterwards.
	 */
	public void setAttachments(Attachment... a)
	{
		final int[] prev = new int[1];
		gl.glGetIntegerv(GL2GL3.GL_DRAW_FRAMEBUFFER_BINDING, prev, 0);
		gl.glBindFramebuffer(GL2GL3.GL_DRAW_FRAMEBUFFER, handle);

		for(final Attachment old: attachments)
			gl.glFramebufferRenderbuffer(GL2GL3.GL_DRAW_FRAMEBUFFER, old.attachment, GL2GL3.GL_RENDERBUFFER, 0);

		int drawBufferCount = 0;
		for(final Attachment at: a)
		{
			if(at.texTarget == GL2GL3.GL_TEXTURE_2D_ARRAY)
				gl.glFramebufferTextureLayer(GL2GL3.GL_DRAW_FRAMEBUFFER, at.attachment, at.texture, at.level, at.layer);
			else
				gl.glFramebufferTexture2D(GL2GL3.GL_DRAW_FRAMEBUFFER, at.attachment, at.texTarget, at.texture, at.level);
			if(isColourAttachment(at.attachment))
				drawBufferCount = Math.max(drawBufferCount, at.attachment - GL2GL3.GL_COLOR_ATTACHMENT0 + 1);
		}
		if(drawBufferCount > 0)
		{
			final int[] drawBuffers = new int[drawBufferCount];
			for(final Attachment at: a)
				if(isColourAttachment(at.attachment))
					drawBuffers[at.attachment - GL2GL3.GL_COLOR_ATTACHMENT0] = at.attachment;
			// Unused slots stay 0, which is GL_NONE.
			gl.glDrawBuffers(drawBufferCount, drawBuffers, 0);
		}
		attachments = a.clone();

		gl.glBindFramebuffer(GL2GL3.GL_DRAW_FRAMEBUFFER, prev[0]);
	}

	private static boolean isColourAttachment(int attachment)
	{
		return attachment >= GL2GL3.GL_COLOR_ATTACHMENT0 && attachment < GL2GL3.GL_DEPTH_ATTACHMENT;
	}

	public void bind(FramebufferUsage usage)
	{
		gl.glBindFramebuffer(usage.value, handle);
	}

	/** Binds the drawable's own framebuffer to usage (not always 0: GLJPanel renders into a framebuffer object). */
	public void unbind(FramebufferUsage usage)
	{
		gl.glBindFramebuffer(usage.value, usage == FramebufferUsage.DRAW ?
				gl.getContext().getDefaultDrawFramebuffer() : gl.getContext().getDefaultReadFramebuffer());
	}
}
