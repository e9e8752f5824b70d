/*
 * Implements an interactive four-corner deform of the active layer's selected pixels. The
 * constructor saves the selection and layer pixels for undo and starts a quad from the selection
 * bounds. update() turns mouse hover and drags into vertex, edge, move, rotate and scale changes
 * of that quad, which go into a local undo manager, while preview() and previewSelection() draw
 * the result and the handles. On deactivation apply() resizes the layer and selection to the
 * quad's bounding box, and applyInternal() redraws both from the swapped-out old textures through
 * the quad from buildQuad(). A later filtering change re-runs applyInternal() on the same source
 * textures.
 */
package owg.y4.filter.transform;

import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL2GL3;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.GLState;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.Wrap;
import owg.util.math.Clamp;
import owg.util.math.Modulo;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.util.simpleundomanager.SimpleUndoManager;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.tool.ActiveEdit;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.PreviewEdit;
import owg.y4.undo.UndoDirection;

public class DeformEdit extends DataEdit<DeformEdit.Data> implements ActiveEdit, PreviewEdit, FilterEdit, ModifiableEdit, StandardActionHandler {
	/**
	 * originalSettings is the filter object passed in; currentSettings is a clone that the options
	 * UI edits, and settingsChanged() copies it back into the original.
	 */
	protected Deform originalSettings,currentSettings;
	/**
	 * Floating offset before the edit, restored by undo(); it may be null, which undo() keeps.
	 */
	protected final Point oldFloating;
	/**
	 * Selection bounds at construction; they size both saved buffers and the layer and selection
	 * that undo() restores.
	 */
	protected final Rectangle dataBounds;
	protected final int layerPixelSize;
	/**
	 * Separate from the canvas-level undo of this edit as a whole: it only holds quad changes made
	 * while the edit is active, and testEnablement() and handle() expose it.
	 */
	protected SimpleUndoManager undo=new SimpleUndoManager(100);

	/**
	 * Four quad corners in canvas coordinates, in the order top right, top left, bottom left,
	 * bottom right; edge i runs from loop[i] to loop[(i+1)%4].
	 */
	protected Vec2D[] loop;
	/**
	 * Operation chosen from the last hover, with the corner or edge index it acts on and the
	 * cursor shown for it; these stay fixed while a drag is in progress.
	 */
	protected Op op;
	protected int opIndex;
	protected Cursor opCursor;
	protected DragState drag=null;

	/**
	 * Set by deactivate(); once true the edit stops previewing and settings changes redraw the
	 * layer directly.
	 */
	protected boolean finished=false;
	protected RenderTextures renderTextures=null;

	@Override protected Data newData() {return new Data();}
	public DeformEdit(Canvas canvas,Deform filter) {
		super(canvas);
		originalSettings=filter;
		currentSettings=filter.clone(Deform.class);

		// copy current transform
		oldFloating=canvas.getFloatOffset();

		dataBounds=canvas.selection.getBounds();

		// The selection buffer is sized at one byte per pixel, the layer buffer at layer.pixelSize
		// bytes per pixel; Data.read() allocates the same sizes.
		data.selectionData=ByteBuffer.allocateDirect(dataBounds.width*dataBounds.height);
		canvas.selection.getPixels(dataBounds,data.selectionData);

		// preserve layer data
		Layer layer=canvas.getActiveLayer();
		layerPixelSize=layer.pixelSize;
		data.layerData=ByteBuffer.allocateDirect(dataBounds.width*dataBounds.height*layer.pixelSize);
		layer.getPixels(dataBounds,data.layerData);

		// build loop
		loop=new Vec2D[4];
		// loop[1] is the top-left corner, and the other three are offset from it by the
		// selection's width and height to match the buildQuad() order.
		loop[1]=new Vec2D(dataBounds.x,dataBounds.y);
		loop[0]=loop[1].added(canvas.selection.getWidth(),0);
		loop[2]=loop[1].added(0,canvas.selection.getHeight());
		loop[3]=loop[1].added(canvas.selection.getWidth(),canvas.selection.getHeight());
	}
	@Override public void commit() {}

	@Override public String getName() {return "Deform";}
	/**
	 * Only the active layer is replaced by the preview, and only until the edit is finished.
	 */
	@Override public boolean appliesTo(int layerIndex) {if (!finished&&layerIndex==canvas.settings.activeLayer) return true; else return false;}
	@Override public void preview(CanvasCompositor compositor,Transform2D transform,Tex dst,float dtx1,float dty1,int layerIndex) {
		Layer layer=canvas.layers.get(layerIndex);
		ShaderProgram tex2D=workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
		ShaderProgram bm=layer.settings.blendMode.getProgram(workspace.shaders);

		// render the bottom layer
		VertexArrayObject vao=Rectangles.build(gl,BufferUsage.STREAM_DRAW,new Rectangle(canvas.getWidth(),canvas.getHeight()),0,0,dtx1,dty1);
		vao.render(tex2D,transform,ShaderSampler.COLOR.binding(dst));
		vao.dispose();
		Tex layerTex=layer.getTexture();

		// render the current layer
		VertexArrayObject quad=buildQuad(gl,dtx1,dty1);
		// The deformed layer is drawn with the layer's own blend mode, sampling the layer texture
		// as source and the composite as destination.
		quad.render(bm,transform,ShaderSampler.SRC.binding(layerTex),ShaderSampler.DST.binding(dst));
		quad.dispose();
	}
	/**
	 * pre: loop is set up
	 * post: returns a vao ready to render to the final texture. The vertexes of the quad must be set up in the following order:
	 * 0:top right, 1:top left, 2:bottom left, 3:bottom right
	 */
	protected VertexArrayObject buildQuad(GL2GL3 gl,float dtx1,float dty1) {
		// compute the distortion for each of the corners from the intersection of the diagonals
		double x1=loop[1].x,y1=loop[1].y;
		double x2=loop[3].x,y2=loop[3].y;
		double x3=loop[2].x,y3=loop[2].y;
		double x4=loop[0].x,y4=loop[0].y;
		// Intersects the diagonal loop[1]–loop[3] with the diagonal loop[2]–loop[0] by the
		// two-line determinant formula; div is zero when the diagonals are parallel, which only
		// happens for a degenerate quad.
		double div=(x1-x2)*(y3-y4)-(y1-y2)*(x3-x4);
		double cX,cY;
		if (div==0) {
			// Falls back to the corner average so that the distances below stay defined.
			cX=(x1+x2+x3+x4)/4d;
			cY=(y1+y2+y3+y4)/4d;
		}
		else {cX=((x1*y2-y1*x2)*(x3-x4)-(x1-x2)*(x3*y4-y3*x4))/div;
			  cY=((x1*y2-y1*x2)*(y3-y4)-(y1-y2)*(x3*y4-y3*x4))/div;
		}
		float d1=(float)Trig.dist(cX,cY,loop[0].x,loop[0].y);
		float d2=(float)Trig.dist(cX,cY,loop[1].x,loop[1].y);
		float d3=(float)Trig.dist(cX,cY,loop[2].x,loop[2].y);
		float d4=(float)Trig.dist(cX,cY,loop[3].x,loop[3].y);

		// Each corner's weight is the full diagonal length over the opposite part. Example: for a
		// square the diagonals cross at the centre, so every d is equal and every p is 2; the q
		// term is then uniform and the mapping stays affine. For a trapezoid the weights differ,
		// so the quad has no seam along the fan's shared diagonal.
		float p1=(d1+d3)/d3;
		float p2=(d2+d4)/d4;
		float p3=(d3+d1)/d1;
		float p4=(d4+d2)/d2;

		// texCoord0 holds homogeneous coordinates (u*q, v*q, 0, q), so dividing by q gives u,v of
		// (1,0), (0,0), (0,1) and (1,1) at the four corners. texCoord1 maps the corner's canvas
		// position into the destination texture, where only the fraction dtx1,dty1 of the texture
		// is in use.
		AttribBuilder4F texCoord0=new AttribBuilder4F(VertexAttribute.TEXTURE_COORDINATE_0,4);
		AttribBuilder2F texCoord1=new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1,4);
		// A triangle fan from loop[0] makes the triangles (0,1,2) and (0,2,3), which share the
		// loop[0]–loop[2] diagonal.
		ModelBuilder2F quadBuilder=new ModelBuilder2F(PrimitiveType.TRIANGLE_FAN,4,new AttribBuilder[]{texCoord0,texCoord1});

		texCoord0.set(p1,0,0,p1);
		texCoord1.set(loop[0].multd(dtx1/canvas.getWidth(),dty1/canvas.getHeight()));
		quadBuilder.vertex(loop[0]);
		texCoord0.set(0,0,0,p2);
		texCoord1.set(loop[1].multd(dtx1/canvas.getWidth(),dty1/canvas.getHeight()));
		quadBuilder.vertex(loop[1]);
		texCoord0.set(0,p3,0,p3);
		texCoord1.set(loop[2].multd(dtx1/canvas.getWidth(),dty1/canvas.getHeight()));
		quadBuilder.vertex(loop[2]);
		texCoord0.set(p4,p4,0,p4);
		texCoord1.set(loop[3].multd(dtx1/canvas.getWidth(),dty1/canvas.getHeight()));
		quadBuilder.vertex(loop[3]);


		return quadBuilder.build(gl,BufferUsage.STREAM_DRAW);
	}
	@Override public void settingsChanged() {
		// Keeps the caller's filter object in step with the UI, and once finished redraws the
		// layer at its current size with the new filtering.
		originalSettings.copyFrom(currentSettings);
		if (finished) applyInternal();
	}

	@Override public boolean update(CanvasGUI gui,Transform2D transform,Vec2D localMouse) {
		// Hover pass: i trails j by one, starting at 3, so every edge i from loop[i] to loop[j] is
		// visited. The same pass sums the centroid and the mean edge length.
		if (drag==null) {
			Vec2D[] edges=new Vec2D[4];
			double[] lengths=new double[4];
			int closestEdge=-1;
			double closestEdgeSqD=Double.MAX_VALUE;
			int closestPoint=-1;
			double closestPointSqD=Double.MAX_VALUE;
			double aDist=0;
			double ax=0,ay=0;
			int i=3;
			for (int j=0;j<4;j++) {
				ax+=loop[i].x;
				ay+=loop[i].y;
				Vec2D offset=localMouse.subbed(loop[i]);
				// check for close vertex
				double pointSqD=offset.sqLen();
				// Because of <= a tie goes to the later corner in the visit order 3,0,1,2.
				if (pointSqD<=closestPointSqD) {
					closestPoint=i;
					closestPointSqD=pointSqD;
				}
				// check for close edge
				edges[i]=loop[j].subbed(loop[i]);
				lengths[i]=edges[i].len();
				// Edges shorter than 1e-5 are skipped, so the normalisation below never divides by
				// about zero. They also add nothing to aDist.
				if (lengths[i]>1e-5) {
					aDist+=lengths[i];
					edges[i]=edges[i].multd(1/lengths[i]);
					double edgeL=offset.dot(edges[i]);
					// Nearest point on the segment: the mouse offset is projected on the unit edge
					// and clamped to [0, length].
					Vec2D edgePoint=loop[i].maded(edges[i],Clamp.clamp(edgeL,0,lengths[i]));
					double edgeSqD=edgePoint.sqDistance(localMouse);
					if (edgeSqD<=closestEdgeSqD) {
						closestEdge=i;
						closestEdgeSqD=edgeSqD;
					}
				} else {
					lengths[i]=0;
					edges[i]=Vec2D.ZERO;
				}
				i=j;
			}
			aDist/=4d;
			ax/=4d;
			ay/=4d;
			{
				// choose the op
				if (closestPointSqD<Trig.sq(aDist/16d)) { // vertex
					op=Op.MOVE_VERTEX;
					opIndex=closestPoint;
					opCursor=workspace.skin.cursors.move;
				} else if (closestEdgeSqD<Trig.sq(aDist/16d)) { // edge
					op=Op.MOVE_EDGE;
					opIndex=closestEdge;
					// Rounds the edge angle to a 45-degree step and adds 2 steps to choose the
					// resize cursor across the edge; the modulo keeps the index within the 8
					// cursors.
					int dir=Modulo.mod(2+(int)Math.round(edges[opIndex].angle()/45d),8);
					opCursor=workspace.skin.cursors.resize[dir];
				} else if (localMouse.sqDistance(ax,ay)<Trig.sq(aDist/5d)) { // move all of the vertexes
					op=Op.MOVE_ALL;
					opCursor=workspace.skin.cursors.move;
				} else if (localMouse.sqDistance(ax,ay)<Trig.sq(aDist/3d)) { // rotate
					op=Op.ROTATE;
					opCursor=workspace.skin.cursors.get("rotate");
				} else { // scale the whole set of vertexes
					op=Op.SCALE;
					opCursor=workspace.skin.cursors.get("resize");
				}
			}

			// A press starts a drag with a copy of the corners and the centroid. Releasing button
			// 3 is the only case where update() returns true.
			if (workspace.mouse.pressing(1)) drag=new DragState(localMouse,loop.clone(),new Vec2D(ax,ay));
			else if (workspace.mouse.releasing(3)) return true;
		}
		if (drag!=null) {
			if (workspace.mouse.releasing(1)) {

				// record the finished drag
				Vec2D[] oldLoop=drag.loop,newLoop=loop.clone();
				// The two lambdas copy the snapshots back into the same array, so loop keeps its
				// identity for every other user of it.
				undo.record(
					()->System.arraycopy(oldLoop,0,loop,0,4),
					()->System.arraycopy(newLoop,0,loop,0,4),
					op.toString()
				);
				drag=null;
			} else {
				switch(op) {
				// Every drag case works from the copy taken at press time plus the total mouse
				// movement, not from step-by-step deltas, so rounding does not build up over a
				// drag.
				case MOVE_VERTEX: loop[opIndex]=drag.loop[opIndex].added(localMouse).subbed(drag.mouseStart); break;
				case MOVE_EDGE:
					loop[opIndex]=drag.loop[opIndex].added(localMouse).subbed(drag.mouseStart);
					int ni=(opIndex+1)%4;
					// Moves the second end of edge opIndex, using the same wrap as the hover pass.
					loop[ni]=drag.loop[ni].added(localMouse).subbed(drag.mouseStart);
					break;
				case MOVE_ALL:
					for (int i=0;i<4;i++) loop[i]=drag.loop[i].added(localMouse).subbed(drag.mouseStart);
					break;
				case SCALE:
					{
						double ref=drag.mouseStart.distance(drag.center);
						// Scaling is the ratio of the current distance to the start distance from
						// the centroid. Example: a start 100 px away and a mouse 150 px away gives
						// 1.5. When the start is under 1 px from the centroid the corners are left
						// as they are.
						if (ref>=1) {
							double scale=localMouse.distance(drag.center)/ref;
							for (int i=0;i<4;i++) loop[i]=drag.center.maded(drag.loop[i].subbed(drag.center),scale);
						}
					}
					break;
				case ROTATE:
					{
						// Turns every corner about the press-time centroid by the change in the
						// mouse's angle around that centroid.
						double angle=localMouse.subbed(drag.center).angle()-drag.mouseStart.subbed(drag.center).angle();
						for (int i=0;i<4;i++) loop[i]=drag.center.added(drag.loop[i].subbed(drag.center).rotated(angle));
					}
					break;
				default: throw new IllegalStateException(""+op);
				}
			}

		}


		workspace.cursor=opCursor;
		return false;
	}


	@Override public void undo() throws CannotUndoException {
		// restore the offset
		validateData();
		// The offset is copied, so later changes to canvas settings cannot change the saved Point.
		canvas.settings.floatOffset=(oldFloating==null)?null:new Point(oldFloating);

		// restore layer data
		Layer layer=canvas.getActiveLayer();
		// Restores the pre-edit size and pixels to both the layer and the selection;
		// validateData() runs first, before the buffers are read.
		layer.resize(dataBounds.width,dataBounds.height,data.layerData);
		// restore selection data
		canvas.selection.resize(dataBounds.width,dataBounds.height,data.selectionData);
		assert canvas.integrity();
	}
	@Override public void redo() {apply();}

	@Override public void deactivate() {
		// pre: the edit has never been finished.
		// finish the filter
		apply();
		validateWrite();
		finished=true;
	}
	@Override public void close() {
		if (!finished) deactivate();
	}
	@Override public void flush(UndoDirection cause) {
		// The source textures are freed after the base flush; a later apply() finds renderTextures
		// null and swaps textures out again.
		super.flush(cause);
		if (renderTextures!=null) {
			renderTextures.dispose();
			renderTextures=null;
		}
	}

	/**
	 * Resizes the layer and selection to the bounds of the deformed quad and draws the deformed contents into them.
	 */
	protected void apply() {
		// Integer bounding box of the corners. Example: x values from 10.4 to 50.2 give x0=10 and
		// a width of 51-10=41.
		double minX=loop[0].x,minY=loop[0].y,maxX=loop[0].x,maxY=loop[0].y;
		for (int i=1;i<4;i++) {
			minX=Math.min(minX,loop[i].x);
			minY=Math.min(minY,loop[i].y);
			maxX=Math.max(maxX,loop[i].x);
			maxY=Math.max(maxY,loop[i].y);
		}
		int x0=(int)Math.floor(minX),y0=(int)Math.floor(minY),newWidth=((int)Math.ceil(maxX))-x0,newHeight=((int)Math.ceil(maxY))-y0;

		// on the first apply, swap the old textures out as render textures; afterwards just resize
		if (renderTextures==null) renderTextures=new RenderTextures(canvas.getActiveLayer().resizeSwap(newWidth,newHeight),canvas.selection.resizeSwap(newWidth,newHeight));
		else {
			Layer layer=canvas.getActiveLayer();
			// Later applies, such as redo(), resize only when the size changed, passing null pixel
			// data, since applyInternal() clears and redraws everything.
			if (layer.getWidth()!=newWidth||layer.getHeight()!=newHeight) layer.resize(newWidth,newHeight,null);
			if (canvas.selection.getWidth()!=newWidth||canvas.selection.getHeight()!=newHeight) canvas.selection.resize(newWidth,newHeight,null);
		}
		// The new layer origin is the box corner, so canvas coordinates of the quad line up with
		// the resized layer.
		canvas.settings.floatOffset=new Point(x0,y0);

		// draw onto the layer and selection
		applyInternal();
		assert canvas.integrity();
	}
	protected void applyInternal() {
		// draw the textures onto the layer
		Layer layer=canvas.getActiveLayer();
		TexSampler sampler;
		// Nearest sampling cannot mix neighbouring texels, so it skips premultiplication.
		if (currentSettings.filtering==Filtering.NEAREST) sampler=TexSampler.NEAREST_CLAMP;
		else {
			// Done at most once per RenderTextures: the old texture is drawn into a new one of the
			// same size, with RGB scaled by alpha and alpha copied, and is then disposed. GLState
			// saves and restores the viewport, blend and scissor state that are changed here.
			if (!renderTextures.premultiplied) {
				// premultiply the layer texture so filtering does not bleed transparent colours
				Tex tmp=renderTextures.layerTex;
				renderTextures.layerTex=layer.createTexture(tmp.width,tmp.height);

				GLState state=new GLState(gl,GLState.VIEWPORT,GLState.BLEND,GLState.SCISSOR);
				canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(renderTextures.layerTex));
				canvas.fbo.bind(FramebufferUsage.DRAW);
				gl.glViewport(0,0,tmp.width,tmp.height);
				gl.glDisable(GL2ES2.GL_SCISSOR_TEST);
				gl.glEnable(GL2ES2.GL_BLEND);
				gl.glBlendEquation(GL2ES2.GL_FUNC_ADD);
				gl.glBlendFuncSeparate(GL2ES2.GL_SRC_ALPHA,GL2ES2.GL_ZERO,GL2ES2.GL_ONE,GL2ES2.GL_ZERO);
				canvas.man.rect.render(canvas.man.tex2D,new Transform2D(),ShaderSampler.COLOR.binding(tmp));
				canvas.fbo.unbind(FramebufferUsage.DRAW);
				tmp.dispose();
				state.restore();

				renderTextures.premultiplied=true;


			}
			if (currentSettings.filtering==Filtering.MIPMAPPED) {
				// generate mipmaps
				if (!renderTextures.mipmaps) {
					gl.glBindTexture(renderTextures.layerTex.target,renderTextures.layerTex.texture);
					gl.glGenerateMipmap(renderTextures.layerTex.target);
					assert renderTextures.layerTex.target==renderTextures.selectionTex.target;
					gl.glBindTexture(renderTextures.selectionTex.target,renderTextures.selectionTex.texture);
					gl.glGenerateMipmap(renderTextures.selectionTex.target);
					gl.glBindTexture(renderTextures.selectionTex.target,0);
					renderTextures.mipmaps=true;
				}
				sampler=new TexSampler(MinFilter.LINEAR_MIPMAP_LINEAR,MagFilter.LINEAR,Wrap.CLAMP_TO_EDGE,Wrap.CLAMP_TO_EDGE,Wrap.CLAMP_TO_EDGE,4);
			} else sampler=TexSampler.LINEAR_CLAMP;
		}
		ShaderProgram bm;
		// The shader follows the premultiplied flag rather than the filter setting. Once the
		// texture is premultiplied it stays so, and the shader undoes it even if NEAREST is chosen
		// later.
		if (renderTextures.premultiplied) bm=CoreBlendModes.REPLACE.getProgram(workspace.shaders,BlendModeShader.UNPREMULTIPLY_SRC,BlendModeShader.DEFAULT_DST);
		else bm=CoreBlendModes.REPLACE.getProgram(workspace.shaders);
		// With dtx1=dty1=1, texCoord1 becomes the corner position divided by the canvas size.
		VertexArrayObject vao=buildQuad(gl,1,1);
		renderTextures.layerTex.setSampler(sampler);
		// Each target is cleared to transparent first, so pixels outside the quad but inside the
		// bounding box come out empty.
		layer.draw(tf->{
			gl.glClearColor(0,0,0,0);
			gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT);
			vao.render(bm,tf,VertexAttribute.COLOR.float4(1f,1f,1f,1f),ShaderSampler.SRC.binding(renderTextures.layerTex));
		},null);
		renderTextures.selectionTex.setSampler(sampler);
		canvas.selection.draw(tf->{
			gl.glClearColor(0,0,0,0);
			gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT);
			vao.render(bm,tf,VertexAttribute.COLOR.float4(1f,1f,1f,1f),ShaderSampler.SRC.binding(renderTextures.selectionTex));
		},null);
		vao.dispose();
	}

	@Override public boolean appliesToSelection() {return !finished;}
	@Override public void previewSelection(Transform2D transform,double angle,int zoom) {
		// Draws the quad outline, plus a circle of radius aDist/4 at the corner centroid as a
		// guide for the move and rotate zones.
		transform.ortho(0,0,canvas.getWidth(),canvas.getHeight(),false);
		ShaderProgram shader=workspace.shaders.get("transform2DTex2D.vert:white.frag");

		ModelBuilder2F lineBuilder=new ModelBuilder2F(PrimitiveType.LINE_LOOP);
		for (Vec2D p:loop) lineBuilder.vertex(p);
		lineBuilder.slice();
		double ax=0,ay=0,aDist=0;
		Vec2D p=loop[3];
		for (Vec2D c:loop) {aDist+=p.distance(c); ax+=p.x; ay+=p.y; p=c;}
		ax/=4; ay/=4; aDist/=4;
		double r=aDist/4;
		// More segments as the quad grows on screen. Example: aDist 160 at scale 1 gives 8+10=18
		// segments.
		int n=8+(int)(aDist*CanvasGUI.getScale(zoom))/16;
		for (int i=0;i<n;i++) {
			double h=Trig.cos(i*360.0/n);
			double v=-Trig.sin(i*360.0/n);
			lineBuilder.vertex(ax+r*h,ay+r*v);
		}

		// The line width is set back to 1 afterwards so that later drawing is not widened.
		gl.glLineWidth(2);
		lineBuilder.render(shader,transform);
		gl.glLineWidth(1);
	}
	@Override public String testEnablement(StandardAction action,String defaultMessage) {
		// A null result enables the action; while active, undo and redo depend only on this edit's
		// local history.
		if (!isActive()) return defaultMessage;
		if (action==StandardAction.UNDO) {
			if (undo.canUndo()) return null;
			else return "Nothing to undo for "+this;
		} else if (action==StandardAction.REDO) {
			if (undo.canRedo()) return null;
			else return "Nothing to redo for "+this;
		} else return defaultMessage;
	}
	@Override public boolean handle(StandardAction action) {
		if (action==StandardAction.UNDO) {
			// Reports true only when the local manager actually undid or redid something.
			if (undo.undo()!=null) return true;
			else return false;
		} else if (action==StandardAction.REDO) {
			if (undo.redo()!=null) return true;
			else return false;
		} else return false;
	}

	@Override public boolean showEditOptions() {return true;}
	@Override public HComponent createEditOptions(BastardGUI gui) {
		HRoot root=gui.root;
		HSizedGrid grid=new HSizedGrid(root,2,1);
		grid.add(new HText(root,"Filtering"),0,0);
		grid.add(new HEnumButton<Filtering>(gui,"Bilinear") {
			@Override protected void setValue(Filtering value) {
				// Goes through settingsChanged() so that a finished edit is redrawn with the new
				// filtering.
				currentSettings.filtering=value;
				settingsChanged();
			}
			@Override protected Filtering getValue() {
				return currentSettings.filtering;
			}

		},1,0);

		return grid;
	}


	/**
	 * State fixed at press time: the mouse start, a copy of the corners and their centroid; every
	 * drag case measures from these.
	 */
	protected static class DragState {
		public Vec2D mouseStart;
		public Vec2D[] loop;
		public Vec2D center;
		public DragState(Vec2D mouseStart,Vec2D[] loop,Vec2D center) {
			super();
			this.mouseStart=mouseStart;
			this.loop=loop;
			this.center=center;
		}
	}
	public static enum Filtering {NEAREST,BILINEAR,MIPMAPPED}

	public static enum Op {MOVE_VERTEX,MOVE_EDGE,MOVE_ALL,SCALE,ROTATE,}

	/**
	 * Saved pixels for undo. write() and read() must use the same order (selection, then layer),
	 * and read() sizes each buffer from dataBounds and layerPixelSize.
	 */
	protected class Data implements DataEdit.Data {
		protected ByteBuffer selectionData,layerData;

		@Override public void write(DeflaterOutputStream out,byte[] buf) throws IOException,InterruptedException {
			write(out,buf,selectionData);
			write(out,buf,layerData);
		}
		@Override public void read(InflaterInputStream in,byte[] buf) throws IOException {
			selectionData=ByteBuffer.allocateDirect(dataBounds.width*dataBounds.height);
			read(in,buf,selectionData);
			layerData=ByteBuffer.allocateDirect(dataBounds.width*dataBounds.height*layerPixelSize);
			read(in,buf,layerData);
		}

	}
	/**
	 * Source textures taken from the layer and selection on the first apply(). The two flags
	 * record one-time premultiply and mipmap work so that applyInternal() does not repeat it.
	 */
	protected class RenderTextures {
		public Tex selectionTex,layerTex;
		public boolean premultiplied=false;
		public boolean mipmaps=false;
		public RenderTextures(Tex layerTex,Tex selectionTex) {
			this.layerTex=layerTex;
			this.selectionTex=selectionTex;
		}
		public void dispose() {
			selectionTex.dispose();
			layerTex.dispose();
		}
	}
}
