/*
 * Names the standard uniforms that shaders may declare, and wraps values for them in UniformParam
 * objects. Each constant builds, once in its constructor, one reusable holder per float or int
 * arity, in both single and vector form, all bound to its uniformName. The instance methods such
 * as float3 or int2 pass their arguments to that holder's set method and return it, so every call
 * on a constant hands back the same object. The static overloads take any name and build a fresh
 * holder on each call. require and get look up the constant's location in a GL program by the same
 * name.
 */
package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;

import owg.gl.shaderparam.UniformParam;
import owg.util.color.ARGB;

public enum ShaderUniform {
    PROJECTION("projection"),
    MODELVIEW("modelview"),
    CAMERA("camera"),
    TRANSFORM("transform"),
    TEXTURE_MATRIX0("textureMatrix0"),
    TEXTURE_MATRIX1("textureMatrix1"),
    TEXTURE_MATRIX2("textureMatrix2"),
    TEXTURE_MATRIX3("textureMatrix3"),
    COLOR_MATRIX("colorMatrix"),
    NORMAL_MATRIX("normalMatrix"),
    EMISSION("emission"),
    RGMA("rgma"),
    TEXTURE_OFFSET0("textureOffset0"),
    TEXTURE_OFFSET1("textureOffset1"),
    TEXTURE_OFFSET2("textureOffset2"),
    TEXTURE_OFFSET3("textureOffset3"),
    TEXTURE_SCALE0("textureScale0"),
    TEXTURE_SCALE1("textureScale1"),
    TEXTURE_SCALE2("textureScale2"),
    TEXTURE_SCALE3("textureScale3"),
    TIME("time");

    /**
     * The exact GLSL identifier: both the key passed to glGetUniformLocation and the name given to
     * every holder below.
     */
    public final String uniformName;

    /**
     * Holders shared by every caller of this constant, because an enum constant is a single
     * instance. A later call to the matching method overwrites the values seen through any
     * reference kept from an earlier call.
     */
    protected final UniformParam.F1e f1;
    protected final UniformParam.F1v f1v;
    protected final UniformParam.F2e f2;
    protected final UniformParam.F2v f2v;
    protected final UniformParam.F3e f3;
    protected final UniformParam.F3v f3v;
    protected final UniformParam.F4e f4;
    protected final UniformParam.F4v f4v;
    protected final UniformParam.I1e i1;
    protected final UniformParam.I1v i1v;
    protected final UniformParam.I2e i2;
    protected final UniformParam.I2v i2v;
    protected final UniformParam.I3e i3;
    protected final UniformParam.I3v i3v;
    protected final UniformParam.I4e i4;
    protected final UniformParam.I4v i4v;

    /**
     * Runs once per constant when the enum is initialized. All sixteen holders exist before any
     * method is called, and none is ever replaced because the fields are final.
     */
    ShaderUniform(final String name) {
        this.uniformName = name;
        this.f1 = new UniformParam.F1e(name);
        this.f1v = new UniformParam.F1v(name);
        this.f2 = new UniformParam.F2e(name);
        this.f2v = new UniformParam.F2v(name);
        this.f3 = new UniformParam.F3e(name);
        this.f3v = new UniformParam.F3v(name);
        this.f4 = new UniformParam.F4e(name);
        this.f4v = new UniformParam.F4v(name);
        this.i1 = new UniformParam.I1e(name);
        this.i1v = new UniformParam.I1v(name);
        this.i2 = new UniformParam.I2e(name);
        this.i2v = new UniformParam.I2v(name);
        this.i3 = new UniformParam.I3e(name);
        this.i3v = new UniformParam.I3v(name);
        this.i4 = new UniformParam.I4e(name);
        this.i4v = new UniformParam.I4v(name);
    }

    /**
     * Same lookup as get, but treats -1 as an error; GL returns -1 when the name is not an active
     * uniform of the program. For example, if TIME is absent from program 5, the message reads
     * "Shader program 5 is missing the required uniform time".
     */
    public int require(final GL2GL3 gl, final int program) throws GLException {
        final int loc = get(gl, program);
        if( loc == -1 ) {
            throw new GLException("Shader program "+program+" is missing the required uniform "+this.uniformName);
        }
        return loc;
    }

    /**
     * Each call queries GL again, with no caching. The result is -1 when the name is not an active
     * uniform in program.
     */
    public int get(final GL2GL3 gl, final int program) {
        return gl.glGetUniformLocation(program, uniformName);
    }

    /**
     * Reuses f1 rather than allocating, so the returned holder must be used before the next
     * float1(float) call on this constant changes its value.
     */
    public UniformParam.F1e float1(final float x) {
        f1.set( x );
        return f1;
    }
    /**
     * Unlike the instance form, this allocates a new holder bound to the given name, so results of
     * separate calls never share state; every static overload below follows this pattern.
     */
    public static UniformParam.F1e float1(final String name, final float x) {
        final UniformParam.F1e r = new UniformParam.F1e(name);
        r.set( x );
        return r;
    }
    /**
     * Passes count, vector and offset unchanged to the set method of f1v; how many floats are read
     * from vector after offset is decided by UniformParam.F1v.
     */
    public UniformParam.F1v float1(final int count, final float[] vector, final int offset) {
        f1v.set( count, vector, offset );
        return f1v;
    }
    public static UniformParam.F1v float1(final String name, final int count, final float[] vector, final int offset) {
        final UniformParam.F1v r = new UniformParam.F1v(name);
        r.set( count, vector, offset );
        return r;
    }

    public UniformParam.F2e float2(final float x, final float y) {
        f2.set( x, y );
        return f2;
    }
    public static UniformParam.F2e float2(final String name, final float x, final float y) {
        final UniformParam.F2e r = new UniformParam.F2e(name);
        r.set( x, y );
        return r;
    }
    public UniformParam.F2v float2(final int count, final float[] vector, final int offset) {
        f2v.set( count, vector, offset );
        return f2v;
    }
    public static UniformParam.F2v float2(final String name, final int count, final float[] vector, final int offset) {
        final UniformParam.F2v r = new UniformParam.F2v(name);
        r.set( count, vector, offset );
        return r;
    }

    public UniformParam.F3e float3(final float x, final float y, final float z) {
        f3.set( x, y, z);
        return f3;
    }
    public static UniformParam.F3e float3(final String name, final float x, final float y, final float z) {
        final UniformParam.F3e r = new UniformParam.F3e(name);
        r.set( x, y, z );
        return r;
    }
    public UniformParam.F3v float3(final int count, final float[] vector, final int offset) {
        f3v.set( count, vector, offset );
        return f3v;
    }
    public static UniformParam.F3v float3(final String name, final int count, final float[] vector, final int offset) {
        final UniformParam.F3v r = new UniformParam.F3v(name);
        r.set( count, vector, offset );
        return r;
    }

    public UniformParam.F4e float4(final float x, final float y, final float z, final float w) {
        f4.set( x, y, z, w);
        return f4;
    }
    public static UniformParam.F4e float4(final String name, final float x, final float y, final float z, final float w) {
        final UniformParam.F4e r = new UniformParam.F4e(name);
        r.set( x, y, z, w);
        return r;
    }
    public UniformParam.F4v float4(final int count, final float[] vector, final int offset) {
        f4v.set( count, vector, offset );
        return f4v;
    }
    public static UniformParam.F4v float4(final String name, final int count, final float[] vector, final int offset) {
        final UniformParam.F4v r = new UniformParam.F4v(name);
        r.set( count, vector, offset );
        return r;
    }
    /**
     * Splits a packed int color with the rf, gf, bf and af helpers of ARGB, and stores the parts
     * as x, y, z and w of the shared f4. The same holder is returned by float4(x, y, z, w).
     */
    public UniformParam.F4e argb(final int abgr) {
        f4.set( ARGB.rf(abgr), ARGB.gf(abgr), ARGB.bf(abgr), ARGB.af(abgr) );
        return f4;
    }
    /**
     * Same color split into a new holder with the given name; although this is an instance method,
     * the shared f4 of this constant is left untouched.
     */
    public UniformParam.F4e argb(final String name, final int abgr) {
        final UniformParam.F4e r = new UniformParam.F4e(name);
        r.set( ARGB.rf(abgr), ARGB.gf(abgr), ARGB.bf(abgr), ARGB.af(abgr) );
        return r;
    }

    /**
     * Integer counterpart of float1, reusing i1 in the same way; int2 to int4 and their vector
     * forms keep the same split between shared and fresh holders.
     */
    public UniformParam.I1e int1(final int x) {
        i1.set( x );
        return i1;
    }
    public static UniformParam.I1e int1(final String name, final int x) {
        final UniformParam.I1e r = new UniformParam.I1e(name);
        r.set( x );
        return r;
    }
    public UniformParam.I1v int1(final int count, final int[] vector, final int offset) {
        i1v.set( count, vector, offset );
        return i1v;
    }
    public static UniformParam.I1v int1(final String name, final int count, final int[] vector, final int offset) {
        final UniformParam.I1v r = new UniformParam.I1v(name);
        r.set( count, vector, offset );
        return r;
    }

    public UniformParam.I2e int2(final int x, final int y) {
        i2.set( x, y );
        return i2;
    }
    public static UniformParam.I2e int2(final String name, final int x, final int y) {
        final UniformParam.I2e r = new UniformParam.I2e(name);
        r.set( x, y );
        return r;
    }
    public UniformParam.I2v int2(final int count, final int[] vector, final int offset) {
        i2v.set( count, vector, offset );
        return i2v;
    }
    public static UniformParam.I2v int2(final String name, final int count, final int[] vector, final int offset) {
        final UniformParam.I2v r = new UniformParam.I2v(name);
        r.set( count, vector, offset );
        return r;
    }

    public UniformParam.I3e int3(final int x, final int y, final int z) {
        i3.set( x, y, z);
        return i3;
    }
    public static UniformParam.I3e int3(final String name, final int x, final int y, final int z) {
        final UniformParam.I3e r = new UniformParam.I3e(name);
        r.set( x, y, z );
        return r;
    }
    public UniformParam.I3v int3(final int count, final int[] vector, final int offset) {
        i3v.set( count, vector, offset );
        return i3v;
    }
    public static UniformParam.I3v int3(final String name, final int count, final int[] vector, final int offset) {
        final UniformParam.I3v r = new UniformParam.I3v(name);
        r.set( count, vector, offset );
        return r;
    }

    public UniformParam.I4e int4(final int x, final int y, final int z, final int w) {
        i4.set( x, y, z, w);
        return i4;
    }
    public static UniformParam.I4e int4(final String name, final int x, final int y, final int z, final int w) {
        final UniformParam.I4e r = new UniformParam.I4e(name);
        r.set( x, y, z, w);
        return r;
    }
    public UniformParam.I4v int4(final int count, final int[] vector, final int offset) {
        i4v.set( count, vector, offset );
        return i4v;
    }
    public static UniformParam.I4v int4(final String name, final int count, final int[] vector, final int offset) {
        final UniformParam.I4v r = new UniformParam.I4v(name);
        r.set( count, vector, offset );
        return r;
    }
}// class
