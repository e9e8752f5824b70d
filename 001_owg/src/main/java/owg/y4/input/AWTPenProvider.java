/*
 * Supplies jpen with a pen provider for AWTPenOwner. The nested Constructor applies only when the
 * pen manager's owner is an AWTPenOwner, and the provider then holds a single AWTMouseDevice. When
 * the pen manager is paused, penManagerPaused passes the flag on so the mouse device drops its
 * events.
 */
package owg.y4.input;

import jpen.PenManager;
import jpen.PenProvider;
import jpen.provider.AbstractPenProvider;

public class AWTPenProvider extends AbstractPenProvider {

	static public class Constructor extends AbstractConstructor {

		public static final String NAME = "AWT";

		public Constructor(){
			super();
		}

		@Override public String getName(){
			return NAME;
		}

		@Override public boolean constructable(PenManager pm){
			return pm.penOwner instanceof AWTPenOwner;
		}

		@Override protected PenProvider constructProvider()  throws Throwable {
			AWTPenOwner penOwner = (AWTPenOwner) getPenManager().penOwner;
			return new AWTPenProvider(this, penOwner);
		}

	}

	public final AWTPenOwner owner;
	public final AWTMouseDevice device;

	public AWTPenProvider(Constructor constructor, AWTPenOwner newtPenOwner) {
		super(constructor);
		this.owner = newtPenOwner;
		device = new AWTMouseDevice(this);
		devices.add(device);
	}

	@Override
	public void penManagerPaused(boolean paused) {
		device.setPaused(paused);
	}

}
