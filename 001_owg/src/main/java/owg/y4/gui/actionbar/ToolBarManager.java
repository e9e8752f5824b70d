/*
 * Loads toolbar settings from a per-class text file in the settings directory when the plugin is
 * constructed, and writes them back when the plugin is disposed. If those settings say the toolbar
 * is shown, it opens a ToolBarGUI in the Workspace. The toolbar field tracks the open GUI:
 * createGUI sets it and the GUI's own dispose task clears it, so null means no toolbar is
 * displayed. getActions builds, once, a Toolbar submenu under the root's view menu with entries
 * that show or hide the GUI, flip its orientation flag and open ToolBarEditor as a workspace
 * popup.
 */
package owg.y4.gui.actionbar;

import java.io.File;

import owg.shallowserializer.ShallowSerializer;
import owg.y4.Y4;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;
import owg.y4.menu.StandardAction;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class ToolBarManager extends PluginImpl implements ActionPlugin, GUIPlugin
//////////////////////////////////////////////////////////////////////////////////
{

    /**
     * Shared by fresh settings and resetLayout, so a reset puts the toolbar where a new settings
     * object would.
     */
    public static final GUILocation DEFAULT_LOCATION = new GUILocation(new int[]{0, 1});

    /**
     * The no-argument constructor supplies the defaults: shown, horizontal, and a button list made
     * of menu action paths.
     */
    public static class ToolbarSettings extends RectangleGUISettingsImpl
    {

        boolean show;
        boolean vertical;
        /**
         * Each entry is a parent menu path, then "/", then an action name, for example the file
         * menu's path followed by "/Save".
         */
        String[] buttons;

        public ToolbarSettings()
        {
            setLocation(DEFAULT_LOCATION);
            show = true;
            vertical = false;

            // A separate RootMenu is built here only to read its submenu paths.
            RootMenu root = new RootMenu();
            buttons = new String[]
            {
                root.file.path + "/Close Image",
                root.file.path + "/New Image",
                root.file.path + "/Save",
                path(root, StandardAction.UNDO),
                path(root, StandardAction.REDO),
                path(root, StandardAction.DELETE),
                root.edit.path + "/Fill",
                root.edit.path + "/Fill Behind",
                path(root, StandardAction.CUT),
                root.edit.path + "/Fill Cut",
                path(root, StandardAction.COPY),
                path(root, StandardAction.PASTE),
                root.edit.path + "/Paste Floating Selection",
            };
        }

        /**
         * Resolves the action's parent submenu from the given root through getParent, then appends
         * "/" and the action's name.
         */
        protected String path(RootMenu root, StandardAction action)
        {
            return action.getParent.apply(root).path + "/" + action.name;
        }

    }

    //////////////////////////////////////////////////////////////////////////////// Fields 
    public final Workspace workspace = require(Workspace.class);
    public final ToolbarSettings settings;
    protected ToolBarGUI toolbar = null;
    RootMenu menu; //not final, created lazily by getActions()

    //////////////////////////////////////////////////////////////////////////////// Constructors
    public ToolBarManager()
    {
        // The file is named after the runtime class name plus ".txt", so a subclass reads and
        // writes its own file.
        File settingsFile = new File(Y4.y4.settingsDir, getClass().getName() + ".txt");
        ShallowSerializer<ToolbarSettings> serializer = new ShallowSerializer<>(ToolbarSettings.class);
        settings = serializer.read(settingsFile);
        // Writing on dispose keeps changes made during the session through the menu or the editor.
        addDisposeTask(() -> serializer.write(settingsFile, settings));

        // When hidden at startup, toolbar stays null until Show or resetLayout creates the GUI.
        if(settings.show) createGUI();
    }

    //////////////////////////////////////////////////////////////////////////////// Overrides
    @Override
    public void resetLayout()
    {
        settings.show = true;
        settings.location = DEFAULT_LOCATION;
        // The null check stops a second toolbar from being added while one is already open.
        if(toolbar == null) createGUI();
    }

    public void createGUI()
    {
        toolbar = new ToolBarGUI(this);
        // Clearing the field on any disposal lets the Show toggle and resetLayout detect a closed
        // toolbar.
        toolbar.addDisposeTask(() -> toolbar = null);
        bindDisposal(toolbar);
        workspace.add(toolbar);
    }

    //////////////////////////////////////////////////////////////////////////////// Actions
    public void editToolbar()
    {
        workspace.setPopup(new ToolBarEditor(this));
    }

    @Override
    public RootMenu getActions()
    {
        // Built once and cached, so repeated calls return the same menu and the actions are
        // registered a single time.
        if(menu == null)
        {
            this.menu = new RootMenu();
            Menu toolbar = new Menu(menu.view, "Toolbar", 100);
            new Action(toolbar, "Show").description("Show a bar with buttons that perform actions").order(0).checkbox(() -> settings.show).action(() ->
            {
                // The flag is flipped first so the checkbox supplier reports the new state; hiding
                // disposes the GUI, whose dispose task then sets toolbar to null.
                settings.show = !settings.show;
                if(settings.show) createGUI();
                else this.toolbar.dispose();
            });
            // Only the flag changes here; this method rebuilds no GUI.
            new Action(toolbar, "Vertical").description("Rotates the Toolbar").order(100).checkbox(() -> settings.vertical).action(() -> {settings.vertical = !settings.vertical;});

            new Action(toolbar, "Edit").description("Change which actions are in the Toolbar").order(200).action(this::editToolbar);
        }
        return menu;
    }

}
