/*
 * Rotates the chosen layers, and the floating selection when it is targeted, by the angle in a
 * Rotate filter, rendering each one through a GPU shader. commit works from the pre-edit bounds,
 * centers and textures held by the base class. It first works out the new canvas and selection
 * sizes and the selection's new pixel offset, then redraws or restores each layer, then the
 * selection, and only then resizes the canvas. The edit holds a working copy of the settings and
 * copies it back into the filter before each commit. The options panel edits that copy and calls
 * settingsChanged to redraw the result.
 */
package owg.y4.filter.transform;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import owg.bastardgui.HButton;
import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HExpandingGrid;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.util.math.Modulo;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.MultiLayerEdit;

public class RotateEdit extends TransformEditBase
{
	/**
	 * The filter instance the edit was opened with; it receives every settings change so the
	 * filter keeps the last values used.
	 */
	protected Rotate originalSettings;
	/**
	 * Working copy that the GUI edits and commit reads.
	 */
	protected Rotate currentSettings;

	public RotateEdit(Canvas canvas, Rotate filter)
	{
		super(canvas);

		this.originalSettings = filter;
		this.currentSettings = filter.clone(Rotate.class);
	}

	@Override
	public String getName()
	{
		return "Rotate";
	}

	@Override
	public void settingsChanged()
	{
		// The copy goes into the filter before commit so the filter never lags behind what is
		// drawn.
		originalSettings.copyFrom(currentSettings);
		commit();
	}

	@Override
	protected MultiLayerEdit.Target getTarget()
	{
		return currentSettings.target;
	}

	@Override
	protected void setTarget(MultiLayerEdit.Target t)
	{
		currentSettings.target = t;
	}

	@Override
	public void commit()
	{
		prepareCommit();
		final double angle = currentSettings.getAngle();
		final double c = Trig.cos(angle);
		final double s = Trig.sin(angle);

		// Update the size of the canvas and the current selection
		Vec2D oldCenter = getOldCenter();
		final Dimension newCanvasSize;
		if (currentSettings.target==MultiLayerEdit.Target.ALL_LAYERS)
		{
			// Bounding box of the rotated canvas, |cos|·w + |sin|·h wide and |cos|·h + |sin|·w
			// high, clamped to the texture limit. For example, 100×50 at 90° gives 50×100, and at
			// 45° gives about 106×106. The canvas only grows or turns when all layers rotate.
			newCanvasSize = new Dimension(
					Math.min(canvas.man.maxTextureSize,
							(int)Math.round(Math.abs(c*oldCanvasBounds.getWidth())+Math.abs(s*oldCanvasBounds.getHeight()))),
					Math.min(canvas.man.maxTextureSize,
							(int)Math.round(Math.abs(c*oldCanvasBounds.getHeight())+Math.abs(s*oldCanvasBounds.getWidth()))));
		}
		else
		{
			newCanvasSize = oldCanvasBounds.getSize();
		}
		Point floatOffset = this.getBaseFloatOffset();
		final Dimension newSelectionSize;
		if (floatOffset!=null && appliesTo(canvas.getActiveLayerIndex()))
		{
			if (oldSelectedBounds==null)
			{
				// A float with no selected bounds still needs a non-empty layer, so it gets one
				// pixel.
				newSelectionSize = new Dimension(1, 1);
			}
			else
			{
				newSelectionSize = new Dimension(
						Math.min(canvas.man.maxTextureSize,
								(int)Math.round(Math.abs(c*oldSelectedBounds.getWidth())+Math.abs(s*oldSelectedBounds.getHeight()))),
						Math.min(canvas.man.maxTextureSize,
								(int)Math.round(Math.abs(c*oldSelectedBounds.getHeight())+Math.abs(s*oldSelectedBounds.getWidth()))));
			}
		}
		else
		{
			newSelectionSize = newCanvasSize;
		}

		Vec2D newCenter;
		if (currentSettings.target==MultiLayerEdit.Target.ALL_LAYERS)
		{
			// When the canvas is resized, content pivots into the middle of the new canvas;
			// otherwise it turns in place about the old center.
			newCenter = new Vec2D((double)newCanvasSize.width/2, (double)newCanvasSize.height/2);
		}
		else
		{
			newCenter = oldCenter;
		}
		Vec2D selectionError;
		if (floatOffset!=null && oldSelectedBounds!=null && appliesTo(canvas.getActiveLayerIndex()))
		{
			// The selection center is rotated about the old center and moved to the new one. Its
			// top-left corner is floored to whole pixels, and the dropped fraction (for example fx
			// 10.3 gives offset 10 and error 0.3) is kept so render can undo the rounding.
			Vec2D selectionCenter = new Vec2D(oldSelectedBounds.getCenterX(), oldSelectedBounds.getCenterY());
			selectionCenter = selectionCenter.subbed(oldCenter);
			selectionCenter = selectionCenter.rotated(-angle);
			selectionCenter = selectionCenter.added(newCenter);

			double fx = selectionCenter.x-(double)newSelectionSize.width/2;
			double fy = selectionCenter.y-(double)newSelectionSize.height/2;
			floatOffset.x = (int)Math.floor(fx);
			floatOffset.y = (int)Math.floor(fy);
			selectionError = new Vec2D(fx-floatOffset.x, fy-floatOffset.y);

			canvas.setFloatOffset(floatOffset);
		}
		else
		{
			selectionError = Vec2D.ZERO;
		}

		// Update all layers/images to the new size, modifying only if necessary
		for (int i = 0; i<canvas.layers.size(); i++)
		{
			final int index = i;
			Layer layer = canvas.layers.get(i);

			final boolean modify = appliesTo(i);

			final Dimension newSize;
			// The floating active layer takes the selection's size and rounding error; every other
			// layer takes the canvas size and no error.
			if (floatOffset!=null && canvas.getActiveLayerIndex()==index)
			{
				newSize = newSelectionSize;
			}
			else
			{
				newSize = newCanvasSize;
			}
			final Vec2D error;
			if (floatOffset!=null && canvas.getActiveLayerIndex()==index)
			{
				error = selectionError;
			}
			else
			{
				error = Vec2D.ZERO;
			}

			final Rectangle baseBounds = getBaseBounds(index);
			// Layers outside the target are reallocated only when the canvas size changes;
			// targeted layers are always prepared before they are drawn.
			if (modify || !newSize.equals(layer.getSize()))
			{
				prepareLayer(i, newSize.width, newSize.height);
			}

			final Tex baseTex = getBaseTex(index);

			if (modify)
			{
				layer.draw(tf -> render(tf, baseBounds, oldCenter, newCenter, error, baseTex), null);
				setModified(index, true);
			}
			else if (isModified(index))
			{
				// A layer that an earlier commit with other settings rotated, but that is no
				// longer targeted, is redrawn from its base texture.
				layer.draw(tf -> restoreFunc(tf, baseBounds, baseTex), null);
				setModified(index, false);
			}
		}

		if (appliesTo(canvas.getActiveLayerIndex()))
		{
			// The selection mask is resized and rotated with the same center and error as the
			// floating layer so the two stay aligned.
			canvas.selection.resize(newSelectionSize.width, newSelectionSize.height, null);
			if (oldSelectedBounds!=null)
			{
				assert selectionTex!=null;
				canvas.selection.draw(tf -> render(tf, oldSelectedBounds, oldCenter, newCenter, selectionError, selectionTex), null);
			}

			selectionModified = true;
		}
		else if (selectionModified)
		{
			restoreSelection();
		}

		// The canvas takes its new size only after every layer and the selection already match it.
		canvas.setSize(newCanvasSize.width, newCanvasSize.height);

		assert canvas.integrity();
	}

	protected void render(Transform2D tf, Rectangle2D originalBounds, Vec2D originalCenter, Vec2D newCenter, Vec2D error, Tex tmp)
	{
		final ShaderProgram shader;
		// With interpolation the area-average shader is used with a 1×1 area, picking the
		// single-channel variant for one-component textures.
		if (currentSettings.interpolation)
		{
			if (tmp.getInternalFormat().baseFormat().componentCount==1)
			{
				shader = workspace.shaders.get("transform2DTex2D.vert:filter/areaAverageL.frag");
			}
			else
			{
				shader = workspace.shaders.get("transform2DTex2D.vert:filter/areaAverageRGBA.frag");
			}
		}
		else
		{
			shader = workspace.shaders.get("transform2DTex2D.vert:filter/nearestNeighbor.frag");
		}

		// The transform is read right to left. A point is shifted so the original center is at the
		// origin, rotated, then placed at the new center less the rounding error.
		tf.translate(newCenter.x-error.x, newCenter.y-error.y);
		tf.rotate(-currentSettings.getAngle());
		tf.translate(-originalCenter.x, -originalCenter.y);

		float pad = 0;
		if (currentSettings.interpolation)
		{
			// The quad grows by half a pixel on each side, and its texel coordinates grow by the
			// same amount. Texel-to-position mapping is unchanged, but the interpolated border
			// pixels are covered.
			pad = 0.5f;
			originalBounds = new Rectangle2D.Double(
					originalBounds.getX()-pad,
					originalBounds.getY()-pad,
					originalBounds.getWidth()+2*pad,
					originalBounds.getHeight()+2*pad);
		}

		// Texture coordinates are in texels, running from -pad to size + pad across the quad.
		VertexArrayObject vao = Rectangles.build(
				gl,
				BufferUsage.STREAM_DRAW,
				originalBounds,
				-pad,
				-pad,
				tmp.width+pad,
				tmp.height+pad);

		vao.render(
				shader,
				tf,
				ShaderSampler.COLOR.binding(tmp),
				ShaderUniform.float2("texOffset", 0, 0),
				ShaderUniform.int2("texArea", 1, 1));

		// The vertex array is built for one draw and freed at once.
		vao.dispose();
	}

	/*
	 * GUI Section
	 */

	@Override
	public boolean showEditOptions()
	{
		return true;
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui)
	{
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 3, 5);
		// Column 1 gets the weight so the angle editor takes the spare width.
		grid.xWeights[1] = 1;

		int y = 0;
		grid.add(new HCheckButton(root, "Bilinear Interpolation")
		{
			@Override
			public boolean isChecked()
			{
				return currentSettings.interpolation;
			}

			@Override
			public boolean setChecked(boolean checked)
			{
				currentSettings.interpolation = checked;
				settingsChanged();
				return true;
			}
		}, 0, y, 3, 1);
		y++;

		grid.add(new HText(root, "Angle"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 1d, "##0.##")
		{
			@Override
			public void setValue(double value)
			{
				// Typing only stores the wrapped angle; the image is redrawn once editing ends, in
				// editDone.
				currentSettings.angle = Modulo.mod(value, -360, 360);
			}

			@Override
			public double getValue()
			{
				return currentSettings.angle;
			}

			@Override
			protected void editDone()
			{
				settingsChanged();
			}
		}, 1, y, 2, 1);
		y++;

		grid.add(new HToggleButton(root, "Counterclockwise")
		{
			@Override
			public boolean setChecked(boolean checked)
			{
				currentSettings.counterclockwise = checked;
				settingsChanged();
				return true;
			}

			@Override
			public boolean isChecked()
			{
				return currentSettings.counterclockwise;
			}

			@Override
			public String getText()
			{
				return currentSettings.counterclockwise
						? "Counterclockwise"
						: "Clockwise";
			}
		}, 0, y, 3, 1);
		y++;

		HButton r90 = new HButton(root, workspace.skin.icon("rotate90"), 4, 4)
		{
			@Override
			protected boolean fire()
			{
				// The direction is applied by getAngle, so this button always turns a quarter in
				// the chosen direction. r270 turns three quarters.
				currentSettings.angle = 90;
				settingsChanged();
				// Each preset replaces the angle instead of adding to it, so pressing one twice
				// gives the same result.
				return false;
			}
		};
		HButton r180 = new HButton(root, workspace.skin.icon("rotate180"), 4, 4)
		{
			@Override
			protected boolean fire()
			{
				currentSettings.angle = 180;
				settingsChanged();
				return false;
			}
		};
		HButton r270 = new HButton(root, workspace.skin.icon("rotate270"), 4, 4)
		{
			@Override
			protected boolean fire()
			{
				currentSettings.angle = 270;
				settingsChanged();
				return false;
			}
		};

		// The three preset buttons share one row, each filling its cell, with the cell height
		// taken from the first button.
		HExpandingGrid presets = new HExpandingGrid(root, 3, 3, 1, 1, r90.getPreferredSize().height);
		presets.fillCellWidth = true;
		presets.expandLayoutWidth = true;
		presets.add(r90, -1);
		presets.add(r180, -1);
		presets.add(r270, -1);
		grid.add(presets, 0, y, 3, 1);
		y++;

		grid.add(createApplyToGrid(gui), 0, y, 3, 1);
		y++;

		return grid;
	}
}
