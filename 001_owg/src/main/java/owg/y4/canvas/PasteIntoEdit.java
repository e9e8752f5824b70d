/*
 * Pastes the clipboard image into the selected bounds of the active layer, stretched over them,
 * tiled or placed once at its own size. The constructor converts the image to premultiplied 4-byte
 * pixels and uploads them to a mipmapped texture whose wrap mode follows the mode. apply renders a
 * quad over the edit's data area with three coordinate sets, mapping each point to the clipboard
 * image, to the edit's data texture and to the selection mask, and the edit-option widgets call it
 * again after each settings change. Once flushed, the clipboard texture is gone; redo writes back
 * pixels captured before undo, stored deflated in the background when the flush is backward.
 */
package owg.y4.canvas;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.DataType;
import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.DataFormat;
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexOffset;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.gl.texture.Wrap;
import owg.util.exceptionless.Close;
import owg.util.math.Clamp;
import owg.y4.canvas.PasteIntoSelection.Mode;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.GPULayerEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.UndoDirection;

public class PasteIntoEdit extends GPULayerEdit implements ModifiableEdit{
	/**
	 * Whole canvas when nothing is selected, otherwise the selection's bounding box; it is both
	 * the transfer and the edit rectangle.
	 */
	protected Rectangle selectedBounds;
	protected TexSize texSize;
	protected Tex clipboardTex;
	/**
	 * Layer pixels inside selectedBounds after the paste, captured in validateUndo and restored by
	 * redo; null after flush.
	 */
	protected byte[] redoData;
	protected Future<byte[]> compressedRedoData;
	/**
	 * The PasteIntoSelection filter passes itself, so mode and alignment changes made here stay on
	 * the filter for later pastes.
	 */
	protected PasteIntoSelection settings;
	
	public PasteIntoEdit(Canvas canvas, PasteIntoSelection settings) throws IOException{
		super(canvas);
		this.settings=settings;
		try{
			if(canvas.selection.isEmpty())selectedBounds=canvas.getBounds();
			else selectedBounds=canvas.selection.getSelectedBounds();
			
			Image clipboardImage=canvas.man.clipboard.image.get();
			TexSize texSize=new TexSize(
					clipboardImage.getWidth(null),
					clipboardImage.getHeight(null));
			BufferedImage bi;
			// Only an image already in premultiplied ABGR is used as is; anything else is redrawn
			// into one of that type first.
			if(clipboardImage instanceof BufferedImage &&
					((BufferedImage)clipboardImage).getType()==BufferedImage.TYPE_4BYTE_ABGR_PRE)bi=(BufferedImage)clipboardImage;
			else{
				bi=new BufferedImage(texSize.width, texSize.height, BufferedImage.TYPE_4BYTE_ABGR_PRE);
				Graphics2D g=bi.createGraphics();
				g.drawImage(clipboardImage, 0, 0, null);
				g.dispose();
				}
			bi.flush();
			
			byte[] data=new byte[texSize.width*texSize.height*4];
			bi.getRaster().getDataElements(0, 0, texSize.width, texSize.height, data);
			
			clipboardImage.flush();
			clipboardTex=new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8,
					true, texSize, createSampler(), TexSwizzle.DEFAULT);
			// Registered so the texture is freed along with the edit, including when the catch
			// below disposes a failed edit.
			bindDisposal(clipboardTex);
			clipboardTex.setImage(0, TexOffset.ZERO, texSize, DataFormat.RGBA,
					DataType.UNSIGNED_BYTE, ByteBuffer.wrap(data), true);
			}
		catch(IOException e){
			dispose();
			throw e;
			}
		}
	protected TexSampler createSampler(){
		// Congruent mode clamps to the border so nothing repeats outside the single copy; tiled
		// and stretched use REPEAT.
		Wrap wrap=settings.mode==Mode.CONGRUENT?Wrap.CLAMP_TO_BORDER:Wrap.REPEAT;
		return new TexSampler(MinFilter.LINEAR_MIPMAP_LINEAR, MagFilter.LINEAR, wrap, wrap, wrap, 4f);
		}
	@Override public String getName(){
		return "Paste Into Selection";
		}
	@Override protected Rectangle getTransferRect(){
		return selectedBounds;
		}
	@Override protected Rectangle getEditRect(){
		return selectedBounds;
		}
	/**
	 * Empty override: the transfer rectangle is used unclipped.
	 */
	@Override protected void clipRect(Rectangle rect){}
	
	@Override public void commit(){
		apply();
		deactivate();
		}
	@Override protected void apply(){
		Layer layer=getLayer();
		// Area of the edit's data texture in layer coordinates; the quad covers exactly this.
		Rectangle drawBounds=new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height);
		layer.draw((Transform2D transform) -> {
			ShaderProgram shader=workspace.shaders.get("transform2DTex2D.vert:pasteIntoSelection.frag");
			int cbWidth, cbHeight;
			// Stretched mode measures the image in selection units, so the selection spans 0..1 of
			// the texture and the alignment term is zero.
			if(settings.mode==Mode.STRETCHED){
				cbWidth=selectedBounds.width;
				cbHeight=selectedBounds.height;
				}
			else{
				cbWidth=clipboardTex.width;
				cbHeight=clipboardTex.height;
				}
			// Position of drawBounds in image units: a selection at x=10, 100 wide, an image 40
			// wide and xAlign 0.5 put the image's left edge at 10+60*0.5=40, so x=10 maps to -0.75
			// and the right edge to -0.75+100/40=1.75; REPEAT tiles that range and border clamping
			// leaves just one copy.
			float t0x0=(drawBounds.x-(selectedBounds.x+(selectedBounds.width-cbWidth)*settings.xAlign))/(float)cbWidth;
			float t0y0=(drawBounds.y-(selectedBounds.y+(selectedBounds.height-cbHeight)*settings.yAlign))/(float)cbHeight;
			float t0x1=t0x0+(float)drawBounds.width/cbWidth;
			float t0y1=t0y0+(float)drawBounds.height/cbHeight;
			
			// The second coordinate set spans the data texture whole, since the quad matches its
			// bounds.
			float t1x0=0, t1y0=0, t1x1=1, t1y1=1;
			
			// The third set locates the quad within the selection mask, relative to the
			// selection's position and size.
			float t2x0=(float)(drawBounds.x-canvas.selection.getX())/canvas.selection.width;
			float t2y0=(float)(drawBounds.y-canvas.selection.getY())/canvas.selection.height;
			float t2x1=t2x0+(float)drawBounds.width/canvas.selection.width;
			float t2y1=t2y0+(float)drawBounds.height/canvas.selection.height;
			
			AttribBuilder2F texCoord0=new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			AttribBuilder2F texCoord1=new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
			AttribBuilder2F texCoord2=new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_2);
			// Triangle-strip order: top-left, top-right, bottom-left, bottom-right, each vertex
			// taking the three coordinate sets set just before it.
			ModelBuilder2F rectBuilder=new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, 4,
					new AttribBuilder[]{texCoord0, texCoord1, texCoord2});
			texCoord0.set(t0x0, t0y0); texCoord1.set(t1x0, t1y0); texCoord2.set(t2x0, t2y0);
			rectBuilder.vertex(drawBounds.getMinX(), drawBounds.getMinY());
			texCoord0.set(t0x1, t0y0); texCoord1.set(t1x1, t1y0); texCoord2.set(t2x1, t2y0);
			rectBuilder.vertex(drawBounds.getMaxX(), drawBounds.getMinY());
			texCoord0.set(t0x0, t0y1); texCoord1.set(t1x0, t1y1); texCoord2.set(t2x0, t2y1);
			rectBuilder.vertex(drawBounds.getMinX(), drawBounds.getMaxY());
			texCoord0.set(t0x1, t0y1); texCoord1.set(t1x1, t1y1); texCoord2.set(t2x1, t2y1);
			rectBuilder.vertex(drawBounds.getMaxX(), drawBounds.getMaxY());
			
			Tex maskTexture=canvas.selection.getMaskTexture();
			rectBuilder.render(shader, transform, VertexAttribute.COLOR.float4(1, 1, 1, 1),
					ShaderSampler.SRC.binding(clipboardTex),
					ShaderSampler.DST.binding(data.tex),
					ShaderSampler.ALPHA.binding(maskTexture));
			}, null);
		}
	@Override public void flush(UndoDirection cause){
		super.flush(cause);
		// The clipboard texture is freed once flushed, so apply can no longer run; redo works from
		// redoData instead.
		if(clipboardTex!=null){
			clipboardTex.dispose();
			clipboardTex=null;
			}
		
		if(cause==UndoDirection.BACKWARD){
			if(compressedRedoData==null){
				byte[] wData=redoData;
				compressedRedoData=workspace.executor.submit(() -> {
					ByteArrayOutputStream bout=new ByteArrayOutputStream(65536);
					Deflater deflater=new Deflater(Deflater.BEST_COMPRESSION);
					try{
						DeflaterOutputStream dos=new DeflaterOutputStream(bout,
								deflater, 4096);
						
						// Rows of redoData are contiguous at selectedBounds.width*4 bytes, so rows
						// are written one by one just to check for interruption, letting
						// cancel(true) in dispose stop the job.
						for(int y=0; y<selectedBounds.height; y++){
							if(Thread.interrupted())throw new InterruptedException();
							dos.write(wData, y*selectedBounds.width*4, selectedBounds.width*4);
							}
						
						dos.close();
						}
					finally{
						deflater.end();
						}
					return bout.toByteArray();
					});
				}
			}
		// Cleared for any flush direction; only a backward flush keeps a compressed copy.
		redoData=null;
		}
	@Override public void dispose(){
		super.dispose();
		if(compressedRedoData!=null)compressedRedoData.cancel(true);
		}
	
	@Override protected void validateUndo() throws CannotUndoException{
		super.validateUndo();
		// Captures the pasted result before the base undo runs, so redo can restore it without
		// rendering again.
		if(redoData==null){
			Layer layer=canvas.getActiveLayer();
			redoData=new byte[selectedBounds.width*selectedBounds.height*4];
			layer.getPixels(selectedBounds, ByteBuffer.wrap(redoData));
			}
		}
	@Override protected void validateRedo(){
		if(redoData==null){
			redoData=new byte[selectedBounds.width*selectedBounds.height*4];
			InflaterInputStream in=null;
			Inflater inf=new Inflater();
			// Inflates into a full-size array; a short stream throws EOFException, and any failure
			// is only printed, leaving the rest of the array zero.
			try{
				byte[] cData=compressedRedoData.get();
				in=new InflaterInputStream(new ByteArrayInputStream(cData),
						inf, 4096);
				
				int r=0, count;
				while(r<redoData.length){
					count=in.read(redoData, r, redoData.length-r);
					if(count<0)throw new EOFException();
					r+=count;
					}
				in.close();
				}
			catch(Exception e){
				e.printStackTrace();
				}
			finally{
				Close.close(in);
				inf.end();
				}
			compressedRedoData=null;
			}
		}
	@Override public void redo(){
		validateRedo();
		// Writes the captured pixels straight back into the active layer.
		canvas.getActiveLayer().setPixels(selectedBounds, ByteBuffer.wrap(redoData));
		}
	@Override public HComponent createEditOptions(BastardGUI gui){
		HRoot root=gui.root;
		HSizedGrid grid=new HSizedGrid(root, 2, 3);
		// Column 1 takes all extra width, so the editors stretch and the labels keep their size.
		grid.xWeights[1]=1;
		
		grid.add(new HText(root, "Mode"), 0, 0);
		grid.add(new HEnumButton<Mode>(gui, Mode.CONGRUENT.toString()){
			@Override protected void setValue(Mode value){
				settings.mode=value;
				// The wrap mode depends on the mode, so a new sampler is set before the paste is
				// drawn again.
				clipboardTex.setSampler(createSampler());
				apply();
				}
			
			@Override protected Mode getValue(){
				return settings.mode;
				}
			}, 1, 0);
		grid.add(new HText(root, "X-Align"), 0, 1);
		grid.add(new HNumberEditor(gui, .5, .01, "0.00000"){
			@Override public boolean isEnabled(){
				// Alignment has no effect when stretched, because the image then has the
				// selection's size.
				return settings.mode!=Mode.STRETCHED;
				}
			@Override public void setValue(double value){
				// Clamped to 0..1, the range in which the image moves from the selection's left
				// edge to its right edge, then drawn again at once.
				settings.xAlign=Clamp.clamp((float)value, 0, 1);
				apply();
				}
			@Override public double getValue(){
				return settings.xAlign;
				}
			}, 1, 1);
		grid.add(new HText(root, "Y-Align"), 0, 2);
		grid.add(new HNumberEditor(gui, .5, .01, "0.00000"){
			@Override public boolean isEnabled(){
				return settings.mode!=Mode.STRETCHED;
				}
			@Override public void setValue(double value){
				settings.yAlign=Clamp.clamp((float)value, 0, 1);
				apply();
				}
			@Override public double getValue(){
				return settings.yAlign;
				}
			}, 1, 2);
		
		return grid;
		}
	}
