/*
 * Builds a fragment shader from fixed template text around caller-supplied GLSL. The template
 * declares the fragColor output and the getSrc and getDst prototypes, then the externs, then a
 * main that fetches src and dst before running blendingCode. HSV_FUNC and DIV_FUNC are ready-made
 * prototype strings for externs. Equality and hashing use blendingCode only.
 */
package owg.y4.blendmodes;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shader.ShaderSource;
import owg.gl.shader.ShaderType;
import owg.gl.shader.Shaders;

public class BlendModeShaderSource implements ShaderSource
{
	public static final String HSV_FUNC =
			"vec3 hsv2rgb(vec3 c);\n" + 
			"vec3 rgb2hsv(vec3 rgb);\n"
			;
	
	public static final String DIV_FUNC = "vec3 satDiv(vec3 a, vec3 b);";
	
	protected final String name, externs, blendingCode;
	
	protected static final String
	templatePre = "#version 330 core\nout vec4 fragColor;\nvec4 getSrc();\nvec4 getDst();\n",
	templateMid = "void main()\n{\n\tvec4 src = getSrc();\n\tvec4 dst = getDst();\n",
	templatePost = "\n}"
	;
	
	public BlendModeShaderSource(String name, String blendingCode)
	{
		this(name, "", blendingCode);
	}
	
	public BlendModeShaderSource(String name, String externs, String blendingCode)
	{
		this.name = name;
		this.externs = externs;
		this.blendingCode = blendingCode;
	}
	
	@Override
	public int acquireShader(GL2GL3 gl)
	{
		// The pieces are compiled in this order, so externs come before main and blendingCode runs
		// inside main with src and dst in scope.
		return Shaders.compile(gl, ShaderType.FRAGMENT.value,
				templatePre,
				externs,
				templateMid,
				blendingCode,
				templatePost);
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	@Override
	public int hashCode()
	{
		return blendingCode.hashCode();
	}
	
	/**
	 * Sources with different names or externs but identical blendingCode compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof BlendModeShaderSource)) return false;
		return blendingCode.equals(((BlendModeShaderSource)obj).blendingCode);
	}
}
