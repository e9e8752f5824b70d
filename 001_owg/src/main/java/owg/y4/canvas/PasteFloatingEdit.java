/*
 * Pastes the clipboard image as a new floating layer above the active one, trimmed to its
 * non-empty area and centred on a given canvas point. The constructor turns the image into a
 * 4-byte-per-pixel array and computes the crop. commit uploads the pixels as a texture, draws the
 * crop into a new layer and, through an alpha-only swizzle, into the selection, then raises the
 * active layer index. flush drops the raw pixels, deflating the cropped rows in the background
 * when the edit is flushed backward, and redo or undo rebuild them from that archive or from the
 * layer.
 */
package owg.y4.canvas;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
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

import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.DataFormat;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexSwizzle.SMC;
import owg.gl.texture.TexTarget;
import owg.util.exceptionless.Close;
import owg.y4.misc.AutoCrop;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

public class PasteFloatingEdit extends CanvasEditImpl{
	/**
	 * Canvas point that the cropped image is centred on in commit.
	 */
	protected Point location;
	/** The bounds of this image within the context of the whole canvas */
	protected Rectangle dataBounds;
	/**
	 * Pixels covering dataBounds row by row, 4 bytes each; null after flush until undo or redo
	 * rebuilds them.
	 */
	protected byte[] data;
	/**
	 * Background deflate of the cropped rows, started by a backward flush and cleared once redo
	 * has inflated it.
	 */
	protected Future<byte[]> compressedData;
	/**
	 * Non-empty part of the image within dataBounds; it sets the size of the floating layer and of
	 * the selection.
	 */
	protected final Rectangle crop;
	
	public PasteFloatingEdit(Canvas canvas, Point location) throws IOException{
		super(canvas);
		try{
			this.location=location;
			
			Image clipboardImage=canvas.man.clipboard.image.get();
			dataBounds=new Rectangle(
					clipboardImage.getWidth(null),
					clipboardImage.getHeight(null));
			
			BufferedImage bi;
			// The clipboard image is reused only when it already has this byte layout; anything
			// else is redrawn into a new image of that type.
			if(clipboardImage instanceof BufferedImage &&
					((BufferedImage)clipboardImage).getType()==BufferedImage.TYPE_4BYTE_ABGR)bi=(BufferedImage)clipboardImage;
			else{
				bi=new BufferedImage(dataBounds.width, dataBounds.height, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g=bi.createGraphics();
				g.drawImage(clipboardImage, 0, 0, null);
				g.dispose();
				}
			bi.flush();
			
			data=new byte[dataBounds.width*dataBounds.height*4];
			bi.getRaster().getDataElements(0, 0, dataBounds.width, dataBounds.height, data);
			
			clipboardImage.flush();
			crop=AutoCrop.crop4(dataBounds.width, dataBounds.height, ByteBuffer.wrap(data), dataBounds);
			// An image with nothing to keep gives no crop; the catch then disposes the partly
			// built edit before rethrowing, so the caller sees the failure.
			if(crop==null)throw new IOException("Empty image");
			}
		catch(IOException e){
			dispose();
			throw e;
			}
		}
	@Override public void undo() throws CannotUndoException{
		Layer floating=canvas.getActiveLayer();
		// Data is null only after flush, when dataBounds equals the crop and the floating layer
		// holds exactly those pixels, so they are read back from the layer.
		if(data==null){
			assert dataBounds.width==floating.getWidth() && dataBounds.height==floating.getHeight();
			data=new byte[dataBounds.width*dataBounds.height*4];
			floating.getPixels(null, ByteBuffer.wrap(data));
			}
		// Reverses commit: the floating layer is disposed, its offset cleared and the active index
		// stepped back, then the selection is sized to the canvas again.
		canvas.layers.get(canvas.settings.activeLayer).dispose();
		canvas.settings.floatOffset=null;
		canvas.settings.activeLayer--;
		
		canvas.selection.resize(canvas.getWidth(), canvas.getHeight(), null);
		assert canvas.integrity();
		}
	@Override public void redo(){
		if(data==null){
			data=new byte[dataBounds.width*dataBounds.height*4];
			InflaterInputStream in=null;
			Inflater inf=new Inflater();
			try{
				byte cData[]=compressedData.get();
				in=new InflaterInputStream(new ByteArrayInputStream(cData),
						inf, 4096);
				
				int r=0, count;
				// read may return fewer bytes than asked, so it loops until the array is full; an
				// early end of stream throws EOFException, which is only printed, and commit still
				// runs.
				while(r<data.length){
					count=in.read(data, r, data.length-r);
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
			compressedData=null;
			}
		commit();
		}
	
	@Override public void commit(){
		Tex image=new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8,
				false, new TexSize(dataBounds.width, dataBounds.height),
				TexSampler.CLAMP, TexSwizzle.DEFAULT);
		image.setImage(DataFormat.RGBA, DataType.UNSIGNED_BYTE, ByteBuffer.wrap(data));
		
		ShaderProgram shader=workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
		Rectangle drawBounds=new Rectangle(crop.width, crop.height);
		// Before any flush dataBounds starts at the origin, so a crop at (5,7) gives offset
		// (-5,-7) and the crop lands at the layer's top-left; after flush dataBounds is the crop
		// and the offset is (0,0).
		Point imageOffset=new Point(dataBounds.x-crop.x, dataBounds.y-crop.y);
		VertexArrayObject vao=Rectangles.build(gl, BufferUsage.STREAM_DRAW,
				drawBounds, imageOffset, image.size);
		Layer floating=new Layer(canvas, canvas.settings.activeLayer+1,
				"FLOATING", crop.width, crop.height);
		
		floating.draw(tf->vao.render(shader, tf, ShaderSampler.COLOR.binding(image)), null);
		// With every channel reading alpha, the second draw writes the image's alpha into the
		// selection, which has just been resized to the crop.
		image.setSwizzle(new TexSwizzle(SMC.ALPHA, SMC.ALPHA, SMC.ALPHA, SMC.ALPHA));
		
		canvas.selection.resize(crop.width, crop.height, null);
		canvas.selection.draw(tf->vao.render(shader, tf, ShaderSampler.COLOR.binding(image)), null);
		
		canvas.settings.activeLayer++;
		// Centres the crop on location: at (100,80) a 40x30 crop gets offset (80,65).
		canvas.settings.floatOffset=new Point(location.x-crop.width/2, location.y-crop.height/2);
		
		vao.dispose();
		image.dispose();
		assert canvas.integrity();
		}
	@Override public void flush(UndoDirection cause){
		// Only a backward flush archives the pixels; in any other case undo reads them back from
		// the layer instead.
		if(cause==UndoDirection.BACKWARD){
			if(compressedData==null){
				Rectangle wBounds=dataBounds;
				byte[] wData=data;
				compressedData=workspace.executor.submit(() -> {
					ByteArrayOutputStream bout=new ByteArrayOutputStream(65536);
					Deflater def=new Deflater(Deflater.BEST_COMPRESSION);
					try{
					DeflaterOutputStream dos=new DeflaterOutputStream(bout, def, 4096);
					
					// Start of the crop within the full rows: crop (5,7) in 100-wide data begins
					// at byte (7*100+5)*4 = 2820, and each step writes crop.width*4 bytes.
					int sx=crop.x-wBounds.x;
					int sy=crop.y-wBounds.y;
					for(int dy=0; dy<crop.height; dy++){
						// Checking per row lets cancel(true) in dispose stop the job early.
						if(Thread.interrupted())throw new InterruptedException();
						dos.write(wData, (sy*wBounds.width+sx)*4, crop.width*4);
						sy++;
						}
					
					dos.close();
					return bout.toByteArray();
						}
					finally{
						def.end();
						}
					});
				}
			}
		dataBounds=crop;
		data=null;
		}
	@Override public void dispose(){
		// Interrupts any running compression before the base class disposes.
		if(compressedData!=null)compressedData.cancel(true);
		super.dispose();
		}
	@Override public String getName(){
		return "Paste as Floating Layer";
		}
	}
