/*
 * Builds one triangle-strip mesh that draws a polyline of varying radius, with an optional closing
 * segment, miter joins and end caps. Each point is first snapped by adjustedPoint. Each segment
 * from the previous point p1 to the current point pT then emits vertices that all sit on the
 * segment's ends or joint, so the offsets are carried in the AUX0 parameters (offset pair, radius,
 * scale) and AUX1 directions rather than in the positions. slice() separates the sub-strips within
 * the one strip. dir and orth carry the previous segment's direction into the next iteration for
 * skew and the join.
 */
package owg.y4.misc;

import com.jogamp.opengl.GL2GL3;

import java.util.List;
import java.util.function.IntToDoubleFunction;

import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.VertexAttribute;
import owg.util.math.Vec2D;

public class AngularLines{
	
	/* Generates a triangle strip mesh of connected lines
	 * Points list must not be null
	 * Radius function must not be null, a constant function may be used
	 */
	public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, List<Vec2D> points, boolean loop, IntToDoubleFunction radiusFunc, double miterLimit, boolean antialiasing, double softness){
		final AttribBuilder4F strokeParams = new AttribBuilder4F(VertexAttribute.AUX0, 256);
		final AttribBuilder4F strokeDirs   = new AttribBuilder4F(VertexAttribute.AUX1, 256);
		final ModelBuilder2F strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{strokeParams, strokeDirs});
		// A closing segment needs at least three points; with two it would only retrace the single
		// segment.
		if(points.size() <= 2) loop = false;
		
		Vec2D pm0 = null, pm1 = null;
		// Seeds r0 for the first iteration; it only reaches a segment when loop primes p1 below,
		// since otherwise the first point has no predecessor.
		double lastR = radiusFunc.applyAsDouble(points.size() - 1);
		Vec2D p0 = null, p1 = null, dir = null, orth = null;
		// For a loop, the last two points act as the previous segment, so the first point gets a
		// segment from the last point and a miter join.
		if(loop){
			final double rm1 = radiusFunc.applyAsDouble(points.size() - 2);
			p0 = adjustedPoint(points.get(points.size() - 2), rm1, antialiasing);
			p1 = adjustedPoint(points.get(points.size() - 1), lastR, antialiasing);
			dir = p1.subbed(p0);
			double l = dir.len();
			// Segments of length 0.0001 or less have no usable direction; a null dir suppresses
			// skew and the miter for the next segment.
			if(l <= 0.0001){
				dir = null;
				orth = null;
			}else{
				dir = dir.multd(1 / l);
				orth = dir.orthogonaled();
			}
		}
		for(int i = 0; i < points.size(); i++){
			double r0 = lastR;
			double r1 = radiusFunc.applyAsDouble(i);
			lastR = r1;
			if(antialiasing){
				// Antialiased strokes are widened by half a pixel to leave room for the soft edge.
				r0 += 0.5;
				r1 += 0.5;
			}
			final Vec2D pT = adjustedPoint(points.get(i), r1, antialiasing);
			if(p1 != null){
				Vec2D dirT = pT.subbed(p1);
				double l = dirT.len();
				Vec2D orthT;
				// A zero-length segment reuses the previous direction, or +X with normal -Y when
				// there is none, so normalizing never divides by zero.
				if(l <= 0.0001){//degenerate
					if(dir != null){
						dirT = dir;
						orthT = orth;
					}else{
						dirT = Vec2D.X;
						orthT = Vec2D.NEG_Y;
					}
				}else{
					dirT = dirT.multd(1 / l);
					orthT = dirT.orthogonaled();
				}
				// The sign tells which side the stroke turns to; it is 0 for the first segment or
				// a straight continuation.
				final double skew = orth == null ? 0 : dirT.dot(orth);
				// pm0 and pm1 extend the segment by 0.1 at both ends, so consecutive segments
				// overlap slightly.
				pm0 = p1.maded(dirT, -0.1);
				pm1 = pT.maded(dirT, 0.1);
				
				strokeDirs.set(dirT.x, dirT.y, orthT.x, orthT.y);
				
				//start (-1, -1) / (-1, 1)
				if(r0 > 1 && skew == 0 && (dir == null || dirT.dot(dir) < 0)) {
					strokeParams.set(-1, -1, r0, 1);
					strokeBuilder.vertex(pm0);
					
					strokeParams.set(-1, 1, r0, 1);
					strokeBuilder.vertex(pm0);
				}
				
				//start strip (0, -1) / (0, 1)
				strokeParams.set(0, -1, r0, 1);
				strokeBuilder.vertex(pm0);
				
				strokeParams.set(0, 1, r0, 1);
				strokeBuilder.vertex(pm0);
				
				//end strip (1, -1) / (1, 1)
				strokeParams.set(1, -1, r0, 1);
				strokeBuilder.vertex(pm0);
				
				strokeParams.set(1, 1, r0, 1);
				strokeBuilder.vertex(pm0);
				
				//degenerate -> switch lane
				strokeBuilder.slice();
				final Vec2D lp0, lp1;
				final double lr0, lr1, d;
				// Orders the ends so lr0 is the smaller radius; d flips with the swap, so pm1
				// always gets the -1 offset and pm0 the +1 offset whichever end is wider.
				if(r0 < r1){
					lp0 = pm0;
					lp1 = pm1;
					lr0 = r0;
					lr1 = r1;
					d = 1;
				}else{
					lp0 = pm1;
					lp1 = pm0;
					lr0 = r1;
					lr1 = r0;
					d = -1;
				}
				
				//start lane (-d, -1)
				strokeParams.set(-d, -1, lr1, 1);
				strokeBuilder.vertex(lp1);
				
				//start lane (d, -1)
				strokeParams.set(d, -1, lr0, 1);
				strokeBuilder.vertex(lp0);
				
				//end lane (0, 0)
				strokeParams.set(0, 0, lr1, 1);
				strokeBuilder.vertex(lp1);
				
				strokeParams.set(0, 0, lr0, 1);
				strokeBuilder.vertex(lp0);
				
				//degenerate -> finish lane
				strokeBuilder.slice();
				
				//start lane (0, 0)
				strokeParams.set(0, 0, lr0, 1);
				strokeBuilder.vertex(lp0);
				
				strokeParams.set(0, 0, lr1, 1);
				strokeBuilder.vertex(lp1);
				
				//end lane (d, 1)
				strokeParams.set(d, 1, lr0, 1);
				strokeBuilder.vertex(lp0);
				
				//end lane (-d, 1)
				strokeParams.set(-d, 1, lr1, 1);
				strokeBuilder.vertex(lp1);
				
				//degenerate -> finish strip, start next
				strokeBuilder.slice();
				
				//start (-1, -1) / (-1, 1)
				strokeParams.set(-1, -1, r1, 1);
				strokeBuilder.vertex(pm1);
				
				strokeParams.set(-1, 1, r1, 1);
				strokeBuilder.vertex(pm1);
				
				//start strip (0, -1) / (0, 1)
				strokeParams.set(0, -1, r1, 1);
				strokeBuilder.vertex(pm1);
				
				strokeParams.set(0, 1, r1, 1);
				strokeBuilder.vertex(pm1);
				
				//end (1, -1) / (1, 1)
				if(r1 > 1 && (!loop && i == points.size() - 1)){
					strokeParams.set(1, -1, r1, 1);
					strokeBuilder.vertex(pm1);
					
					strokeParams.set(1, 1, r1, 1);
					strokeBuilder.vertex(pm1);
				}
				
				strokeBuilder.slice();
				
				if(dir != null){
					//build miter
					final double c = Math.PI - dir.angleRad(dirT);
					double ms = Math.sin(c / 2);
					
					// sin(c/2) is 0 only when the path doubles straight back, where no miter can
					// form.
					if(ms != 0){
						ms = 1 / ms;
						
						double mr = r0;
						// A miter longer than miterLimit shrinks its tip radius instead; for
						// example, ms 4 with limit 2 halves r0.
						if(ms > miterLimit){
							mr = r0 * miterLimit / ms;
						}
						
						ms /= orth.added(orthT).len();
						
						// dm picks the outer side of the join from the turn direction.
						final double dm = -Math.signum(skew);
						
						strokeDirs.set(orth.x, orth.y, orthT.x, orthT.y);
						
						strokeParams.set(dm, 0, r0, 1);
						strokeBuilder.vertex(p1.x, p1.y);
						
						strokeParams.set(dm, dm, mr, ms);
						strokeBuilder.vertex(p1.x, p1.y);
						
						strokeParams.set(0, 0, r0, 1);
						strokeBuilder.vertex(p1.x, p1.y);
						
						strokeParams.set(0, dm, r0, 1);
						strokeBuilder.vertex(p1.x, p1.y);
						
						strokeBuilder.slice();
					}
				}
				
				// This segment's direction serves the next join; a degenerate segment passes on
				// the inherited direction.
				dir = dirT;
				orth = orthT;
			}else if(points.size() == 1){//Dot
				strokeDirs.set(1, 0, 0, 1);
				
				//start strip (-1, -1) / (-1, 1)
				strokeParams.set(-1, -1, r1, 1);
				strokeBuilder.vertex(pT);
				
				strokeParams.set(-1, 1, r1, 1);
				strokeBuilder.vertex(pT);
				
				//start strip (0, -1) / (0, 1)
				strokeParams.set(0, -1, r1, 1);
				strokeBuilder.vertex(pT);
				
				strokeParams.set(0, 1, r1, 1);
				strokeBuilder.vertex(pT);
				
				//end (1, -1) / (1, 1)
				strokeParams.set(1, -1, r1, 1);
				strokeBuilder.vertex(pT);
				
				strokeParams.set(1, 1, r1, 1);
				strokeBuilder.vertex(pT);
				
				strokeBuilder.slice();
			}
			p1 = pT;
		}
		
		return strokeBuilder.build(gl, usage);
	}
	
	/**
	 * Snaps a point to the pixel grid for aliased strokes. Odd widths (round(2r) odd) go to pixel
	 * centres, so (3.7, 2.2) with radius 1.5 becomes (3.5, 2.5); even widths go to the nearest
	 * whole coordinate. Antialiased points are returned unchanged.
	 */
	public static Vec2D adjustedPoint(Vec2D location, double pointRadius, boolean antialiasing){
		if(antialiasing) return location;
		if(Math.round(pointRadius * 2) % 2 == 1){//odd width
			return location.floored().added(0.5, 0.5);
		}else{//even width
			return location.rounded();
		}
	}
	
}
