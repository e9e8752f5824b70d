/*
 * Draws a status strip across the workspace: a one-unit brighter band along the top, a background
 * fill below it, and then one line of status text cut to the width. cursor and dragCursor set the
 * text, and render clears it once drawn, so it must be set again every frame to stay visible.
 * getHeight is the font's character height plus the one-unit band.
 */
package owg.y4.gui.workspace;

import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.canvas.CanvasGUI;
import owg.y4.font.SpriteFont;

public class StatusBar {
	public final Workspace workspace;

	public StatusBar(Workspace workspace) {
		this.workspace = workspace;
	}

	//=========================================================================
	// Status Text
	//=========================================================================

	public CharSequence text = null;

	//=========================================================================
	// Actions
	//=========================================================================

	public void render(Transform2D transform, Vec2D workspaceSize) {
		AttribBuilder4F color = new AttribBuilder4F(VertexAttribute.COLOR, 8);
		ModelBuilder2F barBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, 8, new AttribBuilder[]{color});

		color.set(workspace.skin.color("CONTROL_BG").brighter().toFloat(), 0);
		barBuilder.vertex(0.0, 0.0);
		barBuilder.vertex(workspaceSize.x, 0.0);
		barBuilder.vertex(0.0, 1.0);
		barBuilder.vertex(workspaceSize.x, 1.0);
		barBuilder.slice();

		color.set(workspace.skin.color("CONTROL_BG").toFloat(), 0);
		barBuilder.vertex(0.0, 1.0);
		barBuilder.vertex(workspaceSize.x, 1.0);
		barBuilder.vertex(0.0, workspaceSize.y);
		barBuilder.vertex(workspaceSize.x, workspaceSize.y);
		barBuilder.render(workspace.colorTex2DArray, transform, ShaderSampler.COLOR.binding(workspace.textures.noneTexture));

		if (text == null)
			return;

		SpriteFont font = workspace.skin.statusBarFont;
		// Counts how many fixed-width characters fit. For example, a width of 100 with charWidth 8
		// gives 12 characters, and a bar narrower than one character skips the text.
		int maxChars = (int) (workspaceSize.x / font.charWidth);
		if (maxChars == 0)
			return;

		CharSequence truncText;
		if (maxChars >= text.length()) {
			truncText = text;
		} else {
			truncText = text.subSequence(0, maxChars);
		}

		// Places the text one unit to the right and below the top band.
		transform.translate(1.0, 1.0);
		font.render(
			workspace.colorTex2DArray,
			truncText,
			0.0,
			transform,
			VertexAttribute.COLOR.float4(workspace.skin.color("CONTROL_FG").toFloat(), 0),
			ShaderSampler.COLOR.binding(font.texture));

		// Cleared only after a successful draw, so the text lasts one frame unless it is set
		// again.
		this.text = null;
	}

	public double getHeight() {
		return workspace.skin.statusBarFont.charHeight + 1;
	}

	public void cursor( //
		CanvasGUI canvasGUI,
		Vec2D localMouse) {
		text = canvasGUI.getName()
			+ " (" + (int) Math.floor(localMouse.x)
			+ ", " + (int) Math.floor(localMouse.y) + ")";
	}

	public void dragCursor( //
		CanvasGUI canvasGUI,
		Vec2D startCursor,
		Vec2D endCursor //
	) {
		// Coordinates are floored before the difference is taken, so a drag from (2.7, 3.2) to
		// (5.1, 1.9) reports (2, 3) + (3, -2) = (5, 1).
		int x0 = (int) Math.floor(startCursor.x), y0 = (int) Math.floor(startCursor.y);
		int x1 = (int) Math.floor(endCursor.x), y1 = (int) Math.floor(endCursor.y);
		int dx = x1 - x0, dy = y1 - y0;
		text = canvasGUI.getName()
			+ " (" + x0 + ", " + y0 + ")"
			+ " + (" + dx + ", " + dy + ")"
			+ " = (" + x1 + ", " + y1 + ")";
	}
}
