/*
 * Steps along a segment's longer axis one unit at a time, interpolating the other coordinate and
 * reporting each sample with its fraction along the segment. build uses this to turn a polyline
 * into a point-list vertex array, snapping each vertex to a pixel center first.
 */
package owg.y4.misc;

import com.jogamp.opengl.GL2GL3;

import java.util.List;

import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.util.math.Vec2D;

//rasterizes a line
public class PixelLines {
	public static interface PixelCallback {
		public void pixel(float x, float y, float factor);
	}
	public static void rasterize(float x0, float y0, float x1, float y1, boolean inclusive, PixelCallback callback) {
		final float
			xSpan = Math.abs(x1 - x0), ySpan = Math.abs(y1 - y0);
		final int
			inc = inclusive ? 1 : 0;
		
		// Segments shorter than one unit on both axes report just the start point, which also
		// keeps the factor division below from dividing by zero.
		if (xSpan < 1F && ySpan < 1F) {
			callback.pixel(x0, y0, 1F);
			
			return;
		}
		
		if (xSpan >= ySpan) {
			if (x1 < x0) {
				for (float x = x0; x > x1 - inc; --x) {
					float
						factor = (x - x0) / (x1 - x0);
					callback.pixel(x, y0 + factor * (y1 - y0), factor);
				}
			} else {
				// With x0 0.5 and x1 3.5 this samples 0.5, 1.5 and 2.5 at factors 0, 1/3 and 2/3;
				// inclusive adds 3.5 at factor 1.
				for (float x = x0; x < x1 + inc; ++x) {
					float
						factor = (x - x0) / (x1 - x0);
					callback.pixel(x, y0 + factor * (y1 - y0), factor);
				}
			}
		} else {
			if (y1 < y0) {
				for (float y = y0; y > y1 - inc; --y) {
					float
						factor = (y - y0) / (y1 - y0);
					callback.pixel(x0 + factor * (x1 - x0), y, factor);
				}
			} else {
				for (float y = y0; y < y1 + inc; ++y) {
					float
						factor = (y - y0) / (y1 - y0);
					callback.pixel(x0 + factor * (x1 - x0), y, factor);
				}
			}
		}
	}
	
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, List<Vec2D> points, boolean loop) {
		ModelBuilder2F
			lineBuilder = new ModelBuilder2F(PrimitiveType.POINTS);
		
		Vec2D
			p0 = loop ? points.get(points.size() - 1).floored().added(0.5D, 0.5D) : null;
		
		for (int i = 0; i < points.size(); ++i) {
			final Vec2D
				p1 = points.get(i).floored().added(0.5D, 0.5D);
			
			if (p0 != null) {
				// Only the final segment includes its end, so a point shared by two consecutive
				// segments is emitted once, as the start of the next one.
				PixelLines.rasterize((float) p0.x, (float) p0.y, (float) p1.x, (float) p1.y, i == points.size() - 1, (x, y, f) -> {
					lineBuilder.vertex(x, y);
				});
			}
			p0 = p1;
		}
		return lineBuilder.build(gl, usage);
	}
}
