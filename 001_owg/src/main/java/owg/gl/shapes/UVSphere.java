/*
 * Builds a sphere, or a band between two latitude angles, as an indexed triangle mesh ready to
 * draw. The first loop fills one interleaved buffer of vertex positions and texture coordinates on
 * a (v+1) by (u+1) grid. The second loop writes the triangle indices, dropping faces that collapse
 * at a pole. Both buffers are wrapped in a vertex array whose disposal releases them too.
 */
package owg.gl.shapes;

import com.jogamp.opengl.GL2GL3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.IndexBufferObject;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.VertexAttribute;

public class UVSphere {
	public static VertexArrayObject build(GL2GL3 gl, int u, int v, double minAngle, double maxAngle, float hRepeat, float vRepeat, BufferUsage bu) {
		int components = 5;
		int stride = components*4;
		
		// The column at i=u repeats the column at i=0 in position but not in texture coordinate,
		// so the seam can reach hRepeat; with u=4, v=2 there are 15 vertices.
		int vertexCount = (v+1)*(u+1);
		FloatBuffer vData = ByteBuffer.allocateDirect(vertexCount*stride).order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] vertex = new float[components];

		for(int j=0;j<=v;j++) {
			// j steps the latitude from minAngle to maxAngle; w is that ring's radius and z its
			// height.
			double vAngle = minAngle + (j*(maxAngle-minAngle)/v);
			float w = (float)Math.cos(vAngle), z = (float)Math.sin(vAngle);

			for(int i=0;i<=u;i++) {
				double hAngle = Math.PI*2*i/u;
				float c = (float)Math.cos(hAngle), s = (float)Math.sin(hAngle);

				float x = c*w, y = -s*w;
				vertex[0] = x;
				vertex[1] = y;
				vertex[2] = z;
				
				vertex[3] = hRepeat*i/u;
				// j=0 (minAngle) maps to vRepeat and j=v to 0.
				vertex[4] = vRepeat*(1-((float)j)/v);
				
				vData.put(vertex);
			}
		}

		assert(!vData.hasRemaining());
		vData.rewind();
		
		VertexBufferObject vbo = new VertexBufferObject(gl, vertexCount*stride, vData, bu);
		
		// Sized for two triangles per cell; pole rows write only one, so flip below sets the real
		// count.
		IntBuffer iData = ByteBuffer.allocateDirect(u*v*6*4).order(ByteOrder.nativeOrder()).asIntBuffer();

		for(int j=0;j<v;j++) {
			for(int i=0;i<u;i++) {
				int i00 = j*(u+1) + (i+0);
				int i10 = j*(u+1) + (i+1); 
				int i01 = (j+1)*(u+1) + (i+0);
				int i11 = (j+1)*(u+1) + (i+1);
				// At the bottom pole i00 and i10 coincide, so only one triangle is emitted; the
				// same holds for the top row when maxAngle reaches the pole.
				if(minAngle <= -Math.PI/2 && j == 0) {
					iData.put(i00);	iData.put(i01);	iData.put(i11);
				}else {
					iData.put(i00);	iData.put(i01);	iData.put(i10);
					if(maxAngle < Math.PI/2 || j < v-1) {
						iData.put(i10);	iData.put(i01);	iData.put(i11);
					}
				}
			}
		}
		iData.flip();

		IndexBufferObject ibo = new IndexBufferObject(gl, iData.limit()*4, iData, bu);
		
		// Every point lies on the unit sphere, so the normal attribute reads the same offset-0
		// floats as the position.
		VertexArrayObject vao = new VertexArrayObject(
			gl,
			DrawCommand.drawElements(ibo, PrimitiveType.TRIANGLES, iData.limit(), DataType.UNSIGNED_INT, 0L),
			new AttribArray(vbo, VertexAttribute.POSITION, 3, DataType.FLOAT, false, stride, 0L),
			new AttribArray(vbo, VertexAttribute.NORMAL, 3, DataType.FLOAT, false, stride, 0L),
			new AttribArray(vbo, VertexAttribute.TEXTURE_COORDINATE_0, 2, DataType.FLOAT, false, stride, 12L)
		);
		vao.bindDisposal(vbo);
		vao.bindDisposal(ibo);
		return vao;
	}
	

	/**
	 * Full sphere from pole to pole, texture applied once in each direction.
	 */
	public static VertexArrayObject build(GL2GL3 gl, int u, int v, BufferUsage bu) {
		return build(gl, u, v, -Math.PI/2, Math.PI/2, 1, 1, bu);
	}
}
