/*
 * Builds one vertex array that draws a polyline with rounded ends as triangle-strip quads. Each
 * segment gives one quad whose vertices carry, in the AUX0 attribute, the segment normal or its
 * negation and a radius. Each point then adds one more quad whose vertices carry corner offsets of
 * ±1 and that point's radius. Within each quad the vertices repeat one position and differ only in
 * AUX0. Every point first passes through adjustedPoint, so without antialiasing it lands on a
 * pixel centre or a pixel corner.
 */
package owg.y4.misc;

import com.jogamp.opengl.GL2GL3;

import java.util.List;
import java.util.function.IntToDoubleFunction;

import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.VertexAttribute;
import owg.util.math.Trig;
import owg.util.math.Vec2D;

public class RoundedLines {
  public static VertexArrayObject build(GL2GL3 gl, BufferUsage usage, List<Vec2D> points, boolean loop, IntToDoubleFunction radiusFunc, boolean antialiasing, double softness) {
    AttribBuilder4F strokeParams = new AttribBuilder4F(VertexAttribute.AUX0, 256);
    ModelBuilder2F strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, strokeParams);
    double prevZ = 1;
    double lastR = radiusFunc.applyAsDouble(points.size()-1);
    // With loop set, the walk starts from the last point, so the first iteration emits the closing
    // segment from the last point to the first. Otherwise prev is null and the first point only
    // starts the next segment. lastR starts as the last point's radius so that r0 is right for
    // that closing segment.
    Vec2D prev = loop? adjustedPoint(points.get(points.size()-1), lastR, antialiasing) : null;
    for (int i = 0; i < points.size(); i++) {
      double r0 = lastR;
      double r1 = lastR = radiusFunc.applyAsDouble(i);
      Vec2D op1 = adjustedPoint(points.get(i), r1, antialiasing);
      Vec2D p1 = op1;
      if (prev != null) {
        Vec2D dir = p1.subbed(prev);
        double l = dir.len();
        // Near-coincident points are skipped, and continue also skips the prev update below, so
        // the next segment still starts at the last point that was kept.
        if (l <= .0001) continue;
        dir = dir.multd(1/l);
        Vec2D orth = dir.orthogonaled();
        
        // For unequal radii, both ends slide along the segment by r·sin(angle)·(1−softness) and
        // both radii shrink by cos(angle), using the angle Trig.dirRad gives for a rise from r0 to
        // r1 over length l; softness 1 removes the slide but keeps the shrink.
        if (r0 != r1) {
          double angle = Trig.dirRad(0, r0, l, r1);
          double factor = 1-softness;
          double vShift = Math.cos(angle);
          double lShift = r0*Math.sin(angle)*factor;
          prev = prev.maded(dir, lShift);
          r0 *= vShift;
          double rShift = r1*Math.sin(angle)*factor;
          p1 = p1.maded(dir, rShift);
          r1 *= vShift;
        }
        // The half-pixel margin is added after the taper, so cos(angle) never scales it down.
        if (antialiasing) {
          r0 += 0.5; r1 += 0.5;
        }
        // Each end emits +normal then −normal, so the four vertices form one quad in the strip,
        // closed by slice().
        strokeParams            .set(orth.x, orth.y, r0,  1);
        strokeBuilder.vertex(prev.x, prev.y);
        strokeParams             .set(-orth.x,-orth.y, r0,  1);
        strokeBuilder.vertex(prev.x, prev.y);
        strokeParams           .set(orth.x, orth.y, r1,  1);
        strokeBuilder.vertex(p1.x, p1.y);
        strokeParams           .set(-orth.x,-orth.y, r1,  1);
        strokeBuilder.vertex(p1.x, p1.y);
        strokeBuilder.slice();
      }
      // the next segment starts at the unshifted point
      prev = op1;
    }
    // Caps: for each point, a quad with corners (±1, ±1) at the same radius the segments use,
    // including the +0.5 under antialiasing.
    for (int i = 0; i < points.size(); i++) {
      double radius = radiusFunc.applyAsDouble(i);
      if (antialiasing) {
        radius += 0.5;
      }
      Vec2D p = adjustedPoint(points.get(i), radius, antialiasing);
      strokeParams        .set(-1, -1, radius,  1);
      strokeBuilder.vertex(p.x, p.y);
      strokeParams         .set(+1, -1, radius,  1);
      strokeBuilder.vertex(p.x, p.y);
      strokeParams           .set(-1, +1, radius,  1);
      strokeBuilder.vertex(p.x, p.y);
      strokeParams           .set(+1, +1, radius,  1);
      strokeBuilder.vertex(p.x, p.y);
      strokeBuilder.slice();
    }


    return strokeBuilder.build(gl, usage);
  }


  /**
   * Returns the point unchanged under antialiasing; otherwise an odd pixel diameter centres it on
   * a pixel and an even one puts it on a pixel corner. Example: radius 1.5 gives diameter 3, so
   * (2.3, 4.8) becomes (2.5, 4.5); radius 2 gives diameter 4, so it rounds to (2, 5).
   */
  public static Vec2D adjustedPoint(Vec2D location, double pointRadius, boolean antialiasing) {
    if (antialiasing) return location;

    if (Math.round(pointRadius*2) % 2 == 1) {
      return location.floored().added(.5,.5);
    } else {
      return location.rounded();
    }
  }

}
