package owg.gl.texture;

import com.jogamp.opengl.GL2GL3;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import owg.gl.DataType;
import owg.gl.ResourceImpl;
import owg.util.observables.Disposable;
import owg.util.observables.DisposableFinalizer;

/**
 * A 2D or 2D array texture. The sampler, swizzle and border colour are state of the texture object itself, so
 * a temporary change is seen by every user until it is put back. Every method binds the texture to its target
 * on the active texture unit and leaves it bound.
 */
public class Tex extends ResourceImpl
{
	public static class Finalizer extends ResourceImpl.FinalizerBase
	{
		public final int[] handle;

		public Finalizer(Disposable d, GL2GL3 gl, String name, int[] handle) { super(d, gl, name); this.handle = handle; }

		@Override
		protected void delete() { gl.glDeleteTextures(1, handle, 0); }
	}


	public final GL2GL3		gl;
	/** The GL target, e.g. GL_TEXTURE_2D. */
	public final int		target;
	/** The GL texture handle. */
	public final int		texture;
	/** The GL internal format. */
	public final int		internalFormat;
	/** Mipmap level count; 1 means no mipmaps. */
	public final int		levels;
	public final TexSize	size;
	/** depth is the layer count: 1 unless this is an array texture. */
	public final int		width, height, depth;

	protected final InternalFormat	format;
	protected TexSampler			sampler;
	protected TexSwizzle			swizzle;
	protected final float[]			borderColor = new float[4];


	/**
	 * Allocates a texture of the given size (size.depth layers for TEXTURE_2D_ARRAY) with undefined contents. With
	 * mipmaps, every level down to 1x1 is allocated, and whole-image uploads regenerate them.
	 */
	public Tex(GL2GL3 gl, TexTarget target, InternalFormat fmt, boolean mipmaps, TexSize size, TexSampler sampler, TexSwizzle swizzle)
	{
		this(gl, null, target, fmt, mipmaps, size, sampler, swizzle);
	}

	public Tex(GL2GL3 gl, String name, TexTarget target, InternalFormat fmt, boolean mipmaps, TexSize size, TexSampler sampler, TexSwizzle swizzle)
	{
		this(gl, name, target.value, genTexture(gl), fmt.value(),
			mipmaps ? 32 - Integer.numberOfLeadingZeros(Math.max(size.width, size.height)) : 1, size, sampler, swizzle);
		for(int l = 0; l < levels; l++)
		{
			final int w = Math.max(1, width >> l), h = Math.max(1, height >> l);
			if(this.target == GL2GL3.GL_TEXTURE_2D_ARRAY)
				gl.glTexImage3D(this.target, l, internalFormat, w, h, depth, 0, fmt.baseFormat().value, fmt.closestType().value, null);
			else
				gl.glTexImage2D(this.target, l, internalFormat, w, h, 0, fmt.baseFormat().value, fmt.closestType().value, null);
		}
	}

	/**
	 * Wraps an existing texture and takes ownership of it: dispose deletes it. The sampler and swizzle are applied
	 * to it.
	 * @param name The name, or null to autogen
	 */
	public Tex(GL2GL3 gl, String name, int glTarget, int textureHandle, int glInternalFormat, int levels, TexSize size, TexSampler sampler, TexSwizzle swizzle)
	{
		super(name);
		this.gl = gl;
		this.target = glTarget;
		this.texture = textureHandle;
		this.internalFormat = glInternalFormat;
		this.format = InternalFormat.of(glInternalFormat);
		this.levels = levels;
		this.size = size;
		this.width = size.width;
		this.height = size.height;
		this.depth = size.depth;

		final int[] handles = {textureHandle};
		addDisposeTask(() -> gl.glDeleteTextures(1, handles, 0));
		if(finalizerExecutor != null)
			DisposableFinalizer.add(this, new Finalizer(this, gl, this.name, handles));

		setSampler(sampler);
		setSwizzle(swizzle);
	}

	protected static int genTexture(GL2GL3 gl)
	{
		final int[] t = new int[1];
		gl.glGenTextures(1, t, 0);
		return t[0];
	}


	public InternalFormat getInternalFormat() { return format; }

	public TexSampler getSampler() { return sampler; }

	public void setSampler(TexSampler s)
	{
		sampler = s;
		gl.glBindTexture(target, texture);
		gl.glTexParameteri(target, GL2GL3.GL_TEXTURE_MIN_FILTER, s.minFilter.value);
		gl.glTexParameteri(target, GL2GL3.GL_TEXTURE_MAG_FILTER, s.magFilter.value);
		gl.glTexParameteri(target, GL2GL3.GL_TEXTURE_WRAP_S, s.s.value);
		gl.glTexParameteri(target, GL2GL3.GL_TEXTURE_WRAP_T, s.t.value);
		gl.glTexParameteri(target, GL2GL3.GL_TEXTURE_WRAP_R, s.r.value);
		// Anisotropy is an extension in GL 3.3; 1 turns it off.
		if(gl.isExtensionAvailable("GL_EXT_texture_filter_anisotropic"))
			gl.glTexParameterf(target, GL2GL3.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.max(1f, s.maxAnisotropy));
	}

	public TexSwizzle getSwizzle() { return swizzle; }

	public void setSwizzle(TexSwizzle s)
	{
		swizzle = s;
		gl.glBindTexture(target, texture);
		gl.glTexParameteriv(target, GL2GL3.GL_TEXTURE_SWIZZLE_RGBA, s.values, 0);
	}

	/** The colour read outside the texture with CLAMP_TO_BORDER; (0,0,0,0) until set. */
	public void setBorderColor(float[] rgba)
	{
		System.arraycopy(rgba, 0, borderColor, 0, 4);
		gl.glBindTexture(target, texture);
		gl.glTexParameterfv(target, GL2GL3.GL_TEXTURE_BORDER_COLOR, borderColor, 0);
	}

	/** Copies the border colour into out, or into a new array if out is null, and returns it. */
	public float[] getBorderColor(float[] out)
	{
		if(out == null)
			out = new float[4];
		System.arraycopy(borderColor, 0, out, 0, 4);
		return out;
	}


	/** Uploads all of level 0 (every layer) from data, and regenerates the mipmaps if there are any. */
	public void setImage(DataFormat fmt, DataType type, Buffer data)
	{
		setImage(0, TexOffset.ZERO, size, fmt, type, data, levels > 1);
	}

	/**
	 * Uploads a region of one level from data, tightly packed rows from data's position, which is not moved. For an
	 * array texture, off.z is the first layer and size.depth the layer count.
	 * @param generateMipmaps Whether to regenerate all levels below the base level afterwards.
	 */
	public void setImage(int level, TexOffset off, TexSize size, DataFormat fmt, DataType type, Buffer data, boolean generateMipmaps)
	{
		gl.glBindTexture(target, texture);
		gl.glPixelStorei(GL2GL3.GL_UNPACK_ALIGNMENT, 1);
		if(target == GL2GL3.GL_TEXTURE_2D_ARRAY)
			gl.glTexSubImage3D(target, level, off.x, off.y, off.z, size.width, size.height, size.depth, fmt.value, type.value, data);
		else
			gl.glTexSubImage2D(target, level, off.x, off.y, size.width, size.height, fmt.value, type.value, data);
		if(generateMipmaps)
			gl.glGenerateMipmap(target);
	}

	/** Uploads a whole image of the texture's size, with 8 or 16 bits per component, into level 0 (layer 0). */
	public void setImage(BufferedImage img)
	{
		final Object px = img.getRaster().getDataElements(0, 0, img.getWidth(), img.getHeight(), null);
		final Buffer data = px instanceof byte[] ? ByteBuffer.wrap((byte[]) px) : ShortBuffer.wrap((short[]) px);
		setImage(0, TexOffset.ZERO, new TexSize(img.getWidth(), img.getHeight()), DataFormat.get(img), DataType.get(img), data, levels > 1);
	}

	/** Reads level 0 (all layers) into out, tightly packed from its position, in the internal format's base format and closest type. */
	public void getImage(Buffer out)
	{
		gl.glBindTexture(target, texture);
		gl.glPixelStorei(GL2GL3.GL_PACK_ALIGNMENT, 1);
		gl.glGetTexImage(target, 0, format.baseFormat().value, format.closestType().value, out);
	}
}
