/*
 * Turns tablet and mouse input from the pen library into the shared Mouse state: pen, level,
 * button and scroll callbacks write pending values into the next* fields under nextStateLock, and
 * update() copies them into the published fields under stateLock. Pressure drives button 1, while
 * center, right and custom buttons map to 2 and up. The constructor first marks the library's own
 * native loaders as loaded, loads the native library itself, and then builds a PenManager on the
 * application canvas. Pressing and releasing flags and the wheel delta each stay visible for one
 * update and are cleared after it.
 */
package owg.y4.input;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jpen.PButton;
import jpen.PButtonEvent;
import jpen.PKind;
import jpen.PKindEvent;
import jpen.PLevel;
import jpen.PLevelEmulator;
import jpen.PLevelEvent;
import jpen.PScroll;
import jpen.PScrollEvent;
import jpen.Pen;
import jpen.PenDevice;
import jpen.PenManager;
import jpen.PenProvider;
import jpen.event.PenListener;
import jpen.event.PenManagerListener;
import jpen.provider.NativeLibraryLoader;
import jpen.provider.osx.CocoaProvider;
import jpen.provider.wintab.WintabProvider;
import jpen.provider.xinput.XinputProvider;

import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.util.math.Vec3D;
import owg.util.rethrow.Rethrow;
import owg.y4.Y4;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.UpdatePlugin;

public class JPenMouse extends Mouse implements PenListener, UpdatePlugin, GLEventListenerPlugin {
	public final AWTPenOwner penWin;
	public final PenManager penMan;
	public final Pen pen;

	/**
	 * Reads the static LIB_LOADER field of the given provider class and sets the private loaded
	 * flag of that NativeLibraryLoader instance to true. Any reflection error is rethrown
	 * unchecked.
	 */
	protected static void suppressLoader(Class<?> provider) {
		Object loader;
		try {
			Field loaderField = provider.getDeclaredField("LIB_LOADER");
			loaderField.setAccessible(true);
			loader = loaderField.get(null);

			Field loadedField = NativeLibraryLoader.class.getDeclaredField("loaded");
			loadedField.setAccessible(true);
			loadedField.setBoolean(loader, true);
		} catch (Exception err) {
			Rethrow.rethrow(err);
		}
	}

	/**
	 * Must run before the PenManager is built so that the three providers' loaders already carry
	 * the flag. The natives directory is resolved next to the application directory.
	 */
	public JPenMouse() {
		suppressLoader(CocoaProvider.class);
		suppressLoader(WintabProvider.class);
		suppressLoader(XinputProvider.class);
		try {
			File natives =
					new File(
							ApplicationDirectoryFinder.findApplicationDirectory(
									JPenMouse.this.getClass()), "natives");
			// Each PlatformSupport pairs an OS/architecture test with one library file name,
			// covering 64-bit and 32-bit Linux and Windows, and macOS for any architecture.
			owg.util.nativelibraryloader.NativeLibraryLoader loader =
					new owg.util.nativelibraryloader.NativeLibraryLoader(
							null,
							natives, false,
							new owg.util.nativelibraryloader.NativeLibraryLoader.PlatformSupport(
									(os, arch) -> owg.util.nativelibraryloader.NativeLibraryLoader.isLinux(os)
											&& owg.util.nativelibraryloader.NativeLibraryLoader.AMD64.contains(arch), null,
									"libjpen-2-4-x86_64.so"),
							new owg.util.nativelibraryloader.NativeLibraryLoader.PlatformSupport(
									(os, arch) -> owg.util.nativelibraryloader.NativeLibraryLoader.isWindows(os)
											&& owg.util.nativelibraryloader.NativeLibraryLoader.AMD64.contains(arch), null,
									"jpen-2-3-64.dll"),
							new owg.util.nativelibraryloader.NativeLibraryLoader.PlatformSupport(
									(os, arch) -> owg.util.nativelibraryloader.NativeLibraryLoader.isLinux(os)
											&& owg.util.nativelibraryloader.NativeLibraryLoader.X86.contains(arch), null,
									"libjpen-2-4.so"),
							new owg.util.nativelibraryloader.NativeLibraryLoader.PlatformSupport(
									(os, arch) -> owg.util.nativelibraryloader.NativeLibraryLoader.isWindows(os)
											&& owg.util.nativelibraryloader.NativeLibraryLoader.X86.contains(arch), null,
									"jpen-2-3.dll"),
							new owg.util.nativelibraryloader.NativeLibraryLoader.PlatformSupport(
									(os, arch) -> owg.util.nativelibraryloader.NativeLibraryLoader.isMacOs(os), null,
									"libjpen-2-3.jnilib"));
			loader.load();
			System.out.println("Successfully loaded jpen");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Failed to load jpen: " + e.getMessage());
		} catch (Exception e) {
			Rethrow.rethrow(e);
		}

		penWin = new AWTPenOwner(Y4.y4.canvas);
		// Registered as a dispose task so the pen owner is released together with this plugin.
		addDisposeTask(penWin::dispose);
		penMan = new PenManager(penWin);
		penMan.pen.setFrequencyLater(125);
		// The left cursor button is emulated from the pressure level, so real LEFT button events
		// are ignored in penButtonEvent.
		penMan.pen.levelEmulator.setTriggerForLeftCursorButton(
				new PLevelEmulator.ButtonTriggerPolicy(PLevel.Type.PRESSURE, 1f, 0f));
		penMan.addListener(new PenManagerListener() {
			@Override
			public void penDeviceRemoved(PenProvider.Constructor providerConstructor, PenDevice d) {
			}

			@Override
			public void penDeviceAdded(PenProvider.Constructor providerConstructor, PenDevice d) {
				// When an AWTMouseDevice is added, it is written into PenManager's private
				// systemMouseDevice field by reflection.
				if (d instanceof AWTMouseDevice) {
					try {
						Field systemMouseDevice = PenManager.class.getDeclaredField("systemMouseDevice");
						systemMouseDevice.setAccessible(true);
						systemMouseDevice.set(penMan, d);
					} catch (Exception err) {
						Rethrow.rethrow(err);
					}
				}
			}
		});
		{
			// Disable touchpads reported through XInput
			EventQueue.invokeLater(() -> {
				// Runs later on the AWT event thread. Any XInput device whose name contains
				// "touchpad", in any letter case, is disabled.
				XinputProvider xinput = (XinputProvider) penMan.getProvider(XinputProvider.class);
				if (xinput != null)
					for (PenDevice d : xinput.getDevices()) {
						if (d.getName().toLowerCase().contains("touchpad"))
							d.setEnabled(false);
					}
			});
		}
		pen = penMan.pen;
		// The listener is added last, after every field is set, so callbacks never see a
		// half-built object.
		pen.addListener(this);
	}

	public void penKindEvent(PKindEvent ev) {
	}

	/**
	 * Works on local copies of nextX and nextY so that a position is committed only after the
	 * bounds test below. Pressure and the other levels are stored even when the point is rejected.
	 */
	public void penLevelEvent(PLevelEvent ev) {
		synchronized (nextStateLock) {
			double nextX = this.nextX;
			double nextY = this.nextY;
			for (PLevel lv : ev.levels) {
				if (lv.typeNumber == PLevel.Type.X.ordinal()) {
					nextX = lv.value;
				} else if (lv.typeNumber == PLevel.Type.Y.ordinal()) {
					nextY = lv.value;
				} else if (lv.typeNumber == PLevel.Type.PRESSURE.ordinal()) {
					nextPressure = lv.value;
					// Any pressure above zero holds button 1 down, and zero releases it.
					button(1, lv.value > 0);
				} else if (lv.typeNumber == PLevel.Type.ROTATION.ordinal()) {
					nextRotation = lv.value;
				} else if (lv.typeNumber == PLevel.Type.SIDE_PRESSURE.ordinal()) {
					nextSidePressure = lv.value;
				} else if (lv.typeNumber == PLevel.Type.TILT_X.ordinal()) {
					nextTiltX = lv.value;
				} else if (lv.typeNumber == PLevel.Type.TILT_Y.ordinal()) {
					nextTiltY = lv.value;
				}
			}
			if (ev.getDevice().getKindTypeNumber() != PKind.Type.IGNORE.ordinal()) {
				// Points outside the component are dropped; for example, on an 800x600 canvas,
				// X=810 leaves nextX unchanged and adds no path point. Each accepted point is
				// appended with the current pressure as its z value.
				if (nextX >= 0 && nextY >= 0 && nextX < penWin.component.getWidth() &&
						nextY < penWin.component.getHeight()) {
					this.nextX = nextX;
                    this.nextY = nextY;
					nextPath.add(new Vec3D(nextX, nextY, nextPressure));
				}
			}
			stateChanged = true;
		}
	}

	/**
	 * Mapping: CENTER gives 2, RIGHT gives 3, and custom button k past CUSTOM gives 4+k, so offset
	 * 2 becomes 6. Unknown types give 0, and both 0 and values above LIMIT are dropped.
	 */
	public void penButtonEvent(PButtonEvent ev) {
		if (ev.button.typeNumber == PButton.Type.LEFT.ordinal()) {
			return;
		}
		int button;
		if (ev.button.typeNumber == PButton.Type.CENTER.ordinal()) {
			button = 2;
		} else if (ev.button.typeNumber == PButton.Type.RIGHT.ordinal()) {
			button = 3;
		} else if (ev.button.typeNumber >= PButton.Type.CUSTOM.ordinal()) {
			button = 4 + ev.button.typeNumber - PButton.Type.CUSTOM.ordinal();
		} else
			button = 0;
		if ((button > 0) && button <= LIMIT) {
			synchronized (nextStateLock) {
				button(button, (boolean) ev.button.value);
			}
		}
	}

	/**
	 * Caller must hold nextStateLock. A press sets PRESSING only when the button is not already
	 * down, so repeated pressure events do not raise it again. A release counts only if the button
	 * was down.
	 */
	protected void button(int button, boolean value) {
		int index = button - 1;
		if (value) {
			if ((nextMBState[index] & MASK_DOWN) == 0)
				nextMBState[index] |= MASK_PRESSING | MASK_DOWN;
			stateChanged = true;
		} else if ((nextMBState[index] & MASK_DOWN) != 0) {
			nextMBState[index] &= ~MASK_DOWN;
			nextMBState[index] |= MASK_RELEASING;
			stateChanged = true;
		}
	}

	public void penScrollEvent(PScrollEvent ev) {
		synchronized (nextStateLock) {
			// DOWN adds and UP subtracts the truncated scroll amount. The sum keeps growing until
			// update() publishes it and resets it.
			if (ev.scroll.typeNumber == PScroll.Type.DOWN.ordinal())
				nextWheel += (int) ev.scroll.value;
			else if (ev.scroll.typeNumber == PScroll.Type.UP.ordinal())
				nextWheel -= (int) ev.scroll.value;
			stateChanged = true;
		}
	}

	public void penTock(long availableMillis) {
	}

	public double getUpdateOrder() {
		return 0;
	}

	protected final Object nextStateLock = new Object();
	protected boolean stateChanged = false;
	/**
	 * Pending copy of the published Mouse state, written by pen callbacks and read by update(),
	 * always under nextStateLock.
	 */
	protected boolean nextInside = false;
	protected final byte[] nextMBState = new byte[LIMIT];

	/**
	 * -1 means no valid position has been received yet.
	 */
	protected double nextX = -1;
	protected double nextY = -1;
	protected double nextPressure = 0;
	protected double nextRotation = 0;
	protected double nextSidePressure = 0;
	protected double nextTiltX = 0;
	protected double nextTiltY = 0;
	protected int nextWheel = 0;
	/**
	 * Points gathered since the last update; update() turns them into the published path array.
	 */
	protected ArrayList<Vec3D> nextPath = new ArrayList<>();

	public boolean updateTrigger() {
		synchronized (nextStateLock) {
			// The pointer counts as inside whenever the pen manager is not paused. A change in
			// that alone forces an update.
			nextInside = !pen.penManager.getPaused();
			if (inside != nextInside)
				stateChanged = true;
			return stateChanged;
		}
	}

	public double getGLEventListenerOrder() {
		return 0;
	}

	public void update() {
		// Locks are taken in the order nextStateLock and then stateLock; the getters take only
		// stateLock.
		synchronized (nextStateLock) {
			if (stateChanged)
				synchronized (stateLock) {
					stateChanged = false;
					path = new Vec3D[nextPath.size()];
					nextPath.toArray(path);
					nextPath.clear();
					// Computed before x, y and inside are overwritten.
					moved = x != nextX || y != nextY || inside != nextInside;
					x = nextX;
					y = nextY;
					inside = nextInside;
					pressure = this.nextPressure;
					rotation = this.nextRotation;
					sidePressure = this.nextSidePressure;
					tiltX = this.nextTiltX;
					tiltY = this.nextTiltY;
					wheel = nextWheel;
					// Pressing and releasing flags last for a single update
					buttons = 0;
					for (int i = 0; i < LIMIT; i++) {
						// The mask is built from mbState before it is replaced, so bit i reflects
						// button i+1 in the previously published state.
						if ((mbState[i] & MASK_DOWN) != 0)
							buttons |= 1 << i;
						mbState[i] = nextMBState[i];
						// After publishing, the pending flags are aged. A button still down while
						// outside is forced into a release, and otherwise PRESSING and RELEASING
						// are cleared with DOWN kept. For example, a press publishes
						// DOWN|PRESSING, and the next update publishes DOWN only.
						if (!nextInside && (nextMBState[i] & MASK_DOWN) != 0) {
							nextMBState[i] &= ~MASK_DOWN;
							nextMBState[i] |= MASK_RELEASING;
							stateChanged = true;
						} else if ((nextMBState[i] & (MASK_PRESSING | MASK_RELEASING)) != 0) {
							nextMBState[i] &= MASK_DOWN;
							stateChanged = true;
						}
					}
					// A non-zero wheel is reset and forces one more update, so the following frame
					// publishes 0.
					if (nextWheel != 0) {
						nextWheel = 0;
						stateChanged = true;
					}
				}
		}
	}

	public void render() {
	}

	public void reshape(int width, int height) {
	}
}
