/*
 * Adds a fixed-size save stack to a 3D transform parameter. push copies the 16 floats of m into
 * the next of maxDepth preallocated slots, pop copies the top slot back, and load copies any slot
 * without moving the pointer. Pushing past maxDepth, or popping at depth 0, throws
 * IndexOutOfBoundsException.
 */
package owg.gl.shaderparam;

import owg.gl.shader.ShaderUniform;
import owg.util.math.Matrix4x4F;

/**
 * Simple 3D Transform Shader Parameter including push/pop functionality.
 * <p>
 * Default matrix is 4x4 identity.
 * </p>
 */
public class Transform3DStack extends Transform3D {

    protected final float[][] stack;
    protected int stackPtr = 0;

    /** Default uses matrix 4x4 identity. */
    public Transform3DStack(final ShaderUniform uniform, final int maxDepth) {
        this(uniform.uniformName, Matrix4x4F.newIdentityMatrix4x4F(), maxDepth);
    }
    public Transform3DStack(final String uniformName, final float[] transform, final int maxDepth) {
        super(uniformName, transform);
        stack = new float[maxDepth][16];
    }

    public void push() {
        if( stackPtr >= stack.length ) {
            throw new IndexOutOfBoundsException("Transform stack overflow (maxDepth="+stack.length+")");
        }
        System.arraycopy(m, 0, stack[stackPtr++], 0, 16);
    }

    public void pop() {
        if( stackPtr <= 0 ) {
            throw new IndexOutOfBoundsException("Transform stack underflow");
        }
        System.arraycopy(stack[--stackPtr], 0, m, 0, 16);
    }

    public int getCurrentDepth() {
        return stackPtr;
    }

    /**
     * depth is not checked against stackPtr, so a slot at or above the current depth holds
     * whatever was last pushed there, or zeros if it was never used.
     */
    public void load(final int depth) {
        System.arraycopy(stack[depth], 0, m, 0, 16);
    }
}
