/*
 * Base class for disposable objects. It owns their listener list and, when leak warnings are
 * enabled, registers a Warning finalizer named after the instance, so an instance dropped without
 * dispose is reported.
 */
package owg.util.observables;

import owg.util.autoname.AutoName;

public abstract class DisposableImpl implements Disposable {
	protected final DisposeListenerList disposeListeners = new DisposeListenerList(this);
	
	public DisposableImpl() {
		// Classes marked Finalizable, directly or through an inherited annotation, skip the
		// warning.
		if(getClass().getAnnotation(Finalizable.class)==null && DisposableFinalizer.Warning.enabled) {
		  String name;
			if(AutoName.enabled)
				name = getClass().getName()+"@"+AutoName.create(getClass());
			else name = getClass().getName();
			DisposableFinalizer.add(this, new DisposableFinalizer.Warning(this, name));
		}
	}
	/**
	 * The flag decides alone here; the annotation is ignored.
	 */
	public DisposableImpl(boolean warn) {
		if(warn && DisposableFinalizer.Warning.enabled) {
		  String name;
			if(AutoName.enabled)
				name = getClass().getName()+"@"+AutoName.create(getClass());
			else name = getClass().getName();
			DisposableFinalizer.add(this, new DisposableFinalizer.Warning(this, name));
		}
	}
	
	@Override
	public DisposeListenerList disposeListeners() {
		return disposeListeners;
	}
}
