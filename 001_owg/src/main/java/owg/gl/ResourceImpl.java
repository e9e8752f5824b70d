/*
 * Base class for GL resources. It names each resource, generating a name from the class when none
 * is given, and passes the superclass a flag that depends on whether finalizerExecutor is null at
 * construction. FinalizerBase logs the name and hands delete() to the executor it captured, so the
 * GL deletion runs on that executor rather than on the thread that triggers the finalizer.
 */
package owg.gl;

import com.jogamp.opengl.GL2GL3;

import java.util.concurrent.Executor;

import owg.util.autoname.AutoName;
import owg.util.observables.Disposable;
import owg.util.observables.DisposableFinalizer;
import owg.util.observables.DisposableImpl;

public abstract class ResourceImpl extends DisposableImpl
{
	public static abstract class FinalizerBase extends DisposableFinalizer
	{
		/**
		 * Read when the finalizer is created, so later changes to finalizerExecutor do not
		 * redirect finalizers that already exist.
		 */
		public final Executor	executor = finalizerExecutor;
		public final GL2GL3		gl;
		public final String		name;

		public FinalizerBase(Disposable d, GL2GL3 gl, String name) { super(d); this.gl = gl; this.name = name; }

		@Override
		public void run()
		{
			System.out.println("Auto-dispose: "+name);
			executor.execute(()->delete());
		}

		protected abstract void delete();
	}




	/**
	 * Must be set before resources are created; subclasses register a Finalizer only when it is
	 * non-null.
	 */
	public static Executor finalizerExecutor = null;


	protected String name;


	/**
	 * Constructor
	 * @param name The resource's name, or null to autogen
	 */
	public ResourceImpl(String name) { super(finalizerExecutor==null); this.name=name==null? AutoName.create(getClass()) : name; }
	public ResourceImpl() { super(finalizerExecutor==null); name=AutoName.create(getClass()); }



	/**
	 * Get the resource's name
	 */
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public String toString() { return getClass().getSimpleName()+": "+name; }
}
