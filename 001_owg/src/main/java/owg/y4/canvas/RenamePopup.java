/*
 * A popup that renames the canvas's file on disk. The constructor splits the current path into
 * folder, base name and extension, and lets the text area edit only the base name. OK or the
 * confirm action runs `confirm`; Cancel or the cancel action just disposes the popup. `confirm`
 * renames the file and, only on success, replaces the canvas's save parameters with the same
 * format and the new file.
 */
package owg.y4.canvas;

import java.io.File;

import owg.bastardgui.HButton;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.util.fileextensions.FileExtensions;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.menu.StandardAction;

public class RenamePopup extends BastardPopup {

	protected File dir;
	protected String name;
	protected String ext;
	public final Canvas canvas;
	
/* -- Construction (CTOR.) --------------------------------------------------------------------- */

	public RenamePopup( Canvas canvas ) {
		super( canvas.man.workspace );
		this.canvas = canvas;

		String fname = canvas.saveParams.file.getName();
		this.dir = canvas.saveParams.file.getParentFile();
		this.name = FileExtensions.stripFileExtension( fname );
		// The extension is whatever follows the stripped name, so it is reattached unchanged on
		// confirm.
		this.ext  = fname.substring( this.name.length() );
		
		HSizedGrid grid = new HSizedGrid( this.root, 2, 3 ) { {
			bgColor = skin().color( "WINDOW_BG" );
			setInsets( 16, 16 );
		} @Override protected void paintBackground( HGraphics g ) {
			// Draw a box over the grid's full bounds.
			skin().drawBox( this, g, 0, 0, bounds.width, bounds.height, bgColor, null, 0 );
		} };
		
		grid.add( new HText( this.root, null, skin().color( "WINDOW_FG" ), 8, 8, skin().font( "HEADER" ), "Rename" ), 0, 0, 2, 1 );
		
		HTextArea t;
		grid.add( t = new HTextArea( this.root, this.workspace, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA" ) {
			// The text area has no text of its own; it reads and writes `name` directly, using
			// only the first line.
			@Override public void setText( String[] text ) { RenamePopup.this.name = text[0]; }
			@Override public String[] getText() { return new String[] { RenamePopup.this.name }; }
		}, 0, 1, 2, 1 );
		// The caret starts at the end of the current name.
		t.setCaret( this.name.length(), 0, false );
		
		grid.add( new HButton( this.root, "OK" ) { 
			@Override protected boolean fire() { RenamePopup.this.confirm(); return false; }
		}, 0, 2 );
		grid.add( new HButton( this.root, "Cancel" ) { 
			@Override protected boolean fire() { RenamePopup.this.dispose(); return false; }
		}, 1, 2 );
		
		this.root.add( grid );
		
		// The text area gets selection first, then the popup is installed and focused.
		this.root.select( t, null );
		this.workspace.setPopup( this );
		this.workspace.focus( this );
	}

/* -- Event Handlers (METHOD) ------------------------------------------------------------------ */

	@Override public boolean handle( StandardAction action ) {
		if( action == StandardAction.CONFIRM ) { this.confirm(); return true; }
		if( action == StandardAction.CANCEL ) {  this.dispose(); return true; }
		
		return super.handle( action );
	}
	
	public void confirm() {
		// The popup closes before the rename, so it disappears even if the rename fails.
		this.dispose();
		File newFile = new File( this.dir, name + ext );
		// `renameTo` returns false on failure; the save parameters are then left pointing at the
		// old file.
		if( this.canvas.saveParams.file.renameTo( newFile ) ) {
			this.canvas.saveParams = new SaveParams( this.canvas.saveParams.format, newFile );
		} else {
			System.err.println( "Rename failed!" );
		}
	}

/* ------------------------------------------------------------------------------------------- */
}
