/*
 * Each constant sets the OpenGL blend state for drawing new selection coverage onto the existing
 * selection, and its friendly name is what toString shows.
 */
package owg.y4.tool.select;

import com.jogamp.opengl.GL2GL3;

public enum SelectionBlendMode {
	REPLACE("Replace") {
		@Override
		public void apply(GL2GL3 gl) {
			gl.glDisable(GL2GL3.GL_BLEND);
		}
	},
	ADD("Add") {
		@Override
		public void apply(GL2GL3 gl) {
			gl.glEnable(GL2GL3.GL_BLEND);
			gl.glBlendEquation(GL2GL3.GL_FUNC_ADD);
			gl.glBlendFunc(GL2GL3.GL_ONE, GL2GL3.GL_ONE);
		}
	},
	SUBTRACT("Subtract") {
		@Override
		public void apply(GL2GL3 gl) {
			gl.glEnable(GL2GL3.GL_BLEND);
			// Reverse subtract computes destination minus source, so existing coverage 1.0 drawn
			// over with 0.6 leaves 0.4.
			gl.glBlendEquation(GL2GL3.GL_FUNC_REVERSE_SUBTRACT);
			gl.glBlendFunc(GL2GL3.GL_ONE, GL2GL3.GL_ONE);
		}
	},
	MULTIPLY("Multiply") {
		@Override
		public void apply(GL2GL3 gl) {
			gl.glEnable(GL2GL3.GL_BLEND);
			gl.glBlendEquation(GL2GL3.GL_FUNC_ADD);
			// With these factors the result is source times destination, so 0.5 drawn over 0.8
			// leaves 0.4.
			gl.glBlendFunc(GL2GL3.GL_DST_COLOR, GL2GL3.GL_ZERO);
		}
	};

	public final String friendlyName;

	/**
	 * Prepares the OpenGL instance.
	 */
	public abstract void apply(GL2GL3 gl);

	SelectionBlendMode(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@Override
	public String toString() {
		return friendlyName;
	}
}
