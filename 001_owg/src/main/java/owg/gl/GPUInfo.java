/*
 * Queries the vendor, renderer and GLSL version strings, and the major version, minor version and
 * maximum texture size, from the given context in the constructor, keeping them in public fields;
 * print() writes them to standard output.
 */
package owg.gl;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES3;

/** Facts about the GL implementation, read once on construction. */
public class GPUInfo
{
	public String gpuVendor, gpuName, glslVersion;
	public int majorVersion, minorVersion, maxTextureSize;

	public GPUInfo(GL gl)
	{
		gpuVendor = gl.glGetString(GL.GL_VENDOR);
		gpuName = gl.glGetString(GL.GL_RENDERER);
		glslVersion = gl.glGetString(GL2ES3.GL_SHADING_LANGUAGE_VERSION);
		// One three-slot array receives all three integer queries, each written at its own offset.
		final int[] v = new int[3];
		gl.glGetIntegerv(GL2ES3.GL_MAJOR_VERSION, v, 0);
		gl.glGetIntegerv(GL2ES3.GL_MINOR_VERSION, v, 1);
		gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, v, 2);
		majorVersion = v[0];
		minorVersion = v[1];
		maxTextureSize = v[2];
	}

	public void print()
	{
		System.out.println("GL version: " + majorVersion + "." + minorVersion);
		System.out.println("GPU vendor: " + gpuVendor);
		System.out.println("GPU name: " + gpuName);
		System.out.println("GLSL version: " + glslVersion);
		System.out.println("Max texture size: " + maxTextureSize);
	}
}
