/*
 * Loads a GIMP brush pipe from one stream: a name line, a parameter line, then as many GBR brushes
 * as the parameters declare, read back to back. When painting, each dimension's selector picks a
 * position within its rank. The positions combine into one flat index into brushes, and the chosen
 * GBR supplies the texture, while spacing comes from the placement mode.
 */
package owg.y4.paintbrush;

import com.jogamp.opengl.GL3;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import owg.bastardgui.HRoot;
import owg.gl.texture.Tex;
import owg.util.math.Clamp;
import owg.util.math.Vector3D;

public class GIH implements Brush {
	public String name;
	public GimpBrushPipeParameters params;
	public GBR[] brushes;
	
	public static GIH read(InputStream in) throws IOException {
		GIH gih = new GIH();
		
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		readLine(in, line);
		gih.name = new String(line.toByteArray(), StandardCharsets.UTF_8);
		line.reset();
		readLine(in, line);
		// The parameter constructor throws when the count is zero or negative, so a pipe read here
		// holds at least one brush for getIcon.
		gih.params = new GimpBrushPipeParameters(gih.name, new String(line.toByteArray(), StandardCharsets.UTF_8));
		
		int numBrushes = gih.params.numBrushes;
		ArrayList<GBR> brushList = new ArrayList<>();
		for (int i = 0; i < numBrushes; i++)
			brushList.add(GBR.read(in));
		gih.brushes = brushList.toArray(new GBR[0]);
		return gih;
	}
	/**
	 * Bytes are collected raw up to but excluding '\n', and end of stream before a newline is an
	 * error.
	 */
	protected static void readLine(InputStream in, ByteArrayOutputStream bos) throws IOException {
		while (true) {
			int c = in.read();
			if (c < 0)
				throw new EOFException("Unexpected end of file in GIH header");
			else if (c == '\n')
				return;
			else
				bos.write(c);
		}
	}
	
	@Override
	public float getStep(int s) {
		return params.placement.getStep(this, s);
	}
	@Override
	public Tex getTexture(GL3 gl, Vector3D mouse, float[] tt, double velocity, double angle, int n, int s) {
		int index = 0;
		// Mixed-radix combination: with ranks {3,4} and selections 2 then 1, index = (0*3+2)*4+1 =
		// 9.
		for (int d = 0; d < params.dim; d++)
			index = index * params.ranks[d] + params.sel[d].select(this, d, mouse, tt, velocity, angle, n, s);
		return brushes[Clamp.clampH(index, 0, brushes.length)].getTexture(gl, mouse, tt, velocity, angle, n, s);
	}
	
	@Override
	public HBrushIcon getIcon(HRoot root) {
		return brushes[0].getIcon(root);
	}
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void unload() {
		for (int i = 0; i < brushes.length; i++)
			brushes[i].unload();
	}
}
