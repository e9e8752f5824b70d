package owg.gl.shaderparam;

import com.jogamp.opengl.GL2GL3;

import com.jogamp.math.geom.plane.AffineTransform;

import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderUniform;
import owg.util.math.Vector2D;

/**
 * 2D Transform Shader Uniform based upon {@link AffineTransform}.
 * <p>
 * Default uses {@link ShaderUniform#TRANSFORM} as its name.
 * </p>
 */
public class Transform2D implements ShaderParameter {
    /**
     * temp is scratch space for the in-place AffineTransform operations. matrix is one buffer
     * reused by every getMatrix call.
     */
    protected final String uniformName;
    protected final AffineTransform transform;
    protected final AffineTransform temp = new AffineTransform();
    protected final float[] matrix = new float[9];

    /** Default uses {@link ShaderUniform#TRANSFORM} as its name. */
    public Transform2D() {
        this(ShaderUniform.TRANSFORM.uniformName, new AffineTransform());
    }

    public Transform2D(final ShaderUniform uniform) {
        this(uniform.uniformName, new AffineTransform());
    }

    public Transform2D(final String uniformName, final AffineTransform transform) {
        this.uniformName = uniformName;
        this.transform = transform;
    }

    @Override
    public boolean covers(final Type type, final String name) {
        if( Type.UNIFORM == type && name.equals(uniformName) ) {
            return true;
        }
        return false;
    }

    // Must comply with GLSL tightly-packed mat3 layout !!!
    public float[] getMatrix() {
        // Column-major: the columns are (scaleX, shearY, 0), (shearX, scaleY, 0) and (tx, ty, 1).
        // A pure translation by (5, 7) gives {1,0,0, 0,1,0, 5,7,1}. The returned array is
        // overwritten by the next call.
        matrix[0] = transform.getScaleX();
        matrix[1] = transform.getShearY();
        matrix[2] = 0f;
        matrix[3] = transform.getShearX();
        matrix[4] = transform.getScaleY();
        matrix[5] = 0f;
        matrix[6] = transform.getTranslateX();
        matrix[7] = transform.getTranslateY();
        matrix[8] = 1f;
        return matrix;
    }

    @Override
    public void apply(final GL2GL3 gl, final ShaderProgram shaderProgram, final BindingPoints bindingPoints) {
        // Skips upload when the program lacks the uniform. transpose is false because getMatrix
        // already produces column-major order.
        final int location = shaderProgram.getUniformLocation(uniformName);
        if( location > -1 ) {
            gl.glUniformMatrix3fv(location, 1, false, getMatrix(), 0);
        }
    }

    //
    // AffineTransform Mimicry
    //

    /**
     * Return determinant of this matrix transform, i.e. {@code m00 * m11 - m01 * m10}.<br>
     * If determinant is zero, the matrix transform is irreversible.
     */
    public double getDeterminant() {
        // Widening to double before multiplying keeps the product from rounding in float. Example:
        // scale (2, 3) with no shear gives 6.
        return (double) transform.getScaleX() * (double) transform.getScaleY() -
               (double) transform.getShearX() * (double) transform.getShearY();
    }
    /** Sets the internal {@link AffineTransform} to the values of the given one. */
    public Transform2D setTransform(final AffineTransform t) {
        transform.setTransform(t);
        return this;
    }
    /** Returns the internal {@link AffineTransform}. */
    public AffineTransform getTransform() {
        return transform;
    }
    /** Set internal {@link AffineTransform} to identity. */
    public Transform2D setToIdentity() {
        transform.setToIdentity();
        return this;
    }
    /** Return true if internal {@link AffineTransform} is an identity matrix. */
    public boolean isIdentity() {
        return transform.isIdentity();
    }
    /**
     * Set internal {@link AffineTransform} to the translation matrix specified by the {@code tx} and {@code ty} arguments.
     */
    public Transform2D setToTranslation(final double tx, final double ty) {
        transform.setToTranslation((float) tx, (float) ty);
        return this;
    }
    /** Translates the internal {@link AffineTransform} by the {@link Vector2D} {@code translate}. */
    public Transform2D translate(final Vector2D translate) {
        return translate(translate.x(), translate.y());
    }
    /** Translates the internal {@link AffineTransform} by the specified {@code dx} and {@code dy}. */
    public Transform2D translate(final double dx, final double dy) {
        // temp is scratch for the in-place update, so this object must not be used from two
        // threads at once.
        transform.translate((float) dx, (float) dy, temp);
        return this;
    }
    /**
     * Set internal {@link AffineTransform} to the rotation matrix specified by the {@code angle} argument.
     * <p>
     * The angle specified is the degrees of counterclockwise rotation about the positive X axis.
     * </p>
     */
    public Transform2D setToRotation(final double angle) {
        // The constant is pi/180. The sign is flipped before the call, so 90 degrees becomes about
        // -1.5707964 radians passed to AffineTransform.
        transform.setToRotation( -(float) (angle * 0.017453292519943295) ); // degrees to radians, negated
        return this;
    }
    /**
     * Set internal {@link AffineTransform} to the rotation matrix specified by the {@code angle} argument with the given {@code pivot} point.
     * <p>
     * The angle specified is the degrees of counterclockwise rotation about the positive X axis.
     * </p>
     */
    public Transform2D setToRotation(final double angle, final double pivotX, final double pivotY) {
        transform.setToRotation( -(float) (angle * 0.017453292519943295), (float) pivotX, (float) pivotY ); // degrees to radians, negated
        return this;
    }
    /** Set internal {@link AffineTransform} to the scale matrix specified by the {@code sx} and {@code sy} arguments. */
    public Transform2D setToScale(final double sx, final double sy ) {
        transform.setToScale((float) sx, (float) sy);
        return this;
    }
    /** Scale internal {@link AffineTransform} with the given {@link Vector2D} {@code scale}. */
    public Transform2D scale(final Vector2D scale) {
        return scale(scale.x(), scale.y());
    }
    /** Scale internal {@link AffineTransform} with the given values {@code sx} and {@code sy}. */
    public Transform2D scale(final double sx, final double sy) {
        transform.scale((float) sx, (float) sy, temp);
        return this;
    }
    /**
     * Set internal {@link AffineTransform} to the shearing matrix specified by the {@code shx} and {@code shy} arguments.
     */
    public Transform2D setToShear(final double shx, final double shy) {
        transform.setToShear((float) shx, (float) shy);
        return this;
    }
    /**
     * Apply shearing to internal {@link AffineTransform} specified by the {@code shx} and {@code shy} arguments.
     */
    public Transform2D shear(final double shx, final double shy) {
        transform.shear((float) shx, (float) shy, temp);
        return this;
    }
    /** Rotation about origin; Angle is counter clock-wise in degrees. */
    public Transform2D rotate(final double angle) {
        transform.rotate( -(float) (angle * 0.017453292519943295), temp ); // degrees to radians, negated
        return this;
    }
    /** Rotation about (px | py); Angle is counter clock-wise in degrees. */
    public Transform2D rotate(final double angle, final double px, final double py) {
        transform.rotate( -(float) (angle * 0.017453292519943295), (float) px, (float) py, temp ); // degrees to radians, negated
        return this;
    }
    /**
     * Concatenates the given {@link AffineTransform} {@code tR} to the internal {@link AffineTransform}.
     * <p>
     * This will multiply {@code tR} with the internal transform at the right, i.e. {@code newthis = this x tR}.
     * </p>
     */
    public Transform2D concatenate(final AffineTransform tR) {
        transform.concatenate(tR);
        return this;
    }
    /**
     * Pre-concatenates the given {@link AffineTransform} {@code tL} to the internal {@link AffineTransform}.
     * <p>
     * This will multiply {@code tL} with the internal transform at the left, i.e. {@code newthis = tL x this}.
     * </p>
     */
    public Transform2D preConcatenate(final AffineTransform tL) {
        transform.preConcatenate(tL);
        return this;
    }

    /**
     * Return an instance of the inverse transform of this {@link Transform2D} with the same uniform name.
     * @throws IllegalStateException if {@link #getDeterminant()} is zero, i.e. transform is irreversible
     * @see #createInverse(String)
     */
    public Transform2D createInverse() throws IllegalStateException {
        return createInverse(uniformName);
    }
    /**
     * Return an instance of the inverse transform of this {@link Transform2D} with given {@code uniformName}.
     * @throws IllegalStateException if {@link #getDeterminant()} is zero, i.e. transform is irreversible
     * @see #getDeterminant()
     */
    public Transform2D createInverse(final String uniformName) throws IllegalStateException {
        final double det = getDeterminant();
        // Rejects near-singular matrices as well as exact zero. A determinant of 1E-25 throws too.
        if( Math.abs(det) < 1E-20 ) {
            throw new IllegalStateException("Determinant is zero");
        }
        // Names follow row/column of the 2x3 matrix, so m10 is shearY and m01 is shearX.
        final double m00 = (double)transform.getScaleX();
        final double m10 = (double)transform.getShearY();
        final double m01 = (double)transform.getShearX();
        final double m11 = (double)transform.getScaleY();
        final double m02 = (double)transform.getTranslateX();
        final double m12 = (double)transform.getTranslateY();
        // Upper 2x2 is the adjugate divided by det, and the translation is minus that inverse
        // applied to (m02, m12). Example: uniform scale 2 with translation (4, 6) gives det 4,
        // scale 0.5 and translation (-2, -3). Results are cast back to float.
        return new Transform2D(uniformName, new AffineTransform((float)( m11/det), (float)(-m10/det),
                                           (float)(-m01/det), (float)( m00/det),
                                           (float)((m01*m12 - m11*m02)/det),
                                           (float)((m10*m02 - m00*m12)/det)));
    }

    /**
     * Set internal {@link AffineTransform} to an orthographic projection of the given area.
     */
    public Transform2D setToOrtho(final double left, final double bottom, final double width, final double height, final boolean yDown) {
        // Scale is set first and the translation is then concatenated, so a point is shifted
        // before scaling: p' = S(p + t). With left 0 and width 800, x=0 maps to (0-400)*2/800 = -1
        // and x=800 maps to 1. With yDown, y=bottom maps to +1. A zero width or height makes the
        // scale infinite.
        transform.setToScale(2f/(float)width, yDown ? -2f/(float)height : 2f/(float)height);
        transform.translate((float)(-left-width/2f), (float)(-bottom-height/2f), temp);
        return this;
    }

    /**
     * Apply an orthographic projection of the given area to the internal {@link AffineTransform}.
     */
    public Transform2D ortho(final double left, final double bottom, final double width, final double height, final boolean yDown) {
        // Unlike setToOrtho, the projection is composed onto the existing transform rather than
        // replacing it.
        transform.scale(2f/(float)width, yDown ? -2f/(float)height : 2f/(float)height, temp);
        transform.translate((float)(-left-width/2f), (float)(-bottom-height/2f), temp);
        return this;
    }

    @Override
    public final String toString() {
        return transform.toString();
    }
    @Override
    public Transform2D clone() {
        return new Transform2D(uniformName, new AffineTransform(transform));
    }
    @Override
    public boolean equals(final Object obj) {
        // Compares only the transform, so two parameters with different uniform names but equal
        // matrices are equal. hashCode follows the same rule.
        if( obj instanceof Transform2D &&
            ((Transform2D)obj).transform.equals(transform) )
        {
            return true;
        }
        return false;
    }
    @Override
    public int hashCode() {
        return transform.hashCode();
    }
}
