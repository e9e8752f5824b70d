/*
 * Base plugin contract: a disposable object with a unique numeric ID, helpers to look up other
 * plugins in the global Y4 registry, and a per-class settings file location.
 */
package owg.y4.plugins;

import java.io.File;

import owg.util.observables.Disposable;
import owg.y4.Y4;

public interface Plugin extends Disposable {
	
	public static class IDCounter {
		private IDCounter() {}
		private static long idCounter=0;
	}
	
	public static long getNextID() {
		// IDs come from one shared static counter, so each call returns the next value, starting
		// at 0.
		return IDCounter.idCounter++;
	}
	
	
	public long getID();
	
	public default <P extends Plugin> P require(Class<P> c) throws MissingDependencyException {
		return Plugin.require(this.getClass(),c);
	}
	
	public static <P extends Plugin> P require(
		Class<? extends Plugin> caller,
		Class<P> c
	) throws MissingDependencyException {
		P r=Y4.y4.plugins.getInstance(c);
		if (r==null) {
			throw new MissingDependencyException(
				caller+" requires a plugin of type "+c+" to be loaded");
		}
		return r;
	}
	
	public default File settingsFile() {
		return new File(Y4.y4.settingsDir,this.getClass().getName()+".txt");
	}

}
