/*
 * Acts as the plugin that owns every open image canvas and ties them to the application. It
 * restores and persists GUI and file-chooser settings, and builds shared GL resources: a textured
 * quad, shaders and a one-texel mask. It opens images from dialogs, file drops and the clipboard,
 * and saves them through a single background writer thread. Image I/O goes through ImageFormat
 * objects gathered from plugins into extension-keyed maps, which validateFormatMaps must build
 * before any lookup. The canvases list keeps the most recently focused CanvasGUI first, and most
 * actions, enablement tests and the frame title work on that entry, while fileAccesses makes opens
 * and closes wait for pending writes.
 */
package owg.y4.canvas;

import static java.awt.event.InputEvent.ALT_MASK;
import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_C;
import static java.awt.event.KeyEvent.VK_D;
import static java.awt.event.KeyEvent.VK_DELETE;
import static java.awt.event.KeyEvent.VK_E;
import static java.awt.event.KeyEvent.VK_F12;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_F4;
import static java.awt.event.KeyEvent.VK_INSERT;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_N;
import static java.awt.event.KeyEvent.VK_O;
import static java.awt.event.KeyEvent.VK_P;
import static java.awt.event.KeyEvent.VK_S;
import static java.awt.event.KeyEvent.VK_X;

import com.jogamp.opengl.GL3;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.VertexAttribute;
import owg.gl.texture.DataFormat;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.shallowserializer.ShallowSerializer;
import owg.util.asserter.Asserter;
import owg.util.fileextensions.FileExtensions;
import owg.util.move.FileMove;
import owg.util.mutablecells.MutableObject;
import owg.util.rethrow.Rethrow;
import owg.util.swing.EnhancedFileChooser;
import owg.util.swing.ExtensionFilter;
import owg.util.swing.ImageAccessory;
import owg.y4.Y4;
import owg.y4.bc.yiffyaff.BlendingMode;
import owg.y4.blendmodes.BlendModeCategory;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.BlendModeIDList;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.clipboard.ClipboardImagePlugin;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.GUI;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.imageformats.ImageFormat;
import owg.y4.imageformats.ImageFormatPlugin;
import owg.y4.imageformats.Y4FileFormat;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.menu.StandardAction;
import owg.y4.misc.InterruptibleInputStream;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.CloseRequestPlugin;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;
import owg.y4.plugins.UpdatePlugin;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.space.HandTool;
import owg.y4.undo.CanvasUndoManager;

/**
 * Registered through several plugin interfaces, so the host calls it for GL events, menu actions,
 * layout resets, per-frame updates and close requests.
 */
@AutoLoad
public class CanvasManager extends PluginImpl implements GLEventListenerPlugin, ActionPlugin, GUIPlugin, UpdatePlugin, CloseRequestPlugin {
	/**
	 * Description of the combined filter listing every extension of a format map; saveImage treats
	 * this name as "no specific format chosen" and derives the format from the typed extension
	 * instead.
	 */
	protected static final String IMAGE_FILTER_NAME = "Images";

	/**
	 * How saveImage behaves: SAVE reuses the canvas's stored target when it has one, SAVE_AS
	 * always asks and remembers the new target, and SAVE_COPY asks but leaves the canvas's target
	 * and saved state untouched. title becomes the dialog title.
	 */
	public static enum SaveMode {
		SAVE("Save"),
		SAVE_AS("Save As"),
		SAVE_COPY("Save Copy");
		public final String title;

		SaveMode (String title) {
			this.title = title;
		}
	}

	/**
	 * Persisted file-chooser state: the last directory and file name, the last filter description
	 * chosen separately for open and save dialogs, and a most-recent-first list of directories.
	 */
	public static class FileChooserConfig {
		public String currentDirectory = "";
		public String currentFile = "";
		public String currentSaveFilter = "png";
		public String currentOpenFilter = IMAGE_FILTER_NAME;
		/**
		 * Sixteen slots of recently used directories, newest at index 0; unused slots hold empty
		 * strings rather than null.
		 */
		public String[] recent = new String[16];

		public FileChooserConfig () {
			Arrays.fill(recent, "");
		}

		/**
		 * Restores remembered state into a newly built chooser; save selects which of the two
		 * remembered filter descriptions is matched. Filters are matched by description text only.
		 */
		public void configure (EnhancedFileChooser fileChooser, boolean save) {
			String currentFilter = save ? currentSaveFilter : currentOpenFilter;

			FileFilter[] filters = fileChooser.getChoosableFileFilters ();
			boolean found = false;
			for (FileFilter f : filters) {
				if (f.getDescription().equals(currentFilter)) {
					fileChooser.setFileFilter(f);
					found = true;
					break;
				}
			}
			// Fall back to the first filter if the remembered one is not available
			if (!found) fileChooser.setFileFilter(filters[0]);

			// An empty directory means none has been remembered yet, so the chooser keeps its own
			// default directory.
			if (!currentDirectory.isEmpty()) fileChooser.setCurrentDirectory(new File(currentDirectory));
			fileChooser.setFileName(currentFile);
		}

		/**
		 * Records the filter and file just used and moves the file's directory to the front of
		 * recent. The loop copies entries one slot down while reading one ahead through next, so
		 * each slot is read before the write that overwrites it, and an existing copy of the
		 * directory is skipped. Example: recent [A, B, C, D, ...] with directory B becomes [B, A,
		 * C, D, ...]; with a new directory E it becomes [E, A, B, C, ...] and the oldest entry
		 * drops off.
		 */
		public void update (CanvasManager man, ExtensionFilter filter, File f, boolean save) {
			if (save) {
				currentSaveFilter = filter.getDescription();
			} else {
				currentOpenFilter = filter.getDescription();
			}

			currentDirectory = f.getParentFile().getAbsolutePath();
			currentFile = f.getName();

			String next = recent[0];

			for (int i = 0, j = 1; j < recent.length; i++) {
				String ref = next;
				next = i >= recent.length - 1 ? null : recent[i + 1];
				if (currentDirectory.equals(ref)) continue;
				recent[j] = ref;
				j++;
			}

			recent[0] = currentDirectory;
		}
	}

	/**
	 * Persisted state of the blend-mode chooser: favourite blend modes and the selected category.
	 * allowDegenerate is final and transient and is set only by the constructor.
	 */
	public static class BlendModeConfig {
		public final transient boolean allowDegenerate;
		public BlendModeIDList favorites;
		public BlendModeCategory selectedCategory = BlendModeCategory.COMPOSITING;

		public BlendModeConfig (boolean allowDegenerate, BlendModeID ... defaultFaves) {
			this.allowDegenerate = allowDegenerate;
			this.favorites = new BlendModeIDList(Arrays.asList(defaultFaves));
		}
	}

	/**
	 * Required plugins are resolved when the manager is constructed; gl is read from workspace,
	 * which field declaration order initialises first.
	 */
	public final Workspace workspace = require(Workspace.class);
	public final ToolManager tools = require(ToolManager.class);
	public final ClipboardImagePlugin clipboard = require(ClipboardImagePlugin.class);
	public final GL3 gl = workspace.gl;

	/**
	 * Extension-to-format maps for readable and writable formats, null until validateFormatMaps
	 * builds them, so every path that looks up a format calls it first.
	 */
	protected LinkedHashMap<String, ImageFormat> readFormatMap = null;
	protected LinkedHashMap<String, ImageFormat> writeFormatMap = null;

	/**
	 * The future of the most recent pending write for each target file. All access synchronizes on
	 * the map itself, because doSave adds entries while the Swing thread, openers and closers
	 * remove them.
	 */
	public final HashMap<File, Future<Void>> fileAccesses = new HashMap<>();
	/**
	 * A single-thread executor, so image writes run one at a time in submission order; a dispose
	 * task shuts it down.
	 */
	public final ExecutorService imageWriter;
	public final LayerNameList layerNames;

	/**
	 * Each GUI field is non-null only while its window exists: the create methods set it and the
	 * dispose task they register clears it again.
	 */
	public LayerGUI.Settings layerGUISettings;
	protected LayerGUI layerGUI = null;
	public MinimapGUI.Settings minimapGUISettings;
	protected MinimapGUI minimapGUI = null;
	protected final FileChooserConfig fileChooserConfig;
	public final BlendModeConfig blendModeConfig;
	public final NewImagePopup.Settings newImageSettings;
	public EditOptionsGUI.Settings editOptionsGUISettings;
	protected EditOptionsGUI editOptionsGUI = null;

	/**
	 * Open canvas windows, reordered by validateSelectedCanvas so the most recently focused one is
	 * first; that first entry is the selected canvas.
	 */
	protected LinkedList<CanvasGUI> canvases = new LinkedList<>();

	public final VertexBufferObject rectVerts;
	public final ShaderProgram colorTex2DArrayTM;
	public final ShaderProgram tex2D;
	public final ShaderProgram tex2DTM;
	public final ShaderProgram selection;
	public final VertexArrayObject rect;
	public final Tex emptySelectionMaskTex;

	/**
	 * Queried once from GL_MAX_TEXTURE_SIZE in the constructor.
	 */
	public final int maxTextureSize;

	// Used to throttle frame title updates
	protected String cachedTitleCanvas = null;
	/**
	 * Values last written into the frame title; validateFrameTitle rebuilds the title only when
	 * one differs, and a null cachedTitleCanvas means the plain title is showing.
	 */
	protected boolean cachedTitleSaved = false;
	protected int cachedTitleWidth = 0;
	protected int cachedTitleHeight = 0;
	protected int cachedTitleZoom = 0;
	protected double cachedTitleAngle = 0;

	/**
	 * Each settings object is read before the matching GUI may be created from it, and each read
	 * registers a dispose task writing the same object back to the same file, so changes made
	 * while running are stored. GL resources are handed to bindDisposal along with the GUIs.
	 */
	public CanvasManager () {
		super();

		this.imageWriter = Executors.newSingleThreadExecutor();
		addDisposeTask(() -> imageWriter.shutdown());
		this.layerNames = new LayerNameList();

		// Restore file chooser state
		File fileChooserConfigFile = new File(Y4.y4.settingsDir, this.getClass().getPackage().getName() + ".FileChooser.txt");
		// Settings files live in the settings directory and are named after the package or GUI
		// class, so each settings type has its own file.
		ShallowSerializer<FileChooserConfig> fileChooserConfigSerializer = new ShallowSerializer(FileChooserConfig.class);
		this.fileChooserConfig = fileChooserConfigSerializer.read(fileChooserConfigFile);
		addDisposeTask(() -> fileChooserConfigSerializer.write(fileChooserConfigFile, fileChooserConfig));

		// Restore blend mode GUI state
		File blendModeConfigFile = new File(Y4.y4.settingsDir, this.getClass().getPackage().getName() + ".CanvasBlendModes.txt");
		// The supplier builds a config with allowDegenerate set and five favourites: source-over,
		// add, subtract, screen and multiply.
		ShallowSerializer<BlendModeConfig> blendModeConfigSerializer = new ShallowSerializer(BlendModeConfig.class,
				() -> new BlendModeConfig(true, CoreBlendModes.SRC_OVER.id(), BlendingMode.ADD.id(), BlendingMode.SUBTRACT.id(), BlendingMode.SCREEN.id(), BlendingMode.MULTIPLY.id()));
		this.blendModeConfig = blendModeConfigSerializer.read(blendModeConfigFile);
		addDisposeTask(() -> blendModeConfigSerializer.write(blendModeConfigFile, blendModeConfig));

		// Restore layer editor GUI state
		File layerGUISettingsFile = new File(Y4.y4.settingsDir, LayerGUI.class.getName()+".txt");
		ShallowSerializer<LayerGUI.Settings> layerGUISettingsSerializer = new ShallowSerializer(LayerGUI.Settings.class);
		this.layerGUISettings = layerGUISettingsSerializer.read(layerGUISettingsFile);
		addDisposeTask(() -> layerGUISettingsSerializer.write(layerGUISettingsFile, layerGUISettings));

		// Windows are created here only when their stored show flag is set; resetLayout and the
		// View menu can create them later.
		if (layerGUISettings.show) createLayerGUI();

		File minimapGUISettingsFile = new File(Y4.y4.settingsDir, MinimapGUI.class.getName()+".txt");
		ShallowSerializer<MinimapGUI.Settings> minimapGUISettingsSerializer = new ShallowSerializer(MinimapGUI.Settings.class);
		this.minimapGUISettings = minimapGUISettingsSerializer.read(minimapGUISettingsFile);
		addDisposeTask(() -> minimapGUISettingsSerializer.write(minimapGUISettingsFile, minimapGUISettings));

		if (minimapGUISettings.show) createMinimapGUI();

		File newImageSettingsFile = new File(Y4.y4.settingsDir, NewImagePopup.class.getName()+".txt");
		ShallowSerializer<NewImagePopup.Settings> newImageSettingsSerializer = new ShallowSerializer(NewImagePopup.Settings.class);
		this.newImageSettings = newImageSettingsSerializer.read(newImageSettingsFile);
		addDisposeTask(() -> newImageSettingsSerializer.write(newImageSettingsFile, newImageSettings));

		File editOptionsGUISettingsFile = new File(Y4.y4.settingsDir, EditOptionsGUI.class.getName()+".txt");
		ShallowSerializer<EditOptionsGUI.Settings> editOptionsGUISettingsSerializer = new ShallowSerializer(EditOptionsGUI.Settings.class);
		this.editOptionsGUISettings = editOptionsGUISettingsSerializer.read(editOptionsGUISettingsFile);
		addDisposeTask(() -> editOptionsGUISettingsSerializer.write(editOptionsGUISettingsFile, editOptionsGUISettings));

		if (editOptionsGUISettings.show) createEditOptionsGUI();

		{ // Query the maximum texture size
			// glGetIntegerv writes into an array, so a one-element array carries the single
			// result.
			int max[] = new int[1];
			workspace.gl.glGetIntegerv(GL3.GL_MAX_TEXTURE_SIZE, max, 0);
			this.maxTextureSize = max[0];
		}

		{ // Initialize static image vertex data buffer
			// Four vertices of four floats each: clip-space x and y from -1 to 1, then texture u
			// and v from 0 to 1. Drawn as a triangle strip they cover the whole quad, with (-1,-1)
			// mapped to texture (0,0). The buffer size is in bytes: 16 floats times 4 gives 64.
			float data[] = {
				-1.f, -1.f, 0.f, 0.f,
				 1.f, -1.f, 1.f, 0.f,
				-1.f,  1.f, 0.f, 1.f,
				 1.f,  1.f, 1.f, 1.f,
			};
			rectVerts = new VertexBufferObject(gl, data.length * 4, FloatBuffer.wrap(data), BufferUsage.STATIC_DRAW);
			bindDisposal(rectVerts);
		}

		this.colorTex2DArrayTM = workspace.shaders.get("transform2DTex3DTM.vert:colorTex2DArray.frag");
		// Both attributes read the same buffer with a 16-byte stride, four floats per vertex:
		// position at byte offset 0 and texture coordinate at byte offset 8, right after the two
		// position floats.
		this.rect = new VertexArrayObject(gl,
			DrawCommand.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4),
			new AttribArray(rectVerts, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 4*4, 0),
			new AttribArray(rectVerts, VertexAttribute.TEXTURE_COORDINATE_0, 2, DataType.FLOAT, false, 4*4, 2*4)
		);
		bindDisposal(rect);
		tex2D = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
		tex2DTM = workspace.shaders.get("transform2DTex2DTM.vert:tex2D.frag");
		selection = workspace.shaders.get("transform2DTex2DTM.vert:selection.frag");

		{ // Create a 1x1 fully set selection mask texture
			emptySelectionMaskTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false, new TexSize(1, 1), TexSampler.NEAREST_REPEAT, TexSwizzle.INTENSITY);
			emptySelectionMaskTex.setImage(DataFormat.RED, DataType.UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{(byte)0xFF}));
			bindDisposal(emptySelectionMaskTex);
		}

		// Initialize file drop listener
		DropTargetAdapter dtl = new DropTargetAdapter() {
			// Accepts only the first flavour that is a Java file list; the files are opened later
			// through workspace.invoke rather than inside the drop callback, and list entries that
			// are not File objects are ignored. Drops without a file-list flavour, or that throw,
			// are rejected.
			@Override
			public void drop (DropTargetDropEvent e) {
				try {
					// doOpen looks up readFormatMap, which stays null until built here or by an
					// open or save.
					validateFormatMaps();

					Transferable tr = e.getTransferable();
					DataFlavor[] flavors = tr.getTransferDataFlavors();
					for (int i = 0; i < flavors.length; i++) {
						if (flavors[i].isFlavorJavaFileListType()) {
							e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

							Object o = tr.getTransferData(flavors[i]);
							if (o instanceof List) {
								List<?> list = (List) o;

								workspace.invoke(() -> {
									for (int j = 0; j < list.size (); j++) {
										Object u = list.get(j);
										if (u instanceof File) doOpen((File)u);
									}
								});
							}

							e.dropComplete(true);
							return;
						}
					}

					System.out.println("Drop failed: " + e);
					e.rejectDrop();
				} catch (Exception ex) {
					ex.printStackTrace();
					e.rejectDrop();
				}
			}
		};
		// addDropTargetListener can throw the checked TooManyListenersException, which is passed
		// on through Rethrow.rethrow instead of being declared.
		try {
			Y4.y4.dropTarget.addDropTargetListener(dtl);
		} catch (TooManyListenersException e) {
			Rethrow.rethrow(e);
		}
		// Registered as a dispose task to undo the addDropTargetListener call above.
		addDisposeTask(() -> Y4.y4.dropTarget.removeDropTargetListener(dtl));
	}

	@Override
	public void resetLayout () {
		editOptionsGUISettings.location = owg.y4.canvas.EditOptionsGUI.DEFAULT_LOCATION;
		editOptionsGUISettings.show = true;
		if (editOptionsGUI == null) {
			createEditOptionsGUI();
		}

		layerGUISettings.location = LayerGUI.DEFAULT_LOCATION;
		layerGUISettings.show = true;
		if (layerGUI == null) createLayerGUI();

		minimapGUISettings.show = true;
		minimapGUISettings.location = MinimapGUI.DEFAULT_LOCATION;
		if (minimapGUI == null) createMinimapGUI();
	}

	protected void validateFormatMaps () {
		// Each map is built only on first use and then kept, so it reflects the format plugins
		// present at that moment.
		if (readFormatMap == null) readFormatMap = createFormatMap(f -> f.canRead());
		if (writeFormatMap == null) writeFormatMap = createFormatMap(f -> f.canWrite());
	}

	/**
	 * Maps every file extension of every plugin format that passes the filter to that format. When
	 * two formats share an extension, the one visited last wins, but the key keeps its first
	 * position, since replacing a value in a LinkedHashMap does not reorder it.
	 */
	protected LinkedHashMap<String, ImageFormat> createFormatMap (Predicate<ImageFormat> filter) {
		LinkedHashMap<String, ImageFormat> formatMap = new LinkedHashMap<>();

		for (ImageFormatPlugin p : Y4.y4.plugins.getImageFormatPlugins()) {
			for (ImageFormat f : p.getImageFormats()) {
				if (filter.test(f)) {
					for (String e : f.getFileExtensions()) formatMap.put(e, f);
				}
			}
		}

		return formatMap;
	}

	/**
	 * Opens the clipboard image as a new canvas. Unless it already has type TYPE_4BYTE_ABGR, it is
	 * drawn into a new image of that type, so the raster yields 4 bytes per pixel: a 100x50 image
	 * gives a 20000-byte array. References are cleared and images flushed once the bytes are
	 * copied. A missing image is raised as an IOException so it reaches the same catch and only
	 * prints a message.
	 */
	public void pasteImage () {
		try {
			Image clipboardImage = clipboard.image.get();
			if (clipboardImage == null) throw new IOException("No clipboard image");

			BufferedImage bi;
			if (clipboardImage instanceof BufferedImage && ((BufferedImage)clipboardImage).getType() == BufferedImage.TYPE_4BYTE_ABGR) {
				bi = (BufferedImage)clipboardImage;
			} else {
				bi = new BufferedImage(clipboardImage.getWidth(null), clipboardImage.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = bi.createGraphics();
				g.drawImage(clipboardImage, 0, 0, null);
				g.dispose();
				clipboardImage.flush();
			}
			clipboardImage = null;

			int w = bi.getWidth();
			int h = bi.getHeight();
			byte[] data = new byte[w * h * 4];
			bi.getRaster().getDataElements(0, 0, w, h, data);
			bi.flush();
			bi = null;

			Canvas canvas = new owg.y4.canvas.Canvas(this, w, h, true, null);
			canvas.getActiveLayer().setPixels(null, ByteBuffer.wrap(data));
		} catch (IOException e) {
			System.out.println("Paste failed: " + e.getMessage());
		}
	}

	/**
	 * validateFormatMaps runs before the dialog is scheduled because createFileChooser reads
	 * readFormatMap. The dialog runs on the Swing thread; the chosen files are then opened in
	 * selection order through workspace.invoke, after the wait cursor is set.
	 */
	public void openImage () {
		validateFormatMaps();
		SwingUtilities.invokeLater(() -> {
			EnhancedFileChooser fileChooser = createFileChooser(readFormatMap, false);
			fileChooser.setMultiSelectionEnabled(true);
			int r = fileChooser.showOpenDialog(Y4.y4.canvas);
			if (r != fileChooser.APPROVE_OPTION) return;

			File[] files = fileChooser.getSelectedFiles();
			if (files.length == 0) return;
			// Only the first selected file is recorded, so its directory becomes the remembered
			// one.
			fileChooserConfig.update(this, (ExtensionFilter)fileChooser.getFileFilter(), files[0], false);

			workspace.invoke(() -> {
				Y4.y4.canvas.setCursor(workspace.skin.cursors.wait);

				for (File f : files) doOpen(f);
			});
		});
	}

	/**
	 * Precondition: readFormatMap has been built. The format is chosen by file extension alone;
	 * unknown extensions and read errors are printed and the file is skipped.
	 */
	protected void doOpen (File f) {
		{ // Wait for any pending write to this file
			// Removing the entry and waiting on it means a file doSave is still writing is read
			// only after the write ends; a failed write is ignored here. doSave's own removal only
			// drops an entry still mapped to its future, so it leaves any newer entry in place.
			Future<Void> access;
			synchronized (fileAccesses) {access = fileAccesses.remove(f);}
			if (access != null) try {access.get();} catch (Exception e) {}
		}

		String ext = FileExtensions.getFileExtension(f.getPath());
		ImageFormat format = readFormatMap.get(ext);
		if (format == null) {
			System.err.println("Unrecognized file format for file: " + f.getPath());
			return;
		}
		try {
			format.read(this, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Rename action is enabled only when the selected canvas already has saveParams.
	 */
	public void renameImage () {
		new RenamePopup(getSelectedCanvas());
	}

	/**
	 * SAVE on a canvas that already has a target saves at once; any other case asks for a file on
	 * the Swing thread and then saves through workspace.invoke. postAction receives the write's
	 * future, or null when the dialog is cancelled, which is how callers detect a cancelled save.
	 * The canvas is taken when the method is called, so the dialog saves that canvas even if focus
	 * moves meanwhile.
	 */
	public void saveImage (SaveMode mode, Consumer<Future<Void>> postAction) {
		validateFormatMaps();

		Canvas canvas = getSelectedCanvas();
		if (mode == SaveMode.SAVE && canvas.saveParams != null) {
			Future<Void> r = doSave(canvas, mode, canvas.saveParams);
			if (postAction != null) postAction.accept(r);
		} else {
			SwingUtilities.invokeLater(() -> { // Do save as
				EnhancedFileChooser fileChooser = createFileChooser(writeFormatMap, true);
				fileChooser.setMultiSelectionEnabled(false);
				fileChooser.setDialogType(fileChooser.SAVE_DIALOG);
				fileChooser.setDialogTitle(mode.title);
				int r = fileChooser.showDialog(Y4.y4.canvas, null);

				File f;
				if (r == fileChooser.APPROVE_OPTION && (f = fileChooser.getSelectedFile()) != null) {
					FileFilter filter = fileChooser.getFileFilter();

					ImageFormat format;
					// With a specific format filter, its first extension picks the format and is
					// appended when the name does not match the filter: "pic" with a filter
					// listing png becomes "pic.png". With the combined images filter the typed
					// extension picks the format; if none matches, Y4FileFormat.EXT[0] is appended
					// and its format used.
					if (filter instanceof ExtensionFilter && !((ExtensionFilter)filter).name.equals(IMAGE_FILTER_NAME)) {
						String defaultExt = ((ExtensionFilter)filter).extension[0];
						format = writeFormatMap.get(defaultExt);
						if (!filter.accept(f)) f = new File(f.getPath() + '.' + defaultExt);
					} else {
						String ext = FileExtensions.getFileExtension(f.getPath());
						ImageFormat fmt = writeFormatMap.get(ext);
						if (fmt != null) {
							format = fmt;
						} else {
							String defaultExt = Y4FileFormat.EXT[0];
							format = writeFormatMap.get(defaultExt);
							f = new File(f.getPath() + '.' + defaultExt);
						}
					}

					File file = f; // Effectively final copy for use in the lambda below
					// The filter and directory are remembered now, even though the write itself
					// runs later.
					fileChooserConfig.update(this, (ExtensionFilter)fileChooser.getFileFilter(), file, true);
					SaveParams saveParams = new SaveParams(format, file);

					workspace.invoke(() -> {
						Future<Void> fv = doSave(canvas, mode, saveParams);
						if (postAction != null) postAction.accept(fv);
					});
				} else if (postAction != null) {
					postAction.accept(null);
				}
			});
		}
	}

	/**
	 * Runs on the caller's thread up to submit: the active edit is deactivated, format.write is
	 * called here to produce the Callable, and the target is stored on the canvas unless saving a
	 * copy, so a later SAVE reuses it. Only that Callable, preceded by a backup of the existing
	 * file, runs on the writer thread. The returned future fails if the write throws.
	 */
	protected Future<Void> doSave (Canvas canvas, SaveMode mode, SaveParams saveParams) {
		Y4.y4.canvas.setCursor(workspace.skin.cursors.wait);
		{ // Deactivate current edit
			if (canvas.undoMan.getActiveEdit() != null) {
				canvas.undoMan.deactivateEdit();
			}
		}

		// mkdirs gives the backup move below a directory to go to; its result is not checked.
		File backupsDir = Y4.y4.getBackupsDir();
		backupsDir.mkdirs();
		Callable<Void> task = saveParams.format.write(canvas, saveParams.file);
		if (mode != SaveMode.SAVE_COPY) canvas.saveParams = saveParams;

		Future<Void> r;
		// The Swing task queued from finally needs the future to remove its own map entry, but the
		// lambda cannot refer to r, so the future is passed through this holder. The lock on
		// fileAccesses is held until access.value is set, and the removal takes the same lock, so
		// it never sees the holder empty.
		MutableObject<Future<Void>> access = new MutableObject(null);
		synchronized (fileAccesses) {
		// put replaces any earlier future for the same file; that earlier write is still queued
		// ahead of this one on the single writer thread.
		fileAccesses.put(saveParams.file, r = imageWriter.submit(() -> {
			{ // Backup existing file
				// The existing file is moved into the backups directory under the same name,
				// replacing any earlier backup of that name, and its modification time is set to
				// now. The move is skipped when the backup path is the file itself, and a failed
				// backup is only logged while the write still goes ahead.
				if (saveParams.file.exists()) try {
					File targetFile = new File(backupsDir, saveParams.file.getName());
					if (!targetFile.getAbsoluteFile().equals(saveParams.file.getAbsoluteFile())) {
						if (targetFile.exists()) {
							if (!targetFile.delete()) throw new IOException("Failed to delete: " + targetFile);
						}

						FileMove.move(saveParams.file, targetFile);
						targetFile.setLastModified(new Date().getTime());
					}
				} catch (IOException e) {
					System.err.println("Failed to back up file: " + saveParams.file);
					e.printStackTrace();
				}
			}

			// Holds the failure so the Swing task below, which can only capture effectively final
			// variables, can report it.
			MutableObject<Exception> report = new MutableObject(null);
			try {
				task.call();

				// The canvas is marked saved only after a successful write, and never for a copy.
				if (mode != SaveMode.SAVE_COPY) canvas.saved();
			} catch (Exception e) {
				report.value = e;
				e.printStackTrace();
				// Rethrowing makes the returned future fail, which stops closeImage from disposing
				// the canvas and doCloseRequest from running its close action.
				throw e;
			} finally {
				SwingUtilities.invokeLater(() -> { // Close this file after the image write is complete.
					if (report.value != null) {
						JOptionPane.showMessageDialog(Y4.y4.frame, report.value.toString(), "Save Failed", JOptionPane.ERROR_MESSAGE);
					}

					// The two-argument remove drops the entry only if it still maps to this
					// write's future, so a newer pending write to the same file stays tracked.
					synchronized (fileAccesses) {fileAccesses.remove(saveParams.file, access.value);}
				});
			}

			return null;
		}));
			access.value = r;
		}

		return r;
	}

	/**
	 * Builds a chooser whose filters come from formats: first one combined filter named
	 * IMAGE_FILTER_NAME holding every key of the map, then one filter per format, after which the
	 * remembered state is restored. The preview reader instead uses every readable format, so
	 * existing files can be previewed in a save dialog too.
	 */
	protected EnhancedFileChooser createFileChooser (LinkedHashMap<String, ImageFormat> formats, boolean save) {
		EnhancedFileChooser fileChooser = new EnhancedFileChooser();

		HashMap<String, ImageFormat> previewFormatMap = new LinkedHashMap<>();

		for (ImageFormatPlugin p : Y4.y4.plugins.getImageFormatPlugins()) {
			for (ImageFormat f : p.getImageFormats()) {
				String[] ext = f.getFileExtensions();

				if (f.canRead()) {
					for (String e : ext) previewFormatMap.put(e, f);
				}
			}
		}

		// A format appears among the map's values once per extension, so formats are deduplicated
		// by their first extension: a format with extensions jpg and jpeg yields one filter.
		HashSet<String> coverage = new HashSet<>();
		ArrayList<ExtensionFilter> filters = new ArrayList<>();
		for (ImageFormat f : formats.values()) {
			String[] ext = f.getFileExtensions();

			if (coverage.add(ext[0])) {
				String name = f.getName();
				if (name == null) {
					filters.add(new ExtensionFilter(ext));
				} else {
					filters.add(new ExtensionFilter(name, ext));
				}
			}
		}

		// Without the all-files filter, configure's fallback filters[0] is the combined images
		// filter added next.
		fileChooser.setAcceptAllFileFilterUsed(false);
		{
			ExtensionFilter images = new ExtensionFilter(IMAGE_FILTER_NAME, formats.keySet().toArray(new String[formats.size()]));
			fileChooser.addChoosableFileFilter(images);
		}
		for (FileFilter f : filters) {
			fileChooser.addChoosableFileFilter(f);
		}
		fileChooserConfig.configure(fileChooser, save);

		// When the user picks another filter, a typed name that the new filter does not accept
		// loses its extension: "pic.png" becomes "pic" on switching to a filter that lists only
		// jpg.
		fileChooser.addPropertyChangeListener("fileFilterChanged", new PropertyChangeListener() {
			@Override
			public void propertyChange (PropertyChangeEvent evt) {
				if (evt.getNewValue() instanceof ExtensionFilter) {
					ExtensionFilter filter = (ExtensionFilter)evt.getNewValue();
					String fname = ((BasicFileChooserUI)fileChooser.getUI()).getFileName();
					if (fname != null && !filter.acceptsName(fname)) {
						((BasicFileChooserUI)fileChooser.getUI()).setFileName(FileExtensions.stripFileExtension(fname));
					}
				}
			}
		});

		// The preview format is looked up by the previewed file's extension in the readable-format
		// map built above.
		new ImageAccessory(fileChooser, fileChooserConfig, (File previewFile, InterruptibleInputStream input) -> {
			String ext = FileExtensions.getFileExtension(previewFile.getPath());
			ImageFormat format = previewFormatMap.get(ext);
			return format.readPreview(previewFile, input);
		});
		return fileChooser;
	}

	/**
	 * Starts a close pass with no pending saves; closeAction runs only once every unsaved canvas
	 * is either saved or discarded.
	 */
	@Override
	public void closeRequest (Runnable closeAction) {
		ArrayList<Future<Void>> pending = new ArrayList<>();
		HashSet<Canvas> ignore = new HashSet<>(); // Ignore canvases for which a save is pending

		doCloseRequest(pending, ignore, closeAction);
	}

	/**
	 * Walks the canvases, waiting on each pending write and asking about each unsaved one. No
	 * marks the canvas resolved and moves on. Yes starts a save and returns; when its future
	 * arrives the canvas is marked and the whole walk restarts later on the Swing thread, skipping
	 * resolved canvases. Cancel, or a cancelled save dialog giving a null future, ends the pass
	 * without closing. Once all are resolved, pending saves are awaited and closeAction runs
	 * unless one failed.
	 */
	public void doCloseRequest (ArrayList<Future<Void>> pending, HashSet<Canvas> ignore, Runnable closeAction) {
		for (CanvasGUI c : canvases) {
			Canvas canvas = c.canvas;
			if (ignore.contains(canvas)) continue;

			// Waiting first makes isSaved reflect any write still running for this canvas's file.
			waitForFile(canvas);

			{
				if (!canvas.isSaved()) {
					int r = JOptionPane.showConfirmDialog(Y4.y4.canvas, canvas.getName()+" has unsaved changes.\nDo you want to save it before closing?", "Save before closing?", JOptionPane.YES_NO_CANCEL_OPTION);
					if (r == JOptionPane.NO_OPTION) {
						ignore.add(canvas);
						continue;
					} else if (r == JOptionPane.YES_OPTION) {
						workspace.invoke(() -> saveImage(SaveMode.SAVE, fv -> {
							if (fv == null) return;
							pending.add(fv);
							ignore.add(canvas);
							SwingUtilities.invokeLater(() -> doCloseRequest(pending, ignore, closeAction));
						}));
					}
					// Both Yes and Cancel leave here: Yes continues from the save callback, Cancel
					// abandons the close.
					return;
				}
			}
		}

		try {
			// Blocks until each queued save ends; a failed save throws and skips closeAction.
			for (Future<Void> p : pending) p.get();
			closeAction.run();
		} catch (Exception e) {
			// Note: Figure out what to do here if necessary
		}
	}

	/**
	 * Closes the selected canvas, disposing it at once when saved. Otherwise the user is asked on
	 * the Swing thread: Yes disposes only after the save completes successfully, No disposes
	 * through workspace.invoke, Cancel does nothing. A cancelled save dialog or a failed write
	 * leaves the canvas open.
	 */
	protected void closeImage () {
		Canvas canvas = getSelectedCanvas();
		waitForFile(canvas);
		if (canvas.isSaved()) {
			canvas.dispose();
		} else {
			SwingUtilities.invokeLater(() -> {
				int r = JOptionPane.showConfirmDialog(Y4.y4.canvas, canvas.getName()+" has unsaved changes.\nDo you want to save it before closing?", "Save before closing?", JOptionPane.YES_NO_CANCEL_OPTION);
				if (r == JOptionPane.YES_OPTION) {
					workspace.invoke(() -> saveImage(SaveMode.SAVE, fv -> {
						try {
							if (fv == null) return;
							fv.get();
							canvas.dispose();
						} catch (Exception e) {
							// Note: Figure out what to do here if necessary.
						}
					}));
				} else if (r == JOptionPane.NO_OPTION) {
					workspace.invoke(() -> canvas.dispose());
				}
			});
		}
	}

	/**
	 * Blocks until the last pending write to the canvas's file ends, ignoring its outcome, and
	 * removes its entry. A canvas never saved has no target and returns at once.
	 */
	public void waitForFile (Canvas canvas) {
		if (canvas.saveParams == null) return;

		Future<Void> access;
		synchronized (fileAccesses) {access = fileAccesses.remove(canvas.saveParams.file);}
		if (access != null) try {access.get();} catch (Exception e) {}
	}

	/**
	 * Returns "Image " followed by the smallest non-negative number not used by an open canvas
	 * name of that form: with "Image 0", "Image 2" and "Image x" open, the result is "Image 1".
	 * Suffixes that do not parse as integers are ignored.
	 */
	public String getUniqueImageName () {
		String baseName = "Image ";
		HashSet<Integer> taken = new HashSet<>();
		for (CanvasGUI cg : canvases) {
			String n = cg.canvas.getName();
			if (n.startsWith(baseName)) {
				try {
					int no = Integer.parseInt(n.substring(baseName.length()));
					taken.add(no);
				} catch (NumberFormatException e) {

				}
			}
		}

		int i = 0;
		while (taken.contains(i)) i++;

		return baseName + i;
	}

	/**
	 * The dispose task clears the field, so the show toggles and resetLayout can tell the window
	 * is gone and create a new one.
	 */
	protected void createLayerGUI () {
		layerGUI = new LayerGUI(this);
		layerGUI.addDisposeTask(() -> layerGUI = null);
		bindDisposal(layerGUI);
		workspace.add(layerGUI);
	}

	protected void createMinimapGUI () {
		minimapGUI = new MinimapGUI(this);
		minimapGUI.addDisposeTask(() -> minimapGUI = null);
		bindDisposal(minimapGUI);
		workspace.add(minimapGUI);
	}

	protected void createEditOptionsGUI () {
		editOptionsGUI = new EditOptionsGUI(this);
		editOptionsGUI.addDisposeTask(() -> editOptionsGUI = null);
		bindDisposal(editOptionsGUI);
		workspace.add(editOptionsGUI);
	}

	/**
	 * Edit options are wanted when the user enabled them, or when the selected canvas's open edit
	 * is a FilterEdit that asks for them; validateEditOptions uses this to create the window.
	 */
	public boolean showEditOptions () {
		if (editOptionsGUISettings.show) return true;
		if (getSelectedCanvas() != null && getSelectedCanvas().undoMan.getOpenEdit() instanceof FilterEdit) {
			if (((FilterEdit)getSelectedCanvas().undoMan.getOpenEdit()).showEditOptions()) return true;
		}
		return false;
	}

	public EditOptionsGUI getEditOptionsGUI () {
		return editOptionsGUI;
	}

	/**
	 * Built lazily by getActions and reused on every later call.
	 */
	RootMenu menu;
	@Override
	public owg.y4.menu.RootMenu getActions () {
		if (menu == null) {
			menu = new owg.y4.menu.RootMenu();

			// Every standard action delegates to handle and testEnablement. Enablement functions
			// return null when the action may run and otherwise a reason string, the same
			// convention as the ensure methods.
			for (StandardAction action : StandardAction.VALUES) {
				new Action(menu, action).enablement(() -> testEnablement(action)).action(() -> handle(action));
			}

			new Action(menu.file, "New Image")
				.description("Create a new, empty image")
				.defaultKeystroke(CTRL_MASK, VK_N)
				.enablement(workspace::ensureNoDialog)
				.order(0).action(() -> {
				new NewImagePopup(this);
			});
			new Action(menu.file, "Open")
				.description("Open an image from the file system")
				.defaultKeystroke(CTRL_MASK, VK_O)
				.enablement(workspace::ensureNoDialog)
				.order(10).action(this::openImage);
			new Action(menu.file, "Save")
				.description("Save the image without asking for a new file name if it already has one")
				.defaultKeystroke(CTRL_MASK, VK_S)
				.enablement(() -> ensureCanvasOpenAndNoDialog())
				.order(20).action(() -> saveImage(SaveMode.SAVE, null));
			new Action(menu.file, "Save As")
				.description("Save the image, giving it a new file name")
				.defaultKeystroke(0, VK_F12)
				.enablement(() -> ensureCanvasOpenAndNoDialog())
				.order(21).action(() -> saveImage(SaveMode.SAVE_AS, null));
			new Action(menu.file, "Save Copy")
				.description("Save a copy of the image as a new file without changing its current file name")
				.defaultKeystroke(CTRL_MASK, VK_F12)
				.enablement(() -> ensureCanvasOpenAndNoDialog())
				.order(22).action(() -> saveImage(SaveMode.SAVE_COPY, null));
			new Action(menu.file, "Rename")
				.description("Rename the file that the image is saved to")
				.defaultKeystroke(0, VK_F2)
				.enablement(() -> {
					String r = ensureCanvasOpenAndNoDialog();
					if (r != null) return r;
					if (getSelectedCanvas().saveParams == null) return "The image must be saved to a file";
					return null;
				})
				.order(23).action(() -> renameImage());
			new Action(menu.file, "Close Image")
				.description("Close the currently selected image")
				.defaultKeystroke(CTRL_MASK, VK_F4)
				.enablement(() -> ensureCanvasOpenAndNoDialog())
				.order(30).action(this::closeImage);

			new Action(menu.view, "Reset Canvas Rotation")
				.defaultKeystroke(InputEvent.ALT_MASK, KeyEvent.VK_Q)
				.order(0).enablement(() -> ensureCanvasOpenAndNoDialog())
				.action(() -> getSelectedCanvasGUI().settings.angle = 0);
			new Action(menu.view, "Reset Canvas Location")
				.defaultKeystroke(InputEvent.ALT_MASK, KeyEvent.VK_A)
				.order(0).enablement(() -> ensureCanvasOpenAndNoDialog())
				.action(() -> getSelectedCanvasGUI().settings.setLocation(new GUILocation(workspace.desktop.size.multd(0.5))));
			new Action(menu.view, "Reset Canvas Zoom")
				.defaultKeystroke(InputEvent.ALT_MASK, KeyEvent.VK_Z)
				.order(0).enablement(() -> ensureCanvasOpenAndNoDialog())
				.action(() -> getSelectedCanvasGUI().settings.zoom = 0);
			new Action(menu.view, "Zoom In")
				.defaultKeystroke(0, KeyEvent.VK_PLUS)
				.order(1).enablement(() -> ensureCanvasOpenAndNoDialog())
				.action(() -> getSelectedCanvasGUI().settings.zoom++);
			new Action(menu.view, "Zoom Out")
				.defaultKeystroke(0, KeyEvent.VK_MINUS)
				.order(1).enablement(() -> ensureCanvasOpenAndNoDialog())
				.action(() -> getSelectedCanvasGUI().settings.zoom--);

			// Float and Defloat share Ctrl+D; Float requires no floating layer and Defloat
			// requires one, so at most one of them is enabled at a time.
			new Action(menu.selection, "Float")
				.description("Convert the selection to a floating selection")
				.defaultKeystroke(CTRL_MASK, VK_D)
				.order(0).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && getSelectedCanvas().hasFloatingLayer()) err = "The selection must not be already floating";
					if (err == null && getSelectedCanvas().selection.isEmpty()) err = "The selection must not be empty";
					return err;
				}).action(() -> getSelectedCanvasGUI().floatSelection());
			new Action(menu.selection, "Fill Float")
				.description("Float the selection and fill the area behind it with the secondary colour")
				.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_D)
				.order(0).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && getSelectedCanvas().hasFloatingLayer()) err = "The selection must not be already floating";
					if (err == null && getSelectedCanvas().selection.isEmpty()) err = "The selection must not be empty";
					return err;
				}).action(() -> getSelectedCanvasGUI().fillFloat());
			new Action(menu.selection, "Empty Float")
				.description("Float the selection without taking any data from the active layer")
				.defaultKeystroke(ALT_MASK|SHIFT_MASK, VK_D)
				.order(0).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && getSelectedCanvas().hasFloatingLayer()) err = "The selection must not be already floating";
					if (err == null && getSelectedCanvas().selection.isEmpty()) err = "The selection must not be empty";
					return err;
				}).action(() -> getSelectedCanvasGUI().emptyFloat());
			new Action(menu.selection, "Defloat")
				.description("Transfer the floating selection onto the layer underneath")
				.defaultKeystroke(CTRL_MASK, VK_D)
				.order(1).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && !getSelectedCanvas().hasFloatingLayer()) err = "There must be a floating selection";
					return err;
				}).action(() -> getSelectedCanvasGUI().defloatSelection());

			new Action(menu.edit, "Copy Image")
				.description("Copy the composited image to the clipboard")
				.defaultKeystroke(ALT_MASK|SHIFT_MASK|CTRL_MASK, VK_C)
				.order(311).enablement(this::ensureCanvasOpenAndNoDialog)
				.action(() -> getSelectedCanvas().copyImage());
			new Action(menu.edit, "Fill Cut")
				.description("Copy the selection, then fill it with the secondary colour")
				.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_X)
				.order(301).enablement(this::ensureCanvasEditable)
				.action(() -> getSelectedCanvasGUI().fillCut());
			new Action(menu.edit, "Paste Floating Selection")
				.description("Paste an image from the clipboard as a new floating selection")
				.defaultKeystroke(CTRL_MASK, VK_E)
				.order(321).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && clipboard.image.isEmpty()) err = "No clipboard image available";
					return err;
				})
				.action(() -> getSelectedCanvasGUI().pasteFloating());
			new Action(menu.edit, "Fill")
				.description("Fill the selection with the secondary colour")
				.defaultKeystroke(0, VK_INSERT)
				.order(260).enablement(() -> ensureCanvasEditable())
				.action(() -> getSelectedCanvasGUI().fill(CoreBlendModes.SRC_OVER.id()));
			new Action(menu.edit, "Fill Behind")
				.description("Fill behind the selection with the secondary colour")
				.defaultKeystroke(CTRL_MASK, VK_INSERT)
				.order(261).enablement(() -> ensureCanvasEditable())
				.action(() -> getSelectedCanvasGUI().fill(CoreBlendModes.DST_OVER.id()));

			new Action(menu.edit, "New Layer")
				.description("Create a new, empty layer")
				.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_N)
				.order(600).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && getSelectedCanvas().hasFloatingLayer()) err = "Must defloat the selection first";
					return err;
				}).action(() -> getSelectedCanvasGUI().newLayer());
			new Action(menu.edit, "Copy Layer")
				.description("Copy the current layer")
				.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_C)
				.order(601).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && getSelectedCanvas().hasFloatingLayer()) err = "Must defloat the selection first";
					return err;
				}).action(() -> getSelectedCanvasGUI().copyLayer());
			new Action(menu.edit, "Promote to Layer")
				.description("Convert the floating selection to a regular layer")
				.defaultKeystroke(CTRL_MASK, VK_P)
				.order(602).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && !getSelectedCanvas().hasFloatingLayer()) err = "Requires a floating selection";
					return err;
				}).action(() -> getSelectedCanvasGUI().promoteToLayer());
			new Action(menu.edit, "Delete Layer")
				.description("Delete the selected layer")
				.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_DELETE)
				.order(610).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null && getSelectedCanvas().layers.size() <= 1) err = "Cannot delete the last layer";
					return err;
				}).action(() -> getSelectedCanvasGUI().deleteLayer());
			new Action(menu.edit, "Merge Visible Layers")
				.description("Combine all visible layers into one layer")
				.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_M)
				.order(620).enablement(() -> {
					String err = ensureCanvasEditable();
					if (err == null) {
						int count = 0;
						// Returns as soon as a second visible layer is found; reaching the end of
						// the loop means fewer than two.
						for (Layer l : getSelectedCanvas().layers) {
							if (!l.settings.visible) continue;
							if (++count >= 2) return null;
						}
						if (count < 2) err = "Requires at least 2 visible layers";
					}
					return err;
				}).action(() -> getSelectedCanvasGUI().mergeLayers());

			// Turning the window off disposes it, and its dispose task clears layerGUI; turning it
			// on creates a new one.
			new Action(menu.view, "Show Layers")
				.description("Show the layer editor")
				.order(10).checkbox(() -> layerGUISettings.show)
				.action(() -> {
					layerGUISettings.show = !layerGUISettings.show;

					if (layerGUISettings.show) createLayerGUI();
					else layerGUI.dispose();
				});

			new Action(menu.options, "Layer Autoselect")
				.description("Toggle whether to automatically switch layers when toggling layer visibility")
				.order(10).checkbox(() -> layerGUISettings.autoSelect)
				.action(() -> layerGUISettings.autoSelect = !layerGUISettings.autoSelect);

			new Action(menu.view, "Show Minimap")
				.description("Show a small preview of the highlighted layer")
				.order(10).checkbox(() -> minimapGUISettings.show)
				.action(() -> {
					minimapGUISettings.show = !minimapGUISettings.show;

					if (minimapGUISettings.show) createMinimapGUI();
					else minimapGUI.dispose();
				});

			// Only the flag changes here; update creates the window through validateEditOptions
			// when it is needed.
			new Action(menu.view, "Show Edit Options")
				.description("Show a box with options for the current edit")
				.order(10).checkbox(() -> editOptionsGUISettings.show)
				.action(() -> {
					editOptionsGUISettings.show = !editOptionsGUISettings.show;
				});
		}
		return menu;
	}

	/**
	 * The workspace gets the first chance. An unhandled paste opens the clipboard image as a new
	 * canvas; other actions go to the front canvas, if any.
	 */
	public void handle (StandardAction action) {
		if (workspace.handle(action)) return;

		if (action == StandardAction.PASTE) { // Maybe paste from system clipboard
			pasteImage();
		} else if (!canvases.isEmpty()) { // Maybe handle by frontmost window
			canvases.getFirst().handle(action);
		}
	}

	/**
	 * Mirrors handle, with null meaning enabled. If the workspace can handle the action it is
	 * enabled; while a modal popup has focus the workspace's reason is returned unchanged. Paste
	 * is enabled whenever the clipboard holds an image, and other actions are judged by the front
	 * canvas, which is passed the workspace's reason.
	 */
	public String testEnablement (StandardAction action) {
		String de = workspace.testEnablement(action, "No suitable item is selected");
		if (de == null) return null;
		if (workspace.isModalPopupFocused()) return de;

		if (action == StandardAction.PASTE) { // Maybe enable paste from system clipboard
			if (!clipboard.image.isEmpty()) return null;
			return "No clipboard image available";
		}

		if (canvases.isEmpty()) return de; // Not relevant if there are no canvases on the workspace

		CanvasGUI target = canvases.getFirst();
		return target.testEnablement(action, de);
	}

	/**
	 * Moves the focused canvas GUI to the front of canvases so the first entry tracks focus.
	 * Callers check that canvases is non-empty first, since getFirst throws on an empty list.
	 * Focus on anything other than a canvas leaves the order alone, so the last focused canvas
	 * stays selected.
	 */
	protected void validateSelectedCanvas () {
		GUI focus = workspace.getFocus();
		if (focus instanceof CanvasGUI && focus != canvases.getFirst()) {
			assert (!focus.isDisposed());
			Asserter.check(canvases.remove(focus));
			canvases.add(0, (CanvasGUI)focus);
		}
	}

	/**
	 * Checks in order and returns the first failure: an open image, no active edit on it, and no
	 * open dialog.
	 */
	public String ensureCanvasEditable () {
		String err = ensureCanvasOpen();
		if (err == null) err = ensureNoActiveEdit();
		if (err == null) err = workspace.ensureNoDialog();
		return err;
	}

	public String ensureCanvasOpenAndNoDialog () {
		String err = ensureCanvasOpen();
		if (err == null) err = workspace.ensureNoDialog();
		return err;
	}

	public String ensureCanvasOpen () {
		if (canvases.isEmpty()) return "An image must be open";
		return null;
	}

	public String ensureNoActiveEdit () {
		if (getSelectedCanvas() != null && getSelectedCanvas().undoMan.getActiveEdit() != null) return "Cannot do this while there is an active edit";
		return null;
	}

	public CanvasGUI getSelectedCanvasGUI () {
		if (canvases.isEmpty()) return null;
		validateSelectedCanvas();
		return canvases.peekFirst();
	}

	public Canvas getSelectedCanvas () {
		if (canvases.isEmpty()) return null;
		validateSelectedCanvas();
		return canvases.getFirst().canvas;
	}

	@Override
	public double getGLEventListenerOrder () {
		return -100;
	}

	protected void validateEditOptions () {
		if (showEditOptions() && editOptionsGUI == null) {
			createEditOptionsGUI();
		}
	}

	@Override
	public void update () {
		validateEditOptions();
		validateFrameTitle();
	}

	@Override
	public void render () {
		validateEditOptions(); // Normally done by update, unless there is no update loop currently running
		validateFrameTitle(); // Normally done by update, unless there is no update loop currently running
	}

	/**
	 * Rebuilds the frame title only when the selected canvas, its saved state, size, zoom or angle
	 * changed since the last build; with no canvas it resets to the base title once. Names are
	 * compared by reference, so a new name string triggers a rebuild even with equal text.
	 */
	protected void validateFrameTitle () {
		CanvasGUI canvasGUI = getSelectedCanvasGUI();
		if (canvasGUI == null) {
			if (cachedTitleCanvas != null) {
				cachedTitleCanvas = null;
				Y4.y4.frame.setTitle("Y4");
			}
		} else {
			Canvas canvas = canvasGUI.canvas;

			if (canvas.getName() != cachedTitleCanvas
				|| canvas.isSaved() != cachedTitleSaved
				|| canvas.getWidth() != cachedTitleWidth
				|| canvas.getHeight() != cachedTitleHeight
				|| canvasGUI.getZoom() != cachedTitleZoom
				|| canvasGUI.getAngle() != cachedTitleAngle
			) {
				cachedTitleCanvas = canvas.getName();
				cachedTitleSaved = canvas.isSaved();
				cachedTitleWidth = canvas.getWidth();
				cachedTitleHeight = canvas.getHeight();
				cachedTitleZoom = canvasGUI.getZoom();
				cachedTitleAngle = canvasGUI.getAngle();

				// Example: "Image 0", unsaved, 640x480 at zoom -2 gives the base title, " - Image
				// 0* (640x480) 1/4x " and then the formatted angle with a degree sign.
				StringBuilder sb = new StringBuilder();

				sb.append("Y4");
				sb.append(" - ");
				sb.append(cachedTitleCanvas);
				if (!cachedTitleSaved) sb.append('*');
				sb.append(" (");
				sb.append(cachedTitleWidth);
				sb.append('x');
				sb.append(cachedTitleHeight);
				sb.append(") ");
				// Zoom steps map to the scale factor of CanvasGUI.getScale: 0 is "1x", 2 is "3x",
				// -1 is "1/2x" and -3 is "1/8x".
				if (cachedTitleZoom >= 0) {
					sb.append(cachedTitleZoom + 1);
				} else {
					sb.append("1/");
					sb.append(1 << -cachedTitleZoom);
				}
				sb.append("x ");
				sb.append(HandTool.angleFormat.format(cachedTitleAngle));
				sb.append("°");
				Y4.y4.frame.setTitle(sb.toString());
			}
		}
	}

	@Override
	public void reshape (int width, int height) {

	}

	@Override
	public double getUpdateOrder () {
		return 890;
	}

	/**
	 * Returns true only while the frame is focused, the manager is not disposed, a canvas is
	 * selected and its active edit asks for automatic updates.
	 */
	@Override
	public boolean updateTrigger () {
		// Check if window is focused
		if (!Y4.y4.frame.isFocused() || isDisposed()) return false;

		Canvas canvas = getSelectedCanvas();
		if (canvas == null) return false;

		// Check if 'auto-updating' on Edit is set
		ActiveEdit activeEdit = canvas.undoMan.getActiveEdit();
		if (activeEdit != null && activeEdit.autoUpdate()) return true;

		return false;
	}

	/**
	 * Requires an open image: getSelectedCanvas returns null when canvases is empty.
	 */
	public CanvasUndoManager.CanvasTransaction openTransaction () {
		return getSelectedCanvas().undoMan.openTransaction();
	}
}
