/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.provider;

/** Loads nothing: the stand-in has no native library. The project sets {@code loaded} by reflection. */
public class NativeLibraryLoader {
	@SuppressWarnings("unused")
	private boolean loaded;
}
