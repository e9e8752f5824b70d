/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.provider.wintab;

import jpen.PenManager;
import jpen.PenProvider;
import jpen.provider.AbstractPenProvider;
import jpen.provider.NativeLibraryLoader;

/** Native Wintab tablet provider. The stand-in has no native library, so it is never constructable. */
public abstract class WintabProvider extends AbstractPenProvider {
	static final NativeLibraryLoader LIB_LOADER = new NativeLibraryLoader();

	private WintabProvider(Constructor constructor) {
		super(constructor);
	}

	public static class Constructor extends AbstractConstructor {
		public Constructor() {
		}

		@Override public String getName() {
			return "Wintab";
		}

		@Override public boolean constructable(PenManager penManager) {
			return false;
		}

		@Override protected PenProvider constructProvider() {
			throw new UnsupportedOperationException("No native Wintab library in the JPen stand-in");
		}
	}
}
