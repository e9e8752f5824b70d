/*
 * Defines a fixed set of GLSL fragment snippets that each compute fragColor from a src and a dst
 * colour, and gives each a category and a display name. A constant's fragment sources are either
 * one snippet, or a shared utility file under shaders/ followed by a snippet whose externs
 * forward-declare that file's functions. getProgram puts the vertex shader first, then the
 * caller's src and dst functions, then these sources, and asks the ShaderPlugin for the program.
 * Constant order matters, because YiffyaffBlendModes drops the first constant by position.
 */
package owg.y4.bc.yiffyaff;

import com.jogamp.opengl.GLException;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSource;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.blendmodes.BlendModeCategory;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.blendmodes.BlendModeShaderSource;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.resource.ShaderPlugin;

public enum BlendingMode implements BlendModeShader {
	/**
	 * Reuses the core SRC_OVER fragment sources through the varargs constructor. It must stay
	 * first, because YiffyaffBlendModes skips index 0 rather than looking it up by name.
	 */
	@Deprecated NORMAL(BlendModeCategory.COMPOSITING, "Normal", CoreBlendModes.SRC_OVER.fragShaders),
	/**
	 * Alpha follows the over rule: with src.a = 0.5 and dst.a = 0.5 the result is 0.5 + 0.5*0.5 =
	 * 0.75.
	 */
	AVERAGE(BlendModeCategory.ARITHMETIC, "Weighted Average", "fragColor.rgb = mix(dst.rgb, src.rgb, src.a);\nfragColor.a = src.a + dst.a * (1.0-src.a);"),
	MULTIPLY(BlendModeCategory.ARITHMETIC, "Multiply", "fragColor.rgb = mix(dst.rgb, src.rgb*dst.rgb, src.a);\nfragColor.a = dst.a;"),
	/**
	 * src.rgb is scaled by src.a before inversion instead of being blended with mix, so with src.a
	 * = 0 the result is 1 - 1*(1 - dst) = dst.
	 */
	SCREEN(BlendModeCategory.ARITHMETIC, "Screen", "fragColor.rgb = vec3(1.0) - (vec3(1.0) - src.rgb*src.a) * (vec3(1.0) - dst.rgb);\nfragColor.a = dst.a;"),
	DARKEN(BlendModeCategory.ARITHMETIC, "Min RGB", "fragColor.rgb = mix(dst.rgb, min(src.rgb, dst.rgb), src.a);\nfragColor.a = dst.a;"),
	LIGHTEN(BlendModeCategory.ARITHMETIC, "Max RGB", "fragColor.rgb = mix(dst.rgb, max(src.rgb, dst.rgb), src.a);\nfragColor.a = dst.a;"),
	/**
	 * val packs the 0.5 threshold, the factor 2.0 and 1.0, and lt tests dst. With dst 0.25 and src
	 * 0.5, low = 2*0.5*0.25 = 0.25 is picked. With dst 0.75, high = 2*1.25 - 0.75 - 1 = 0.75 is
	 * picked. mix on a bvec3 takes low where lt is true.
	 */
	OVERLAY(BlendModeCategory.PHOTOGRAPHY, "Overlay",
			"const vec3 val = vec3(0.5, 2.0, 1.0);\nbvec3 lt = lessThan(dst.rgb, val.xxx);\nvec3 low = src.rgb*dst.rgb*val.yyy;\nvec3 high = (src.rgb+dst.rgb)*val.yyy - low - val.zzz;\nfragColor.rgb = mix(dst.rgb, mix(high, low, lt), src.a);\nfragColor.a = dst.a;"),
	/**
	 * Same formula as OVERLAY, but the 0.5 threshold is tested on src instead of dst.
	 */
	HARD_LIGHT(BlendModeCategory.PHOTOGRAPHY, "Hard Light",
			"const vec3 val = vec3(0.5, 2.0, 1.0);\nbvec3 lt = lessThan(src.rgb, val.xxx);\nvec3 low = src.rgb*dst.rgb*val.yyy;\nvec3 high = (src.rgb+dst.rgb)*val.yyy - low - val.zzz;\nfragColor.rgb = mix(dst.rgb, mix(high, low, lt), src.a);\nfragColor.a = dst.a;"),
	/**
	 * Alpha is the union src.a + dst.a - src.a*dst.a, for example 0.5 and 0.5 give 0.75. The modes
	 * that follow reuse this rule.
	 */
	DIFFERENCE(BlendModeCategory.ARITHMETIC, "Difference", "fragColor.rgb = mix(dst.rgb, abs(src.rgb-dst.rgb), src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	NEGATION(BlendModeCategory.PHOTOGRAPHY, "Negation", "fragColor.rgb = mix(dst.rgb, vec3(1.0)-abs(vec3(1.0)-src.rgb-dst.rgb), src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	EXCLUSION(BlendModeCategory.ARITHMETIC, "Invert", "fragColor.rgb = mix(dst.rgb, src.rgb+dst.rgb - 2.0*src.rgb*dst.rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	/**
	 * satDiv is only declared in the externs string. Its body comes from divUtil.glsl, which is
	 * placed before the snippet as a separate source.
	 */
	COLOR_DODGE(BlendModeCategory.PHOTOGRAPHY, "Color Dodge", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = satDiv(dst.rgb, vec3(1.0)-src.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	INVERSE_COLOR_DODGE(BlendModeCategory.PHOTOGRAPHY, "Reverse Dodge", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = satDiv(src.rgb, vec3(1.0)-dst.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	/**
	 * Piecewise per channel: where src + dst <= 1 it uses satDiv(0.5*dst, 1 - src), otherwise 1 -
	 * 0.5*(1 - src)/dst with plain division.
	 */
	SOFT_DODGE(BlendModeCategory.PHOTOGRAPHY, "Soft Dodge", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "bvec3 lt = lessThanEqual(src.rgb + dst.rgb, vec3(1.0));\nvec3 low = satDiv(0.5 * dst.rgb, vec3(1.0) - src.rgb);\nvec3 high = vec3(1.0) - 0.5 * (vec3(1.0)-src.rgb) / dst.rgb;\nfragColor.rgb = mix(dst.rgb, mix(high, low, lt), src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	COLOR_BURN(BlendModeCategory.PHOTOGRAPHY, "Color Burn", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = vec3(1.0) - satDiv(vec3(1.0) - dst.rgb, src.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	INVERSE_COLOR_BURN(BlendModeCategory.PHOTOGRAPHY, "Reverse Burn", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = vec3(1.0) - satDiv(vec3(1.0) - src.rgb, dst.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	/**
	 * Mirror of SOFT_DODGE with the roles of src and dst swapped.
	 */
	SOFT_BURN(BlendModeCategory.PHOTOGRAPHY, "Soft Burn", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "bvec3 lt = lessThanEqual(src.rgb + dst.rgb, vec3(1.0));\nvec3 low = satDiv(0.5 * src.rgb, 1.0 - dst.rgb);\nvec3 high = vec3(1.0) - 0.5 * (vec3(1.0)-dst.rgb) / src.rgb;\nfragColor.rgb = mix(dst.rgb, mix(high, low, lt), src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	REFLECT(BlendModeCategory.PHOTOGRAPHY, "Reflect", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = satDiv(dst.rgb*dst.rgb, vec3(1.0) - src.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	GLOW(BlendModeCategory.PHOTOGRAPHY, "Glow", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = satDiv(src.rgb*src.rgb, vec3(1.0) - dst.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	FREEZE(BlendModeCategory.PHOTOGRAPHY, "Freeze", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = vec3(1.0) - satDiv((vec3(1.0) - dst.rgb) * (vec3(1.0) - dst.rgb), src.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	HEAT(BlendModeCategory.PHOTOGRAPHY, "Heat", "divUtil.glsl", "vec3 satDiv(vec3 a, vec3 b);", "vec3 rgb = vec3(1.0) - satDiv((vec3(1.0) - src.rgb) * (vec3(1.0) - src.rgb), dst.rgb);\nfragColor.rgb = mix(dst.rgb, rgb, src.a);\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	/**
	 * The src colour is added after being scaled by its own alpha, and dst alpha is kept.
	 */
	ADD(BlendModeCategory.ARITHMETIC, "Add RGB", "fragColor.rgb = dst.rgb + src.rgb*src.a;\nfragColor.a = dst.a;"),
	SUBTRACT(BlendModeCategory.ARITHMETIC, "Subtract RGB", "fragColor.rgb = dst.rgb - src.rgb*src.a;\nfragColor.a = dst.a;"),
	/**
	 * Adds 2*src - 1 scaled by alpha, so a src of 0.5 leaves dst unchanged, and src 0.75 at alpha
	 * 1 adds 0.5.
	 */
	STAMP(BlendModeCategory.PHOTOGRAPHY, "Stamp", "fragColor.rgb = dst.rgb + (2.0 * src.rgb - 1.0)*src.a;\nfragColor.a = src.a + dst.a - src.a*dst.a;"),
	/**
	 * Copies all of dst first, so only red is replaced by the alpha-weighted blend.
	 */
	RED(BlendModeCategory.COLORS, "Red", "fragColor = dst;\nfragColor.r = src.r*src.a + dst.r*(1.0-src.a);"),
	GREEN(BlendModeCategory.COLORS, "Green", "fragColor = dst;\nfragColor.g = src.g*src.a + dst.g*(1.0-src.a);"),
	BLUE(BlendModeCategory.COLORS, "Blue", "fragColor = dst;\nfragColor.b = src.b*src.a + dst.b*(1.0-src.a);"),
	/**
	 * Converts both colours with the hsvUtil.glsl functions and interpolates only the hue, keeping
	 * dst saturation and value.
	 */
	HUE(BlendModeCategory.COLORS, "Hue", "hsvUtil.glsl", "vec3 hsv2rgb(vec3 c);\nvec3 rgb2hsv(vec3 rgb);\n", "vec3 srcHSV = rgb2hsv(src.rgb);\nvec3 dstHSV = rgb2hsv(dst.rgb);\nfragColor.rgb = hsv2rgb(vec3(srcHSV.x*src.a + dstHSV.x*(1.0-src.a), dstHSV.y, dstHSV.z));\nfragColor.a = dst.a;"),
	SATURATION(BlendModeCategory.COLORS, "Saturation", "hsvUtil.glsl", "vec3 hsv2rgb(vec3 c);\nvec3 rgb2hsv(vec3 rgb);\n", "vec3 srcHSV = rgb2hsv(src.rgb);\nvec3 dstHSV = rgb2hsv(dst.rgb);\nfragColor.rgb = hsv2rgb(vec3(dstHSV.x, srcHSV.y*src.a + dstHSV.y*(1.0-src.a), dstHSV.z));\nfragColor.a = dst.a;"),
	/**
	 * Blends hue and saturation together as one vector but takes value from dst alone.
	 */
	COLOR(BlendModeCategory.COLORS, "Color", "hsvUtil.glsl", "vec3 hsv2rgb(vec3 c);\nvec3 rgb2hsv(vec3 rgb);\n", "vec3 srcHSV = rgb2hsv(src.rgb);\nvec3 dstHSV = rgb2hsv(dst.rgb);\nvec3 blendHSV = srcHSV*src.a + dstHSV*(1.0-src.a);\nfragColor.rgb = hsv2rgb(vec3(blendHSV.x, blendHSV.y, dstHSV.z));\nfragColor.a = dst.a;"),
	LUMINOSITY(BlendModeCategory.COLORS, "Luminosity", "hsvUtil.glsl", "vec3 hsv2rgb(vec3 c);\nvec3 rgb2hsv(vec3 rgb);\n", "vec3 srcHSV = rgb2hsv(src.rgb);\nvec3 dstHSV = rgb2hsv(dst.rgb);\nfragColor.rgb = hsv2rgb(vec3(dstHSV.x, dstHSV.y, srcHSV.z*src.a + dstHSV.z*(1.0-src.a)));\nfragColor.a = dst.a;")
	;

	protected final BlendModeCategory category;
	protected final String friendlyName;
	/**
	 * Public array, handed on by getProgram after the three leading sources.
	 */
	public final ShaderSource[] fragShaders;
	/**
	 * Built once per constant in the constructor.
	 */
	protected final BlendModeID id;

	/**
	 * Wraps one snippet, labelled with the display name, as the only fragment source.
	 */
	BlendingMode(final BlendModeCategory category, final String friendlyName, final String code) {
		this(category, friendlyName, new BlendModeShaderSource(friendlyName, code));
	}
	
	/**
	 * Loads the utility file from shaders/ under Y4.y4.dir and lists it before the snippet that
	 * declares its functions.
	 */
	BlendingMode(final BlendModeCategory category, final String friendlyName, final String util, final String externs, final String code) {
		this(category, friendlyName, new ShaderFile(Y4.y4.dir, "shaders/" + util, ShaderType.FRAGMENT), new BlendModeShaderSource(friendlyName, externs, code));
	}
	
	/**
	 * All constructors end here. The varargs array is stored as passed, so NORMAL holds the
	 * SRC_OVER array itself.
	 */
	BlendingMode(final BlendModeCategory category, final String friendlyName, final ShaderSource ... fragShaders) {
		this.category = category;
		this.friendlyName = friendlyName;
		this.fragShaders = fragShaders;
		// Registers the ID under the plugin class and the constant name, the same name that
		// YiffyaffBlendModes.getBlendMode resolves with valueOf.
		this.id = new BlendModeID(YiffyaffBlendModes.class, name(), this);
	}

	@Override
	public String toString() {
		// String conversion yields the display name, such as "Invert" for EXCLUSION, rather than
		// the constant name.
		return friendlyName;
	}

	@Override
	public BlendModeCategory category() {
		return category;
	}

	@Override
	public BlendModeID id() {
		return id;
	}

	@Override
	public ShaderProgram getProgram(ShaderPlugin shaders, ShaderSource srcFunction, ShaderSource dstFunction) throws GLException {
		// There are three fixed leading slots. COLOR_DODGE, with two fragment sources, gives an
		// array of five.
		final ShaderSource[] sources = new ShaderSource[3 + fragShaders.length];
		// VERTEX_SHADER is not declared here, so it comes from the BlendModeShader interface.
		sources[0] = VERTEX_SHADER;
		sources[1] = srcFunction;
		sources[2] = dstFunction;
		System.arraycopy(fragShaders, 0, sources, 3, fragShaders.length);
		// Building or reusing the program is left to the ShaderPlugin, and a GLException
		// propagates to the caller.
		return shaders.get(sources);
	}

	@Override
	public boolean isDegenerate() {
		// Every constant reports false.
		return false;
	}
}
