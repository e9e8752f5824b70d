/*
 * A plugin that loads, applies and saves keyboard bindings for menu actions. initPlugin reads the
 * settings file into primaryKeyMap and secondaryKeyMap, and registers a dispose task that writes
 * them back in the same format. HotkeyEditor edits these public maps in place. Each update walks
 * the action menus of all action plugins, checks every enabled action's bindings against the
 * Keyboard state, and runs the ones that match. The plugin also contributes the Exit, Hotkeys and
 * Run GC actions.
 */
package owg.y4.input;

import static java.awt.event.InputEvent.ALT_MASK;
import static java.awt.event.KeyEvent.VK_F4;

import com.jogamp.newt.event.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jogamp.newt.awt.event.AWTNewtEventFactory;

import owg.y4.Y4;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.BaseAction;
import owg.y4.menu.Enablement;
import owg.y4.menu.Menu;
import owg.y4.menu.MenuItem;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.InitPlugin;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class Hotkeys extends PluginImpl implements GLEventListenerPlugin, ActionPlugin, InitPlugin {

	/**
	 * Set only in initPlugin; check and the Hotkeys action dereference it.
	 */
	protected Workspace workspace;

	public final Keyboard keyboard = require(Keyboard.class);

	/**
	 * A missing primary entry means the action's default keystroke applies, and keycode 0 means
	 * explicitly unbound; the secondary map has no default, so a missing entry means no second
	 * binding.
	 */
	public final HashMap<String, Keystroke> primaryKeyMap = new HashMap<String, Keystroke>();
	public final HashMap<String, Keystroke> secondaryKeyMap = new HashMap<String, Keystroke>();

	RootMenu menu;

	@Override
	public void initPlugin() {
		this.workspace = require(Workspace.class);

		// Read keymaps if file exists
		final File file = settingsFile();
		// Each line is "path : modifiers : keycode", and a line of "~" switches to the secondary
		// map. Fields are split from the right, so the path may contain colons: "x:y : 2 : 65"
		// gives path "x:y", modifiers 2, keycode 65.
		try (final BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			HashMap<String, Keystroke> target = primaryKeyMap;
			while ((line = reader.readLine()) != null) {
				if (line.trim().equals("~")) {
					target = secondaryKeyMap;
					continue;
				}

				final int sep1 = line.lastIndexOf(':');
				if (sep1 == -1) {
					throw new IOException("Failed to locate keycode at: " + line);
				}

				final int keycode;
				try {
					// Integer.parseInt throws NumberFormatException, which is an
					// IllegalArgumentException, so malformed numbers are caught here.
					keycode = Integer.parseInt(line.substring(sep1 + 1).trim());
				}
				catch (IllegalArgumentException e) {
					throw new IOException("Failed to parse keycode at: " + line);
				}

				final int sep2 = line.lastIndexOf(':', sep1 - 1);
				if (sep2 == -1) {
					throw new IOException("Failed to locate modifiers at: " + line);
				}

				final int modifiers;
				try {
					modifiers = Integer.parseInt(line.substring(sep2 + 1, sep1).trim());
				}
				catch (IllegalArgumentException e) {
					throw new IOException("Failed to parse modifiers at: " + line);
				}

				final String path = line.substring(0, sep2).trim();

				target.put(path, new Keystroke(modifiers, keycode));
			}
		}
		catch (final FileNotFoundException e) {

		}
		catch (final IOException e) {
			// Any parse error stops reading but keeps the entries already put; a missing file is
			// ignored and leaves both maps empty.
			System.err.println("Failed to read hotkeys: " + file);
			e.printStackTrace();
		}

		// Write keymaps on dispose
		addDisposeTask(() -> {
			try (final PrintWriter pw = new PrintWriter(file)) {
				write(pw, primaryKeyMap);
				pw.println("~");
				write(pw, secondaryKeyMap);
				// PrintWriter does not throw on write failures, so checkError is turned into an
				// IOException to reach the log below.
				if (pw.checkError()) {
					throw new IOException();
				}
			}
			catch (final IOException e) {
				System.err.println("Failed to write hotkeys: " + file);
				e.printStackTrace();
			}
		});
	}

	protected void write(final PrintWriter pw, final HashMap<String, Keystroke> keyMap) {
		for (final Map.Entry<String, Keystroke> k : keyMap.entrySet()) {
			// Writes the same " : " separators that the reader trims; entry order follows HashMap
			// iteration.
			pw.print(k.getKey() + " : ");
			pw.println(k.getValue().modifierMask + " : " + k.getValue().keycode);
		}
	}

	@Override
	public void update() {
		for (final ActionPlugin p : Y4.y4.plugins.getActionPlugins()) {
			processHotkeys(p.getActions());
		}
	}

	protected void processHotkeys(final Menu menu) {
		// Matches are collected first and run after the walk. Enablement is tested again before
		// each run because an earlier action may have changed it.
		final ArrayList<BaseAction> schedule = new ArrayList<BaseAction>();
		for (final MenuItem item : menu.children) {
			if (item instanceof BaseAction) {
				final BaseAction action = (BaseAction) item;
				if (Enablement.test(action.mEnablement)) {
					Keystroke keybindA = primaryKeyMap.get(item.path);
					if (keybindA == null) {
						// With no primary override, the action's default keystroke is used.
						keybindA = action.mDefaultKeystroke;
					}

					final Keystroke keybindB = secondaryKeyMap.get(item.path);

					if (check(keybindA) || check(keybindB)) {
						schedule.add(action);
					}
				}
			}
			else if (item instanceof Menu) {
				processHotkeys((Menu) item);
			}
		}

		for (final BaseAction action : schedule) {
			if (Enablement.test(action.mEnablement)) {
				action.mAction.run();
			}
		}
	}

	/**
	 * True only for a binding with a non-zero keycode whose modifier mask equals the current one
	 * exactly while its key is pressed or repeating. A printable key with a typing modifier is
	 * skipped when the workspace would consume it as text.
	 */
	protected boolean check(final Keystroke keybind) {
		if (keybind == null || keybind.keycode == 0) {
			return false;
		}
		else if (workspace.consumesCharacterInput(keybind.modifierMask, keybind.keycode)
			&& Keyboard.isTypingModifier(keybind.modifierMask)
			&& KeyEvent.isPrintableKey(AWTNewtEventFactory.awtKeyCode2NewtKeyCode(keybind.keycode), false)) {
			// Keystroke would be redirected to text insertion. Ignore it.
			return false;
		}
		else if (keyboard.modifierMask() == keybind.modifierMask
			&& keyboard.pressingOrRepeating(keybind.keycode)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void render() {}

	@Override
	public void reshape(final int x, final int y) {}

	@Override
	public double getGLEventListenerOrder() {
		return 500;
	}

	@Override
	public RootMenu getActions() {
		// Built lazily on first request and cached, so later calls return the same menu.
		if (menu == null) {
			menu = new RootMenu();

			new Action(menu.file, "Exit")
				.order(1000)
				.defaultKeystroke(ALT_MASK, VK_F4)
				.action(Y4.y4::requestClose);

			new Action(menu.options, "Hotkeys")
				.description("Configure hotkeys")
				.action(() -> workspace.setPopup(new HotkeyEditor(this)))
				.order(10);
			new Action(menu.options, "Run GC")
				.description("Run the garbage collector (Debugging)")
				.action(() -> System.gc())
				.order(1000);
		}
		return menu;
	}
}
