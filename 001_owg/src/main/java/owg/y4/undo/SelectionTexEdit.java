/*
 * Adds a GPU texture copy of the saved selection region on top of the byte data. The texture is
 * created together with the bytes, rebuilt from the reloaded bytes on undo, and disposed on every
 * flush. restore draws the texture over the edit rectangle of the selection, or clears that area
 * when no region was saved.
 */
package owg.y4.undo;

import com.jogamp.opengl.GL;

import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Selection;

public abstract class SelectionTexEdit extends SelectionEdit
{
	protected Tex selectionTex;

	public SelectionTexEdit(Canvas canvas)
	{
		super(canvas);
	}
	
	@Override
	protected void fetchSelectionData()
	{
		super.fetchSelectionData();
		
		if(selectionDataBounds != null && selectionTex == null)
		{
			// The texture covers exactly the saved selection region and is registered through
			// bindDisposal.
			selectionTex = getLayer().copyTexture(selectionDataBounds);
			bindDisposal(selectionTex);
		}
	}
	
	@Override
	protected void validateRedo()
	{
		fetchSelectionData();
	}
	
	@Override
	protected void validateUndo()
			throws CannotUndoException
	{
		// The superclass call reloads selectionData first, so the texture can be uploaded from it.
		super.validateUndo();
		
		if(selectionTex == null && selectionDataBounds != null)
		{
			Selection layer = getLayer();
			selectionTex = layer.createTexture(selectionDataBounds.width, selectionDataBounds.height);
			selectionTex.setImage(layer.format, layer.type, selectionData);
			bindDisposal(selectionTex);
		}
	}

	@Override
	protected void restore()
	{
		getLayer().draw((transform)->restoreFunc(transform),this.editRect);
	}
	
	protected void restoreFunc(Transform2D transform)
	{
		// With no saved region, the drawn area is cleared to all-zero transparent values.
		if(selectionTex == null)
		{
			gl.glClearColor(0.f,0.f,0.f,0.f);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		}
		else
		{
			ShaderProgram tex2D = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, texCoord0);
			int x, y, w, h;
			// A null edit rectangle means the full canvas.
			if(editRect==null)
			{
				x = 0;
				y = 0;
				w = canvas.getWidth();
				h = canvas.getHeight();
			}
			else
			{
				x = editRect.x;
				y = editRect.y;
				w = editRect.width;
				h = editRect.height;
			}
			// The texture coordinates are offsets from the saved region's origin. With a region at
			// (50,50) of size 50x50 and an edit rectangle of (50,50,50,50), tx0 and ty0 are 0 and
			// tx1 and ty1 are 1.
			float tx0=(float)(x - selectionDataBounds.x) / (float)selectionTex.width;
			float ty0=(float)(y - selectionDataBounds.y) / (float)selectionTex.height;
			float tx1 = tx0 + (float)w / (float)selectionTex.width;
			float ty1 = ty0 + (float)h / (float)selectionTex.height;
			texCoord0.set(tx0, ty0);
			rectBuilder.vertex(x,    y);
			texCoord0.set(tx1, ty0);
			rectBuilder.vertex(x+w,  y);
			texCoord0.set(tx0, ty1);
			rectBuilder.vertex(x,    y+h);
			texCoord0.set(tx1, ty1);
			rectBuilder.vertex(x+w,  y+h);
		
			rectBuilder.render(tex2D, transform,
					VertexAttribute.COLOR.float4(1,1,1,1),
					ShaderSampler.COLOR.binding(selectionTex));
		}
	}

	@Override
	public void flush(UndoDirection cause)
	{
		super.flush(cause);
		
		// The texture is released on flush, and validateUndo rebuilds it when needed.
		if(selectionTex != null)//memory management
		{
			selectionTex.dispose();
			selectionTex = null;
		}
	}
}
