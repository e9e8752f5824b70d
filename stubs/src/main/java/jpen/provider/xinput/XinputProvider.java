/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.provider.xinput;

import jpen.PenManager;
import jpen.PenProvider;
import jpen.provider.AbstractPenProvider;
import jpen.provider.NativeLibraryLoader;

/** Native XInput tablet provider. The stand-in has no native library, so it is never constructable. */
public abstract class XinputProvider extends AbstractPenProvider {
	static final NativeLibraryLoader LIB_LOADER = new NativeLibraryLoader();

	private XinputProvider(Constructor constructor) {
		super(constructor);
	}

	public static class Constructor extends AbstractConstructor {
		public Constructor() {
		}

		@Override public String getName() {
			return "XInput";
		}

		@Override public boolean constructable(PenManager penManager) {
			return false;
		}

		@Override protected PenProvider constructProvider() {
			throw new UnsupportedOperationException("No native XInput library in the JPen stand-in");
		}
	}
}
