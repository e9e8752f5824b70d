/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpen.event.PenManagerListener;
import jpen.owner.PenOwner;

/**
 * Builds the owner's providers and hands their events to {@link #pen}'s listeners, synchronously on
 * the calling thread. No native library is loaded. Starts paused; the owner unpauses it through its
 * {@link PenOwner.PenManagerHandle}. While paused, or for a disabled device, events are dropped.
 */
public class PenManager {
	public final PenOwner penOwner;
	public final Pen pen = new Pen(this);

	protected final List<PenProvider> providers = new ArrayList<>();
	protected final List<PenManagerListener> listeners = new CopyOnWriteArrayList<>();
	protected volatile boolean paused;
	/** Set by the project through reflection; nothing here reads it. */
	@SuppressWarnings("unused")
	private PenDevice systemMouseDevice;

	public PenManager(PenOwner penOwner) {
		this.penOwner = penOwner;
		for (PenProvider.Constructor c : penOwner.getPenProviderConstructors())
			if (c.constructable(this) && c.construct(this))
				providers.add(c.getConstructed());
		setPaused(true);
		penOwner.setPenManagerHandle(this::setPaused);
	}

	/** Existing devices are reported to the new listener at once. */
	public void addListener(PenManagerListener l) {
		listeners.add(l);
		for (PenProvider p : providers)
			for (PenDevice d : p.getDevices())
				l.penDeviceAdded(p.getConstructor(), d);
	}

	/** The first constructed provider of the given class, or null. */
	public PenProvider getProvider(Class<? extends PenProvider> providerClass) {
		for (PenProvider p : providers)
			if (providerClass.isInstance(p))
				return p;
		return null;
	}

	public boolean getPaused() {
		return paused;
	}

	protected void setPaused(boolean paused) {
		this.paused = paused;
		for (PenProvider p : providers)
			p.penManagerPaused(paused);
	}

	protected boolean accepts(PenDevice device) {
		return !paused && device.getEnabled();
	}

	/** With levelsOnScreen the X and Y levels are made relative to the owner's clip. */
	public void scheduleLevelEvent(PenDevice device, long time, Collection<PLevel> levels, boolean levelsOnScreen) {
		if (!accepts(device))
			return;
		PLevel[] lv = levels.toArray(new PLevel[0]);
		if (levelsOnScreen) {
			Point o = new Point();
			penOwner.getPenClip().evalLocationOnScreen(o);
			for (int i = 0; i < lv.length; i++) {
				if (lv[i].typeNumber == PLevel.Type.X.ordinal())
					lv[i] = new PLevel(PLevel.Type.X, lv[i].value - o.x);
				else if (lv[i].typeNumber == PLevel.Type.Y.ordinal())
					lv[i] = new PLevel(PLevel.Type.Y, lv[i].value - o.y);
			}
		}
		pen.fireLevelEvent(new PLevelEvent(device, lv));
	}

	/** Also emits the level the pen's emulator ties to the left button of a cursor device. */
	public void scheduleButtonEvent(PenDevice device, long time, PButton button) {
		if (!accepts(device))
			return;
		pen.fireButtonEvent(new PButtonEvent(device, button));
		PLevel emulated = pen.levelEmulator.emulate(device, button);
		if (emulated != null)
			pen.fireLevelEvent(new PLevelEvent(device, new PLevel[]{emulated}));
	}

	public void scheduleScrollEvent(PenDevice device, long time, PScroll scroll) {
		if (!accepts(device))
			return;
		pen.fireScrollEvent(new PScrollEvent(device, scroll));
	}
}
