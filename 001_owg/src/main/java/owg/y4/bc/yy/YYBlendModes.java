/*
 * Plugs a set of GLSL blend shaders into the blend-mode plugin system and translates each
 * BlendMode constant into a shader. The shader fields are built first, then the values array lists
 * nine of them. The constructor fills blendModeMap from BlendMode keys to shaders drawn from this
 * class, CoreBlendModes and BlendingMode, and indexes values by id name in byName. getBlendModes
 * exposes values and getBlendMode looks a name up in byName.
 */
package owg.y4.bc.yy;

import java.util.HashMap;

import owg.y4.bc.yiffyaff.BlendingMode;
import owg.y4.blendmodes.BlendModeCategory;
import owg.y4.blendmodes.BlendModePlugin;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.blendmodes.BlendModeShaderImpl;
import owg.y4.blendmodes.BlendModeShaderSource;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class YYBlendModes extends PluginImpl implements BlendModePlugin
{
	/**
	 * Each snippet sets fragColor from the src and dst colors; e.g. SRC_OVER_PRE with src.a = 0.5
	 * and dst.a = 1 gives fragColor.a = 0.5 + 1*0.5 = 1, so src.rgb + dst.rgb*0.5 is divided by 1.
	 */
	public final BlendModeShaderImpl 
			SRC_OVER_PRE = new BlendModeShaderImpl(
					BlendModeCategory.COMPOSITING, false,
					YYBlendModes.class, "SRC_OVER_PRE", new BlendModeShaderSource(
							"Premultiplied Normal", 
							"fragColor.a = src.a + dst.a * (1.0-src.a);\n"
							+ "fragColor.rgb = (src.rgb + dst.rgb*dst.a * (1.0-src.a)) / fragColor.a;"
			)),
			DST_OVER_PRE = new BlendModeShaderImpl(
					BlendModeCategory.COMPOSITING, false,
					YYBlendModes.class, "DST_OVER_PRE", new BlendModeShaderSource(
							"Premultiplied Behind",
							"fragColor.a = dst.a + src.a * (1.0-dst.a);\n"
							+ "fragColor.rgb = (dst.rgb + src.rgb*src.a * (1.0-dst.a)) / fragColor.a;"
			)),
			ADD_RGBA = new BlendModeShaderImpl(
					BlendModeCategory.ARITHMETIC, false,
					YYBlendModes.class, "ADD_RGBA", new BlendModeShaderSource(
							"Add RGBA",
							"fragColor = dst + src*vec4(src.aaa, 1.0);"
			)),
			SUBTRACT_RGBA = new BlendModeShaderImpl(
					BlendModeCategory.ARITHMETIC, false,
					YYBlendModes.class, "SUBTRACT_RGBA", new BlendModeShaderSource(
							"Subtract RGBA", 
							"fragColor = dst - src*vec4(src.aaa, 1.0);"
			)),
			MULTIPLY_RGBA = new BlendModeShaderImpl(
					BlendModeCategory.ARITHMETIC, true,
					YYBlendModes.class, "MULTIPLY_RGBA", new BlendModeShaderSource(
							"Multiply RGBA",
							"fragColor = mix(dst, src*dst, src.a);"
			)),
			MAX_RGBA = new BlendModeShaderImpl(
					BlendModeCategory.ARITHMETIC, false,
					YYBlendModes.class, "MAX_RGBA", new BlendModeShaderSource(
							"Max RGBA",
							"fragColor = mix(dst, max(dst, src), src.a);"
			)),
			MIN_RGBA = new BlendModeShaderImpl(
					BlendModeCategory.ARITHMETIC, true,
					YYBlendModes.class, "MIN_RGBA", new BlendModeShaderSource(
							"Min RGBA",
							"fragColor = mix(dst, min(dst, src), src.a);"
			)),
			REPLACE_ALPHA = new BlendModeShaderImpl(
					BlendModeCategory.COLORS, true,
					YYBlendModes.class, "REPLACE_ALPHA", new BlendModeShaderSource(
							"Alpha",
							"fragColor = vec4(dst.rgb, src.a);"
			)),
			ALPHA_MASK = new BlendModeShaderImpl(
					BlendModeCategory.COMPOSITING, true,
					YYBlendModes.class, "ALPHA_MASK", new BlendModeShaderSource(
							"Alpha Mask",
							"fragColor = dst * vec4(1.0, 1.0, 1.0, src.a);"
			)),
			MULTIPLY_INVERSE = new BlendModeShaderImpl(
					BlendModeCategory.ARITHMETIC, false,
					YYBlendModes.class, "MULTIPLY_INVERSE", new BlendModeShaderSource(
							"Multiply 1-RGB",
							"fragColor.rgb = dst.rgb*(vec3(1.0) - src.a*src.rgb);\n" +
							"fragColor.a = dst.a;"
			)),
			WEAK_BRIGHTEN = new BlendModeShaderImpl(
					BlendModeCategory.PHOTOGRAPHY, false,
					YYBlendModes.class, "WEAK_BRIGHTEN", new BlendModeShaderSource(
							"Weak Brighten",
							"fragColor = dst + src*dst*vec4(src.aaa, 0.0);"
			));
	
	/**
	 * Keyed by BlendMode value equality; KEEP maps to null, so get returns null both for KEEP and
	 * for an unmapped mode, and only containsKey tells them apart.
	 */
	public final HashMap<BlendMode, BlendModeShader> blendModeMap;
	/**
	 * Holds only the shaders listed in values, keyed by their id name.
	 */
	public final HashMap<String, BlendModeShaderImpl> byName;

	/**
	 * Must stay below the shader fields, since instance initializers run in textual order and an
	 * earlier place would store nulls. MULTIPLY_RGBA and ALPHA_MASK are not listed, so they are
	 * reachable only through blendModeMap.
	 */
	protected final BlendModeShaderImpl[] values = new BlendModeShaderImpl[] {
			SRC_OVER_PRE, DST_OVER_PRE, 
			ADD_RGBA, SUBTRACT_RGBA, 
			MAX_RGBA, MIN_RGBA,
			MULTIPLY_INVERSE, WEAK_BRIGHTEN,
			REPLACE_ALPHA
	};

	public YYBlendModes()
	{ 
		blendModeMap = new HashMap<BlendMode, BlendModeShader>();
		// Several keys share one shader: ERASE serves three modes, and SRC_OVER, DST_OVER and
		// ALPHA_MASK serve two each. A put whose key equals an earlier one replaces that value.
		blendModeMap.put(BlendMode.NORMAL, CoreBlendModes.SRC_OVER);
		blendModeMap.put(BlendMode.PREMULTIPLIED, SRC_OVER_PRE);
		blendModeMap.put(BlendMode.ADD_RGB, BlendingMode.ADD);
		blendModeMap.put(BlendMode.ADD_ALL, ADD_RGBA);
		blendModeMap.put(BlendMode.SUBTRACT_RGB, BlendingMode.SUBTRACT);
		blendModeMap.put(BlendMode.SUBTRACT_ALL, SUBTRACT_RGBA);
		blendModeMap.put(BlendMode.SUBTRACT_ALPHA_KEEP_RGB, CoreBlendModes.ERASE);
		blendModeMap.put(BlendMode.MULTIPLY_RGB, BlendingMode.MULTIPLY);
		blendModeMap.put(BlendMode.MULTIPLY_REVERSE_RGB, MULTIPLY_INVERSE);
		blendModeMap.put(BlendMode.MAX_ALL, MAX_RGBA);
		blendModeMap.put(BlendMode.MAX_RGB, BlendingMode.LIGHTEN);
		blendModeMap.put(BlendMode.MIN_ALL, MIN_RGBA);
		blendModeMap.put(BlendMode.MIN_RGB, BlendingMode.DARKEN);
		blendModeMap.put(BlendMode.INVERT, BlendingMode.EXCLUSION);
		blendModeMap.put(BlendMode.DST_OVER, CoreBlendModes.DST_OVER);
		blendModeMap.put(BlendMode.ADD_RGB_BEHIND, CoreBlendModes.DST_OVER);
		blendModeMap.put(BlendMode.DST_OVER_PREMULTIPLIED, DST_OVER_PRE);
		blendModeMap.put(BlendMode.REPLACE, CoreBlendModes.REPLACE);
		blendModeMap.put(BlendMode.REPLACE_RED, BlendingMode.RED);
		blendModeMap.put(BlendMode.REPLACE_GREEN, BlendingMode.GREEN);
		blendModeMap.put(BlendMode.REPLACE_BLUE, BlendingMode.BLUE);
		blendModeMap.put(BlendMode.SET_ALPHA, REPLACE_ALPHA);
		blendModeMap.put(BlendMode.REPLACE_RGB_BLEND_ALPHA, CoreBlendModes.SRC_OVER);
		// Stored with a null value rather than left out, so containsKey reports it as mapped.
		blendModeMap.put(BlendMode.KEEP, null);
		blendModeMap.put(BlendMode.MULTIPLY, MULTIPLY_RGBA);
		blendModeMap.put(BlendMode.MULTIPLY_ALPHA_ALL, ALPHA_MASK);
		blendModeMap.put(BlendMode.MULTIPLY_ALPHA_KEEP_RGB, ALPHA_MASK);
		blendModeMap.put(BlendMode.MULTIPLY_REVERSE_ALPHA_KEEP_RGB, CoreBlendModes.ERASE);
		blendModeMap.put(BlendMode.MULTIPLY_REVERSE_ALPHA_ALL, CoreBlendModes.ERASE);
		blendModeMap.put(BlendMode.BRIGHTEN_RGB, WEAK_BRIGHTEN);
		byName = new HashMap<String, BlendModeShaderImpl>();
		// A later shader with the same idName would replace an earlier one in byName.
		for(BlendModeShaderImpl bm : values) 
			byName.put(bm.id().idName, bm);
	}

	/**
	 * Returns the values array itself, so a caller writing into it changes what later calls
	 * return.
	 */
	@Override
	public BlendModeShader[] getBlendModes() 
	{ return values; }

	@Override
	public double getBlendModeOrder() 
	{ return 1.0; }

	@Override
	public BlendModeShader getBlendMode(String name) 
	{
		// Any name missing from byName, including the two shaders not in values, throws instead of
		// returning null.
		BlendModeShaderImpl r = byName.get(name);
		if(r == null)
			throw new IllegalArgumentException("No such blend mode: " + name);
		return r;
	}
}
