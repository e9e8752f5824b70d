/*
 * Plugin contract for previewing, setting and reading colours as HSL.
 */
package owg.y4.color;

import owg.y4.plugins.Plugin;

public interface Palette extends Plugin {
	void previewColor(float[] hsl);
	void setColor(int mode, float[] hsl);
	float[] getColor(int mode, float[] hsl);
}
