/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.provider.osx;

import jpen.PenManager;
import jpen.PenProvider;
import jpen.provider.AbstractPenProvider;
import jpen.provider.NativeLibraryLoader;

/** Native Cocoa tablet provider. The stand-in has no native library, so it is never constructable. */
public abstract class CocoaProvider extends AbstractPenProvider {
	static final NativeLibraryLoader LIB_LOADER = new NativeLibraryLoader();

	private CocoaProvider(Constructor constructor) {
		super(constructor);
	}

	public static class Constructor extends AbstractConstructor {
		public Constructor() {
		}

		@Override public String getName() {
			return "Cocoa";
		}

		@Override public boolean constructable(PenManager penManager) {
			return false;
		}

		@Override protected PenProvider constructProvider() {
			throw new UnsupportedOperationException("No native Cocoa library in the JPen stand-in");
		}
	}
}
