package owg.y4.tool;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;
import owg.shallowserializer.ShallowSerializer;
import owg.util.bubblesort.BubbleSort;
import owg.util.bubblesort.Swapper;
import owg.util.classpathscanner.ClasspathScanner;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.Y4;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.CanvasManager;
import owg.y4.gui.RectangleGUISettings;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;
import owg.y4.undo.EditSettings;

/**
 * Owns every non-abstract Tool on the classpath, each as up to MAX_CONFIGS instances. It persists
 * their settings, the active tool and each tool's remembered configuration.
 */
@AutoLoad
public class ToolManager extends PluginImpl implements ActionPlugin, GUIPlugin {
	
	/**
	 * TOOL_INDEX_NAMES must have at least this many entries, because getActions() indexes it up to
	 * this bound without a check.
	 */
	public static final int MAX_CONFIGS = 10;
	
	public static final GUILocation DEFAULT_TOOL_BOX_LOCATION = new GUILocation(1, 0, 0);
	public static final GUILocation DEFAULT_TOOL_OPTIONS_LOCATION = new GUILocation(1, 0, 1);

	//The names of each of the configurations, when a tool has more than one such configuration
	public static String[] TOOL_INDEX_NAMES = new String[] {
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"0"
	};
	
	//The key codes which select each of the tool configurations.
	public static short[] DEFAULT_INDEX_KEYS = new short[] {
		(short)'1',
		(short)'2',
		(short)'3',
		(short)'4',
		(short)'5',
		(short)'6',
		(short)'7',
		(short)'8',
		(short)'9',
		(short)'0',
	};
	
	//Default shortcut keys for switching tools. This is in a 2D array to achieve a 3x3 grid of tools aligned to the physical keyboard.
	public static short[][] DEFAULT_KEY_GRID = new short[][] {
		new short[] { KeyEvent.VK_Q, KeyEvent.VK_A, KeyEvent.VK_Z },
		new short[] { KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_X },
		new short[] { KeyEvent.VK_E, KeyEvent.VK_D, KeyEvent.VK_C },
		new short[] { KeyEvent.VK_R, KeyEvent.VK_F, KeyEvent.VK_V },
		new short[] { KeyEvent.VK_T, KeyEvent.VK_G, KeyEvent.VK_B },
		new short[] { KeyEvent.VK_Y, KeyEvent.VK_H, KeyEvent.VK_N },
		new short[] { KeyEvent.VK_U, KeyEvent.VK_J, KeyEvent.VK_M },
		new short[] { KeyEvent.VK_I, KeyEvent.VK_K, KeyEvent.VK_COMMA },
		new short[] { KeyEvent.VK_O, KeyEvent.VK_L, KeyEvent.VK_PERIOD },
		new short[] { KeyEvent.VK_P, KeyEvent.VK_SEMICOLON, KeyEvent.VK_SLASH }
	};
	
	/**
	 * Read from and written to settingsFile() by ShallowSerializer.
	 */
	public static class ToolManagerSettings {
		public boolean showToolBox = true;
		public boolean toolBoxRotated = false;
		public boolean toolBoxLinear = false;
		public boolean showToolOptions = true;
		public String activeToolClass = null;
		public GUILocation toolBoxLocation = DEFAULT_TOOL_BOX_LOCATION;
		public Vec2D toolBoxSize = Vec2D.ZERO;
		public GUILocation toolOptionsLocation = DEFAULT_TOOL_OPTIONS_LOCATION;
		public Vec2D toolOptionsSize = Vec2D.ZERO;
	}
	
	/**
	 * Lets the GUI frames keep their location and size in settings, so they are saved along with
	 * it.
	 */
	public final RectangleGUISettings toolBoxSettings = new RectangleGUISettings() {

		public GUILocation getLocation() {
			return settings.toolBoxLocation;
		}
		
		public void setLocation(GUILocation newValue) {
			settings.toolBoxLocation = newValue;
		}
		
		public Vec2D getSize() {
			return settings.toolBoxSize;
		}
		
		public void setSize(Vec2D newValue) {
			settings.toolBoxSize = newValue;
		}
		
	};
	
	public final RectangleGUISettings toolOptionsSettings = new RectangleGUISettings() {

		public GUILocation getLocation() {
			return settings.toolOptionsLocation;
		}
		
		public void setLocation(GUILocation newValue) {
			settings.toolOptionsLocation = newValue;
		}
		
		public Vec2D getSize() {
			return settings.toolOptionsSize;
		}
		
		public void setSize(Vec2D newValue) {
			settings.toolOptionsSize = newValue;
		}
		
	};
	
	/**
	 * Field initializers run before the constructor body, so this is available when the GUIs are
	 * created at its end.
	 */
	public final Workspace workspace = require(Workspace.class);
	public final ToolManagerSettings settings;
	protected ToolBoxGUI toolBox; //Null if not open.
	protected ToolOptionsGUI toolOptions; //Null if not open.
	
	public final CanvasManager.BlendModeConfig blendModeConfig; //Blend modes used by the tools
	
	//tools[toolIndex][configIndex]
	public final Tool[][] tools;
	public final int[] preferredIndex; //The remembered config index for each tool, indexed like the tools array.
	/**
	 * After construction this changes only through setTool(), which range-checks both indices.
	 */
	protected int selectedToolIndex;
	protected int selectedConfigIndex;
	
	@SneakyThrows
	public ToolManager() {
		
		File settingsFile = settingsFile();
		File dir = new File(Y4.y4.settingsDir, "tools");
		if (!dir.isDirectory()) {
			dir.delete(); //If for some reason a tools file exists, delete it so it doesn't conflict with the directory we want to create.
			dir.mkdirs();
		}
		
		File blendModeConfigFile = new File(Y4.y4.settingsDir, this.getClass().getPackage().getName() + ".ToolBlendModes.txt"); //ToolBlendModes is pseudo-global/shared between tools.
		ShallowSerializer<CanvasManager.BlendModeConfig> blendModeConfigSerializer = new ShallowSerializer<>(CanvasManager.BlendModeConfig.class, () -> { return new CanvasManager.BlendModeConfig(false, CoreBlendModes.SRC_OVER.id(), CoreBlendModes.DST_OVER.id(), CoreBlendModes.ERASE.id()); });
		blendModeConfig = blendModeConfigSerializer.read(blendModeConfigFile);
		// Written only when the manager is disposed, so changes made during the session are saved
		// at that point.
		addDisposeTask(() -> blendModeConfigSerializer.write(blendModeConfigFile, blendModeConfig));
		
		ShallowSerializer<ToolManagerSettings> serializer = new ShallowSerializer<>(ToolManagerSettings.class);
		settings = serializer.read(settingsFile);
		addDisposeTask(() -> serializer.write(settingsFile, settings));
		
		try {
			// Scan order is replaced below by getToolOrder().
			ArrayList<ClasspathScanner.ClassEntry<? extends Tool>> tools = Y4.y4.plugins.scanner.getSubclasses(Tool.class, ClasspathScanner.NOT_ABSTRACT);
			
			preferredIndex = new int[tools.size()];
			this.tools = new Tool[tools.size()][];
			for (int i = 0; i < tools.size(); ++i) {
				//The first instance also tells how many configurations the tool has
				Class<? extends Tool> toolType = tools.get(i).type;
				// Needs a public no-argument constructor. Any failure ends up in the
				// RuntimeException below and aborts construction.
				Tool firstTool = toolType.newInstance();
				
				int configCount = firstTool.getMaxConfigs();
				// Example: 0 (the default) gives 10 configurations, 3 gives 3, and 12 gives 10.
				if (configCount <= 0 || configCount > MAX_CONFIGS) configCount = MAX_CONFIGS;
				this.tools[i] = new Tool[configCount];
				for (int j = 0; j < configCount; ++j) {
					Tool tool = (j == 0) ? firstTool : toolType.newInstance();
					bindDisposal(tool);
					this.tools[i][j] = tool;
					EditSettings s = tool.getSettings();
					if (s != null) {
						// Example: a tool's third configuration is stored as its class name plus
						// "_2.txt".
						File configFile = new File(dir, toolType.getName() + "_" + j + ".txt");
						try {
							s.read(configFile);
						}
						catch (FileNotFoundException err) { 
							//No file exists, fallback to default settings via constructor (aka the current state, no need to do anything).
						}
						catch (Exception err) {
							// A damaged file only warns, and the tool keeps its constructor state.
							System.err.println("Warning: Failed to read tool config file \"" + configFile + "\":");
							err.printStackTrace();
						}
						tool.addDisposeTask(() -> {
							try {
								s.write(configFile);
							}
							catch (IOException err) {
								System.err.println("Warning: Failed to write tool config file \"" + configFile + "\":");
								err.printStackTrace();
							}
						});
					}
				}
				
				//Remember the last preferred configuration for each tool when the user clicks on that tool's button
				File indexFile = new File(dir, toolType.getName() + ".dat");
				// A single byte holds the remembered configuration index. A missing file leaves it
				// at 0.
				try (FileInputStream in = new FileInputStream(indexFile)) {
					preferredIndex[i] = Clamp.clampH(in.read(), 0, configCount);
				}
				catch (FileNotFoundException err) {
					
				}
				catch (IOException err) {
					System.err.println("Warning: Failed to read tool index file \"" + indexFile + "\":");
					err.printStackTrace();
				}
				// Registered on the manager. It runs after the sort has moved preferredIndex
				// entries, so the index is looked up again. One byte is written, which holds any
				// index below MAX_CONFIGS.
				addDisposeTask(() -> {
					try (FileOutputStream os = new FileOutputStream(indexFile)) {
						os.write(preferredIndex[indexOf(toolType)]); //Note: It's not i, because we need to convert the Tool class to its array index
					}
					catch (IOException err) {
						System.err.println("Warning: Failed to write tool index file \"" + indexFile + "\":");
						err.printStackTrace();
					}
				});
				
				//If this was the previously active tool last time the program ran, then make this tool active now
				if (toolType.getName().equals(settings.activeToolClass)) {
					// If no class matches, the tool at scan position 0 with configuration 0 stays
					// selected, and the swapper follows it through the sort.
					selectedToolIndex = i;
					selectedConfigIndex = preferredIndex[i];
				}
			}
			//Order the tools by their preferred ordering according to the toolOrder property that each of them have. Also order the preferredIndex[] array the same way to keep them in sync.
			BubbleSort.sort(0, this.tools.length, 
					(i, j) -> 
					{ return this.tools[i][0].getToolOrder() >= this.tools[j][0].getToolOrder(); }, 
					(i, j) -> 
					{ 
						// Both arrays are indexed by tool position, so they must always be swapped
						// together.
						Swapper.swap(this.tools, i, j);
						Swapper.swap(preferredIndex, i, j);
						//Keep selectedToolIndex pointing at the new index of the selected tool.
						if (i == selectedToolIndex) {
							selectedToolIndex = j;
						}
						else if (j == selectedToolIndex) {
							selectedToolIndex = i;
						}
					});
			
			settings.activeToolClass = getActiveTool().getClass().getName(); //Make sure this names the tool actually in use
		}
		catch (Exception err) {
			// Any failure while scanning or instantiating tools makes the plugin's construction
			// fail.
			throw new RuntimeException(err);
		}
		
		// Created last because ToolBoxGUI reads the sorted tools and the selected index in its
		// constructor.
		if (settings.showToolBox) {
			createToolBox();
		}
		if (settings.showToolOptions) {
			createToolOptions();
		}
		
	}
	
	/**
	 * Restores the default layout and reopens closed windows. Sizes are left unchanged.
	 */
	public void resetLayout() {
		settings.toolBoxRotated = false;
		settings.toolBoxLinear = false;
		settings.toolBoxLocation = DEFAULT_TOOL_BOX_LOCATION;
		settings.showToolBox = true;
		// createToolBox() asserts that no box exists. An open box is kept and picks up the new
		// rotation and linearity in its next validate().
		if (toolBox == null) {
			createToolBox();
		}
		
		settings.toolOptionsLocation = DEFAULT_TOOL_OPTIONS_LOCATION;
		settings.showToolOptions = true;
		if (toolOptions == null) {
			createToolOptions();
		}
	}
	
	/*
	 * Whenever a tool modifies a property of its options, this can be called to let the tool options GUI know that it needs to update itself.
	 */
	public void toolOptionsChanged() {
		if (toolOptions != null) {
			toolOptions.root.markSurfaceDirty();
		}
	}
	
	public int indexOf(Class<? extends Tool> toolType) {
		for (int i = 0; i < tools.length; ++i) {
			// Matches the exact class only. Unlike getTool(), it does not find subclasses.
			if (tools[i][0].getClass() == toolType) {
				return i;
			}
		}
		return -1;
	}
	
	public Tool getActiveTool() {
		return tools[selectedToolIndex][selectedConfigIndex];
	}
	
	protected void createToolBox() {
		assert toolBox == null;
		toolBox = new ToolBoxGUI(this);
		// Clearing the field on disposal is what lets the Show action and resetLayout() create the
		// box again.
		toolBox.addDisposeTask(() -> { toolBox = null; });
		bindDisposal(toolBox);
		workspace.add(toolBox);
	}
	
	protected void createToolOptions() {
		assert toolOptions == null;
		toolOptions = new ToolOptionsGUI(this);
		toolOptions.addDisposeTask(() -> { toolOptions = null; });
		bindDisposal(toolOptions);
		workspace.add(toolOptions);
	}
	
	RootMenu menu;
	public RootMenu getActions() {
		if (menu == null) {
			menu = new RootMenu();
			
			//View menu
			{
				Menu toolBoxMenu = new Menu(menu.view, "Tool Box", 20);
				// Relies on showToolBox matching whether toolBox exists. Hiding disposes the box,
				// and its dispose task clears the field.
				new Action(toolBoxMenu, "Show").description("Show a box where you can click on tools to select them").order(0).checkbox(() -> settings.showToolBox).action(() -> {
					settings.showToolBox = !settings.showToolBox;
					if (settings.showToolBox) {
						createToolBox();
					}
					else {
						toolBox.dispose();
					}
				});
				// Only the setting changes. An open ToolBoxGUI notices it in validate() and
				// rebuilds.
				new Action(toolBoxMenu, "Vertical").description("Rotate the Tool Box").order(1).checkbox(() -> settings.toolBoxRotated).action(() -> {
					settings.toolBoxRotated = !settings.toolBoxRotated;
				});
				new Action(toolBoxMenu, "Linear").description("Turns the Tool Box into a single row or column").order(2).checkbox(() -> settings.toolBoxLinear).action(() -> {
					settings.toolBoxLinear = !settings.toolBoxLinear;
				});
				
				new Action(menu.view, "Show Tool Options").order(30).checkbox(() -> settings.showToolOptions).action(() -> {
					settings.showToolOptions = !settings.showToolOptions;
					if (settings.showToolOptions) {
						createToolOptions();
					}
					else {
						toolOptions.dispose();
					}
				});
			}
			
			//Tool Menu
			{
				int x = 0;
				int y = 0;
				for (int i = 0; i < tools.length; ++i) {
					final int index = i;
					// Keys are assigned three per column: the first three tools get Q, A, Z, the
					// next three W, S, X. From the 31st tool on, the key is 0.
					short key = (x >= DEFAULT_KEY_GRID.length) ? 0 : DEFAULT_KEY_GRID[x][y];
					new Action(menu.tools, tools[i][0].toString()).defaultKeystroke(0, key).order(tools[i][0].getToolOrder()).checkbox(() -> selectedToolIndex == index).action(() -> {
						setToolIndex(index);
					});
					
					++y;
					if (y >= 3) {
						++x;
						y = 0;
					}
				}
				
				for (int i = 0; i < MAX_CONFIGS; ++i) {
					final int index = i;
					short key = (i >= DEFAULT_INDEX_KEYS.length) ? 0 : DEFAULT_INDEX_KEYS[i];
					String name = "Tool configuration " + TOOL_INDEX_NAMES[i];
					// Order values from 65536 up place these after tools with a lower order. The
					// enablement returns null when the selected tool has this configuration,
					// otherwise a message.
					new Action(menu.tools, name).defaultKeystroke(0, key).order(65536 + index).checkbox(() -> selectedConfigIndex == index).enablement(() -> { return (index < tools[selectedToolIndex].length) ? null : (name + " not available for selected tool"); }).action(() -> {
						setConfigIndex(index);
					});
				}
			}
			
			
		}
		return menu;
	}
	
	/**
	 * Returns false and changes nothing if either index is out of range. Otherwise the old tool is
	 * deactivated before the switch, and the chosen configuration becomes the tool's remembered
	 * one.
	 */
	public boolean setTool(int toolIndex, int configIndex) {
		if (toolIndex < 0 || toolIndex >= tools.length) return false;
		if (configIndex < 0 || configIndex >= tools[toolIndex].length) return false;
		
		getActiveTool().deactivate();
		selectedToolIndex = toolIndex;
		selectedConfigIndex = configIndex;
		settings.activeToolClass = getActiveTool().getClass().getName();
		
		preferredIndex[toolIndex] = configIndex;
		
		return true;
	}
	
	public boolean setToolIndex(int newIndex) {
		// newIndex must be a valid tool index, because preferredIndex is read before setTool()
		// checks it.
		return setTool(newIndex, preferredIndex[newIndex]);
	}
	
	public int getToolIndex() {
		return selectedToolIndex;
	}
	
	public boolean setConfigIndex(int newIndex) {
		return setTool(selectedToolIndex, newIndex);
	}
	
	public int getConfigIndex() {
		return selectedConfigIndex;
	}
	
	//toolClass is a Class that extends/implements Tool. The type X must be the same type toolClass represents.
	public <X extends Tool> X getTool(Class<X> toolClass, int configIndex) {
		for (int i = 0; i < tools.length; ++i) {
			if (toolClass.isInstance(tools[i][0])) {
				return toolClass.cast(tools[i][configIndex]);
			}
		}
		throw new IllegalArgumentException("Could not find tools of type: " + toolClass);
	}

}
