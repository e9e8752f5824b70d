/*
 * apply looks up the uniform's location by name in the given program on every call. It calls the
 * subclass's upload only when that location is not -1, so one parameter object can be applied to
 * programs that have the uniform and to programs that lack it. Each nested class fixes one
 * glUniform call: the e classes pass their fields, and the v classes pass count, array and offset.
 * Values are read at apply time, not at set, so whatever the fields or the referenced array hold
 * then is what reaches the program. Each set returns this for chaining.
 */
package owg.gl.shaderparam;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shader.ShaderProgram;

/**
 * A uniform value. F = float, I = int; 1 to 4 components; e = single value held in the public
 * fields x, y, z, w (read when applied, so they may be written directly); v = array of count
 * values read from an array at offset (kept by reference). Each applies only if the program has
 * the uniform.
 */
public abstract class UniformParam implements ShaderParameter
{
	/**
	 * Matched exactly, case included, both by covers and by the location lookup in apply.
	 */
	protected final String uniformName;

	protected UniformParam(String uniformName)
	{
		this.uniformName = uniformName;
	}

	@Override
	public boolean covers(Type type, String name)
	{
		// Only plain uniforms match; a uniform block or vertex attribute with the same name is not
		// covered. A null name throws NullPointerException here.
		return type == Type.UNIFORM && name.equals(uniformName);
	}

	@Override
	public void apply(GL2GL3 gl, ShaderProgram program, BindingPoints bindingPoints)
	{
		// GL reports -1 for a name that is absent from or inactive in the linked program, so such
		// a uniform makes apply a no-op rather than a GL error.
		final int location = program.getUniformLocation(uniformName);
		if(location > -1)
			upload(gl, location);
	}

	/**
	 * Called only with the program in use and a real location; each implementation issues exactly
	 * one glUniform call.
	 */
	protected abstract void upload(GL2GL3 gl, int location);

	public static class F1e extends UniformParam
	{
		public float x;

		public F1e(String uniformName) { super(uniformName); }

		public F1e set(float x) { this.x = x; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform1f(location, x); }
	}

	public static class F2e extends UniformParam
	{
		public float x, y;

		public F2e(String uniformName) { super(uniformName); }

		public F2e set(float x, float y) { this.x = x; this.y = y; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform2f(location, x, y); }
	}

	public static class F3e extends UniformParam
	{
		public float x, y, z;

		public F3e(String uniformName) { super(uniformName); }

		public F3e set(float x, float y, float z) { this.x = x; this.y = y; this.z = z; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform3f(location, x, y, z); }
	}

	public static class F4e extends UniformParam
	{
		public float x, y, z, w;

		public F4e(String uniformName) { super(uniformName); }

		public F4e set(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform4f(location, x, y, z, w); }
	}

	public static class F1v extends UniformParam
	{
		/**
		 * count is the number of uniform elements, not of floats: an nv class reads count times n
		 * values starting at offset.
		 */
		protected int count, offset;
		protected float[] v;

		public F1v(String uniformName) { super(uniformName); }

		/**
		 * Stores the array itself, not a copy, so later writes to it are uploaded at the next
		 * apply.
		 */
		public F1v set(int count, float[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform1fv(location, count, v, offset); }
	}

	public static class F2v extends UniformParam
	{
		protected int count, offset;
		protected float[] v;

		public F2v(String uniformName) { super(uniformName); }

		public F2v set(int count, float[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform2fv(location, count, v, offset); }
	}

	public static class F3v extends UniformParam
	{
		protected int count, offset;
		protected float[] v;

		public F3v(String uniformName) { super(uniformName); }

		public F3v set(int count, float[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform3fv(location, count, v, offset); }
	}

	public static class F4v extends UniformParam
	{
		protected int count, offset;
		protected float[] v;

		public F4v(String uniformName) { super(uniformName); }

		/**
		 * For example set(2, v, 4) makes upload send v[4] through v[11] as two vec4 elements; v
		 * must hold at least offset + 4*count values when applied.
		 */
		public F4v set(int count, float[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform4fv(location, count, v, offset); }
	}

	/**
	 * Also fits a sampler uniform, which receives its texture unit index through glUniform1i.
	 */
	public static class I1e extends UniformParam
	{
		public int x;

		public I1e(String uniformName) { super(uniformName); }

		public I1e set(int x) { this.x = x; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform1i(location, x); }
	}

	public static class I2e extends UniformParam
	{
		public int x, y;

		public I2e(String uniformName) { super(uniformName); }

		public I2e set(int x, int y) { this.x = x; this.y = y; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform2i(location, x, y); }
	}

	public static class I3e extends UniformParam
	{
		public int x, y, z;

		public I3e(String uniformName) { super(uniformName); }

		public I3e set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform3i(location, x, y, z); }
	}

	public static class I4e extends UniformParam
	{
		public int x, y, z, w;

		public I4e(String uniformName) { super(uniformName); }

		public I4e set(int x, int y, int z, int w) { this.x = x; this.y = y; this.z = z; this.w = w; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform4i(location, x, y, z, w); }
	}

	public static class I1v extends UniformParam
	{
		protected int count, offset;
		/**
		 * Referenced like the float arrays; v must hold offset + count values when applied.
		 */
		protected int[] v;

		public I1v(String uniformName) { super(uniformName); }

		public I1v set(int count, int[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform1iv(location, count, v, offset); }
	}

	public static class I2v extends UniformParam
	{
		protected int count, offset;
		protected int[] v;

		public I2v(String uniformName) { super(uniformName); }

		public I2v set(int count, int[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform2iv(location, count, v, offset); }
	}

	public static class I3v extends UniformParam
	{
		protected int count, offset;
		protected int[] v;

		public I3v(String uniformName) { super(uniformName); }

		public I3v set(int count, int[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform3iv(location, count, v, offset); }
	}

	public static class I4v extends UniformParam
	{
		protected int count, offset;
		protected int[] v;

		public I4v(String uniformName) { super(uniformName); }

		public I4v set(int count, int[] v, int offset) { this.count = count; this.v = v; this.offset = offset; return this; }

		@Override
		protected void upload(GL2GL3 gl, int location) { gl.glUniform4iv(location, count, v, offset); }
	}
}
