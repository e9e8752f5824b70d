/*
 * Auto-loaded plugin that offers every BlendingMode constant except the first, with an order value
 * of 1. Name lookup goes straight to the enum.
 */
package owg.y4.bc.yiffyaff;

import owg.y4.blendmodes.BlendModePlugin;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class YiffyaffBlendModes extends PluginImpl implements BlendModePlugin {

	protected final BlendModeShader[] values;
	public YiffyaffBlendModes() {
		final BlendingMode[] tmp = BlendingMode.values();
		// Skip the deprecated NORMAL mode
		values = new BlendModeShader[tmp.length - 1];
		// Copies from index 1 onward, so the 31 constants become 30 entries.
		System.arraycopy(tmp, 1, values, 0, values.length);
	}

	@Override
	public BlendModeShader[] getBlendModes() {
		// Returns the internal array itself, so callers share it.
		return values;
	}

	@Override
	public double getBlendModeOrder() {
		return 1;
	}

	@Override
	public BlendModeShader getBlendMode(final String name) throws IllegalArgumentException {
		// Matches constant names, not display names. It still resolves NORMAL, and it throws
		// IllegalArgumentException for an unknown name.
		return BlendingMode.valueOf(name);
	}
}
