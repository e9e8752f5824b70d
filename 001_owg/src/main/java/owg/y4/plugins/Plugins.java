/*
 * Discovers plugin classes and keeps the live plugin instances, indexed by capability. The
 * constructor builds a class loader over the plugin binaries and collects every non-abstract
 * Plugin subclass the scanner reports. Instances are created lazily by getInstance, either on
 * demand through Plugin.require or in bulk by autoLoad. add files each instance into the matching
 * typed collections and hooks its disposal so it is removed from them again. The getters hand out
 * array snapshots, so callers can iterate while plugins are added or disposed.
 */
package owg.y4.plugins;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.util.classpathscanner.ClasspathScanner;
import owg.util.classpathscanner.ClasspathScanner.ClassEntry;
import owg.util.rethrow.Rethrow;
import owg.y4.blendmodes.BlendModePlugin;
import owg.y4.imageformats.ImageFormatPlugin;
import owg.y4.menu.ActionPlugin;

public class Plugins implements Iterable<Plugin> {

	
protected final ArrayList<ClassEntry<? extends Plugin>> pluginClasses     =new ArrayList<>();
protected final ArrayList<Plugin>                       plugins           =new ArrayList<>();
protected final TreeSet<GLEventListenerPlugin>          glEventListeners  =new TreeSet<>(GLEventListenerPlugin.COMPARATOR);
protected final TreeSet<UpdatePlugin>                   updatePlugins     =new TreeSet<>(UpdatePlugin         .COMPARATOR);
protected final ArrayList<ActionPlugin>                 actionPlugins     =new ArrayList<>();
protected final TreeSet<ImageFormatPlugin>              imageFormatPlugins=new TreeSet<>(ImageFormatPlugin    .COMPARATOR);
protected final TreeSet<BlendModePlugin>                blendModePlugins  =new TreeSet<>(BlendModePlugin      .COMPARATOR);

public final ClasspathScanner scanner;
public final ClassLoader      classLoader;

public Plugins() {
	try {
		// Expected layout under the application directory: src and core.txt go to the scanner, and
		// plugins holds one subdirectory per plugin.
		File    f    =ApplicationDirectoryFinder.findApplicationDirectory(this.getClass());
		File    src  =new File(f,"src");
		File    core =new File(f,"core.txt");
		File    pl   =new File(f,"plugins");
		ArrayList<File   > pcf=new ArrayList<>();
		ArrayList<URL    > pcu=new ArrayList<>();
		File[] pluginDirs=pl.listFiles();
		if (pluginDirs!=null) for (File pd:pluginDirs) {
			if (!pd.isDirectory()) continue;
			System.out.println("Found plugin: "+pd);
			File[] pluginFiles=pd.listFiles();
			if (pluginFiles==null) continue;
			for (File pluginFile:pluginFiles) {
				// Within a plugin directory only .jar files and a directory named bin, in any
				// case, count as binaries; other entries are ignored.
				if (pluginFile.getName().toLowerCase().endsWith(".jar")||
					pluginFile.isDirectory()&&pluginFile.getName().equalsIgnoreCase("bin")
				) {
					System.out.println("Found plugin binary: "+pluginFile);
					pcf.add(pluginFile);
					pcu.add(pluginFile.toURI().toURL());
				}
			}
		}
		
		// The parent is this class's own loader, so by normal delegation the classes it can see
		// take precedence over plugin binaries.
		classLoader=new URLClassLoader(pcu.toArray(new URL[pcu.size()]),this.getClass().getClassLoader());
		scanner=new ClasspathScanner(classLoader,this.getClass(),Collections.singleton(src),core,pcf);
		
		pluginClasses.addAll(scanner.getSubclasses(Plugin.class,ClasspathScanner.NOT_ABSTRACT));
		
		System.out.println(pluginClasses);

	}
	catch (Exception err) {
		// Any failure during discovery, including a malformed URL, aborts construction as an
		// unchecked exception.
		throw new RuntimeException(err);
	}
}

public void autoLoad(boolean late) {
	try {
		for (ClassEntry<? extends Plugin> pluginClass:pluginClasses) {
			AutoLoad autoLoad=pluginClass.type.getAnnotation(AutoLoad.class);
			boolean load;
			// Classes without AutoLoad load only in the late pass, and only if they implement
			// InitPlugin. Annotated classes always load in the late pass, and load in the early
			// pass when early() is true. Example: @AutoLoad(early=true) loads when late is false,
			// and a later autoLoad(true) finds that instance already present.
			if (autoLoad==null) load=late&&InitPlugin.class.isAssignableFrom(pluginClass.type);
			else load=late||autoLoad.early();
			if (load) {
				getInstance(pluginClass.type);
			}
		}
	} catch (Exception err) {Rethrow.rethrow(err);}
}

public void add(Plugin plugin) {
	plugins.add(plugin);
	if (plugin instanceof UpdatePlugin) {
		updatePlugins.add((UpdatePlugin)plugin);
	}
	if (plugin instanceof GLEventListenerPlugin) {
		glEventListeners.add((GLEventListenerPlugin)plugin);
	}
	if (plugin instanceof ActionPlugin) {
		actionPlugins.add((ActionPlugin)plugin);
	}
	if (plugin instanceof ImageFormatPlugin) {
		imageFormatPlugins.add((ImageFormatPlugin)plugin);
	}
	if (plugin instanceof BlendModePlugin) {
		blendModePlugins.add((BlendModePlugin)plugin);
	}
	// On disposal the plugin is removed from every collection it was added to. TreeSet removal
	// relies on the comparator, so a plugin's order value must not change while it is registered.
	plugin.disposeListeners().add(null, d->{
		plugins.remove(plugin);
		if (plugin instanceof UpdatePlugin) {
			updatePlugins.remove(plugin);
		}
		if (plugin instanceof GLEventListenerPlugin) {
			glEventListeners.remove(plugin);
		}
		if (plugin instanceof ActionPlugin) {
			actionPlugins.remove(plugin);
		}
		if (plugin instanceof ImageFormatPlugin) {
			imageFormatPlugins.remove(plugin);
		}
		if (plugin instanceof BlendModePlugin) {
			blendModePlugins.remove(plugin);
		}
	});
}

public Plugin[] getPlugins() {return plugins.toArray(new Plugin[plugins.size()]);}

public ActionPlugin[] getActionPlugins() {
	return actionPlugins.toArray(new ActionPlugin[actionPlugins.size()]);
}

public ImageFormatPlugin[] getImageFormatPlugins() {
	return imageFormatPlugins.toArray(new ImageFormatPlugin[imageFormatPlugins.size()]);
}

public BlendModePlugin[] getBlendModePlugins() {
	return blendModePlugins.toArray(new BlendModePlugin[blendModePlugins.size()]);
}

public GLEventListenerPlugin[] getGLEventListeners() {
	return glEventListeners.toArray(new GLEventListenerPlugin[glEventListeners.size()]);
}
public UpdatePlugin[] getUpdatePlugins() {
	return updatePlugins.toArray(new UpdatePlugin[updatePlugins.size()]);
}
/**
 * Wraps the list iterator without overriding remove, so callers cannot delete plugins through it.
 */
@Override public Iterator<Plugin> iterator() {
	Iterator<Plugin> baseIterator=plugins.iterator();
	return new Iterator<Plugin>() {
		@Override public boolean hasNext() {
			return baseIterator.hasNext();
		}
		@Override public Plugin next() {
			return baseIterator.next();
		}
	};
}

public <P extends Plugin> P getInstance(Class<P> c,String className) {
	try {
		for (Plugin p:plugins) {
			// Matches the exact runtime class name; c.cast throws ClassCastException if that
			// plugin is not a P.
			if (p.getClass().getName().equals(className)) {
				return c.cast(p);
			}
		}
		for (ClassEntry<? extends Plugin> pluginClass:pluginClasses) {
			if (pluginClass.type.getName().equals(className)) {
				// Requires a no-argument constructor. The plugin's constructor runs before add, so
				// any plugins it requires are created and registered first.
				Plugin r=pluginClass.type.newInstance();
				add(r);
				return c.cast(r);
			}
		}
		return null;
	}
	catch (Exception err) {throw Rethrow.rethrow(err);}
}

@SuppressWarnings("unchecked")
public <P extends Plugin> P getInstance(Class<P> c) {
	try {
		for (Plugin p:plugins) {
			// An existing instance of c or of any subclass wins; only then is the first assignable
			// discovered class, in scanner order, instantiated.
			if (c.isInstance(p)) {
				return (P)p;
			}
		}
		for (ClassEntry<? extends Plugin> pluginClass:pluginClasses) {
			if (c.isAssignableFrom(pluginClass.type)) {
				Plugin r=pluginClass.type.newInstance();
				add(r);
				return c.cast(r);
			}
		}
		// Null means nothing matched; Plugin.require turns this into a MissingDependencyException.
		return null;
	}
	catch (Exception err) {throw Rethrow.rethrow(err);}
}

}
