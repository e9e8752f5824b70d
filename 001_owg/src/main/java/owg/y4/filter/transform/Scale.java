/*
 * Holds the settings for scaling canvas layers and registers the Scale menu action, which opens a
 * ScaleEdit on this instance. The nested Filtering enum provides the two ways of drawing a scaled
 * texture. Each draws a quad about a center with per-axis scale factors.
 */
package owg.y4.filter.transform;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.Wrap;
import owg.util.math.Vec2D;
import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.MultiLayerEdit;

public class Scale extends FilterImpl
{
	public static final String NAME = "Scale";

	public static enum Filtering
	{
		NEAREST_NEIGHBOR("Unfiltered")
		{

			// Samples with plain texture lookups, so the quad's texture coordinates are
			// normalized, 0 to 1.
			@Override
			public void render(Workspace workspace, Transform2D tf, Rectangle originalBounds, Vec2D oldCenter, Vec2D newCenter, Vec2D scaleFactors,
					Tex texture)
			{
				final ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");

				tf.translate(newCenter);
				tf.scale(scaleFactors);
				tf.translate(oldCenter.reversed());
				VertexArrayObject vao = Rectangles.build(workspace.gl, BufferUsage.STREAM_DRAW, originalBounds, 0, 0, 1, 1);
				vao.render(shader, tf, ShaderSampler.COLOR.binding(texture));
				vao.dispose();
			}
		},
		AREA_AVERAGING("Smooth")
		{
			@Override
			public void render(Workspace workspace, Transform2D tf, Rectangle originalBounds, Vec2D oldCenter, Vec2D newCenter, Vec2D scaleFactors,
					Tex texture)
			{
				TexSampler sampler = texture.getSampler();
				// Area averaging reads exact texels, so the texture is switched to nearest,
				// clamped sampling for this draw and given its own sampler back afterwards.
				texture.setSampler(new TexSampler(MinFilter.NEAREST, MagFilter.NEAREST, Wrap.CLAMP_TO_EDGE, Wrap.CLAMP_TO_EDGE));

				final ShaderProgram shader;
				if (texture.getInternalFormat().baseFormat().componentCount==1)
				{
					shader = workspace.shaders.get("transform2DTex2D.vert:filter/areaAverageL.frag");
				}
				else
				{
					shader = workspace.shaders.get("transform2DTex2D.vert:filter/areaAverageRGBA.frag");
				}

				tf.translate(newCenter);
				tf.scale(scaleFactors);
				tf.translate(oldCenter.reversed());

				// When shrinking, each output pixel averages a block of about 1/scale texels per
				// axis. For example, scale 0.25 gives a 4×4 block offset by -1.5 so the block is
				// centered. Enlarging gives a 1×1 block with no offset.
				Dimension area = new Dimension(
						Math.max(1, (int)(1/scaleFactors.x)),
						Math.max(1, (int)(1/scaleFactors.y)));
				Vec2D offset = new Vec2D(
						-(area.width-1f)/2,
						-(area.height-1f)/2);

				// This shader takes texel coordinates, so the quad spans the texture's full pixel
				// size instead of 0 to 1.
				VertexArrayObject vao = Rectangles.build(workspace.gl, BufferUsage.STREAM_DRAW, originalBounds, 0, 0, texture.width, texture.height);
				vao.render(
						shader,
						tf,
						ShaderSampler.COLOR.binding(texture),
						ShaderUniform.float2("texOffset", (float)offset.x, (float)offset.y),
						ShaderUniform.int2("texArea", area.width, area.height));

				vao.dispose();

				texture.setSampler(sampler);
			}

		};

		/**
		 * Label shown to the user, which toString also returns.
		 */
		public final String friendlyName;

		Filtering(String friendlyName)
		{
			this.friendlyName = friendlyName;
		}

		@Override
		public String toString()
		{
			return friendlyName;
		}

		public abstract void render(Workspace workspace, Transform2D tf, Rectangle originalBounds, Vec2D oldCenter, Vec2D newCenter, Vec2D scaleFactors,
				Tex texture);
	}

	/**
	 * Defaults used for a new filter: smooth filtering, scale mode, factor 1 on both axes, aspect
	 * kept, all layers.
	 */
	public Filtering filtering = Filtering.AREA_AVERAGING;
	public boolean dominantX = true;
	public boolean scale = true;
	public Vec2D sizeOrScale = new Vec2D(1, 1);
	public boolean keepAspectRatio = true;
	public MultiLayerEdit.Target target = MultiLayerEdit.Target.ALL_LAYERS;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu)
	{
		// The action is enabled only when the canvas manager reports the canvas as editable, and
		// it runs a ScaleEdit on this filter as a transaction.
		new Action(menu.transform, NAME)
			.defaultKeystroke(1, KeyEvent.VK_S)
			.order(1)
			.enablement(canvasManager::ensureCanvasEditable)
			.transaction(canvasManager, c -> new ScaleEdit(c, this));
	}
}
