/*
 * Loads painting brushes from .gbr and .gih files in a brushes folder beside the application, and
 * keeps them as named resources through the inherited FileManager machinery. The constructor
 * registers the bundled icon with ImageManager and fetches the brush shader from the workspace's
 * shader store. It then scans the brush folder, reads Settings from this plugin's settings file,
 * and schedules writing them back on dispose. Field initializers run before the constructor body,
 * so the Workspace dependency is resolved before any of this.
 */
package owg.y4.paintbrush;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSource;
import owg.gl.shader.ShaderType;
import owg.gl.shader.ShaderURL;
import owg.shallowserializer.ShallowSerializer;
import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.y4.ResourceException;
import owg.y4.gui.workspace.Workspace;
import owg.y4.plugins.MissingDependencyException;
import owg.y4.plugins.Plugin;
import owg.y4.resource.FileLoader;
import owg.y4.resource.FileManager;
import owg.y4.resource.ImageManager;

public class PaintbrushPlugin extends FileManager<Brush> implements Plugin {

protected final long  id    = Plugin.getNextID();
@Override public long getID() {return id;}

public static class Settings {
	public BrushList favorites=new BrushList(Collections.singleton(""));
	public String selectedFolder="";
}

/**
 * Resolved during construction; throws MissingDependencyException when no Workspace plugin can be
 * found or created.
 */
public final Workspace workspace=require(Workspace.class);
	
public final File brushDir;

public       ShaderProgram paintbrushShader;

public Settings settings;

public PaintbrushPlugin() throws ResourceException, MissingDependencyException, URISyntaxException {
	// Set before readDir so the scan builds resource names with this separator.
	resourceNamePathSeparator="/";
	String baseName=this.getClass().getPackage().getName()+".";
	URL paintbrushPng=this.getClass().getResource("Paintbrush.png");
	ImageManager imgs=require(ImageManager.class);
	assert baseName!=null;
	assert paintbrushPng!=null;
	assert imgs!=null;
	imgs.readURIs(Collections.singleton(paintbrushPng.toURI()),baseName);
	
	ShaderSource vp=new ShaderURL(this.getClass().getResource("paintbrush.vert"),ShaderType.VERTEX);
	ShaderSource fp=new ShaderURL(this.getClass().getResource("paintbrush.frag"),ShaderType.FRAGMENT);
	paintbrushShader=workspace.shaders.get(vp,fp);
	
	File rootDir=ApplicationDirectoryFinder.findApplicationDirectory(this.getClass());
	brushDir=new File(rootDir,"brushes");
	readDir(brushDir,"");
	
	File settingsFile=settingsFile();
	
	ShallowSerializer<Settings> serializer=new ShallowSerializer<>(Settings.class);
	settings=serializer.read(settingsFile);
	// The task reads the settings field when it runs, so a Settings object assigned later is the
	// one saved.
	this.addDisposeTask(()->serializer.write(settingsFile,settings));
	
}

@Override protected String splitFileName(ArrayList<String> tags,String fileName,
    int extensionIndex) {
	// The resource name is the file name without its extension; the tags list is left untouched.
	return fileName.substring(0,extensionIndex);
}

@Override public boolean isSupportedFileExtension(String ext) {
	return ext.equals("gbr")||ext.equals("gih");
}

@Override public FileLoader<Brush> createLoader(
    URI file, String resourceName, List<String> tags, String ext) {
	return new FileLoader<Brush>(file, resourceName, tags, ext) {
		{get();}
		@Override protected Brush load() throws IOException {
			try ( InputStream in=file.toURL().openStream() ) {
				if (ext.equals("gbr")) {
					return GBR.read(in);
				}
				else if (ext.equals("gih")) {
					return GIH.read(in);
				}
				else throw new RuntimeException(ext);
			}
			catch (IOException|IllegalArgumentException err) {
				throw new ResourceException("Failed to read brush: "+resourceName,err);
			}
		}
		@Override public void unload(Brush res) {res.unload();}
	};
}

}
