/*
 * Builds the fixed top-level menu tree that each plugin's action set starts from. The root's path
 * is ".", and its field initializers run after the super constructor has set that path, so the
 * children get paths such as "./File" and "./View/Tools".
 */
package owg.y4.menu;

/**
 * For fixing the view menu position and sub-menu order
 */
public class RootMenu extends Menu {
    public static final String PATH = ".";

    public final Menu file = new Menu(this, "File", 'F', -1000);
    public final Menu edit = new Menu(this, "Edit", 'E', -900);
    public final Menu options = new Menu(this, "Options", 'O', -800);
    public final Menu view     = new Menu(this, "View", 'V', -700);
    	/**
    	 * View must be declared above these three, because field initializers run in declaration
    	 * order; a null parent here would throw IllegalStateException.
    	 */
    	public final Menu tools    = new Menu(view, "Tools", 800);
		public final Menu navigate = new Menu(view, "Navigate", 700);
		public final Menu layout   = new Menu(view, "Layout", 1000);
    public final Menu selection = new Menu(this, "Selection", 'S', 0);
    public final Menu transform = new Menu(this, "Transform", 'T', 100);
    public final Menu color= new Menu(this, "Colour", 'C', 200);
    public final Menu filter = new Menu(this, "Filter", 'I', 300);
    public final Menu help = new Menu(this, "Help", 'H', 1000);

    public RootMenu() {
        super(null, PATH);
    }
 }
