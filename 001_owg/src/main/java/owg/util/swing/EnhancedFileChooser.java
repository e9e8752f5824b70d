/*
 * Extends the Swing file chooser and installs an EnhancedFileChooserUI at construction, so the
 * file-name text and the cancel decision are reached through that UI. Two extra options, whether
 * to show the file-types panel and a directory selection filter, are kept as client properties on
 * the chooser rather than as fields. Cancelling becomes an approval when the UI reports it should,
 * and toggling accept-all use also strips the basic UI's own accept-all filter from the choosable
 * list.
 */
package owg.util.swing;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class EnhancedFileChooser extends JFileChooser {
	
	public EnhancedFileChooser() {
		super();
		setUI(new EnhancedFileChooserUI(this));
	}
	
	public EnhancedFileChooser(final File f) {
		super(f);
		setUI(new EnhancedFileChooserUI(this));
	}
	
	public void setFileName(final String fileName) {
		((BasicFileChooserUI)getUI()).setFileName(fileName);
	}
	
	public String getFileName() {
		return ((BasicFileChooserUI)getUI()).getFileName();
	}
	
	public void setShowFileTypesPanel(boolean b) {
		putClientProperty("SHOW_FILE_TYPES_PANEL", b);
	}
	
	public boolean getShowFileTypesPanel(boolean b) {
		// An unset property counts as shown; only an explicit Boolean.FALSE hides the panel, and
		// the argument has no effect on the result.
		return !Boolean.FALSE.equals(getClientProperty("SHOW_FILE_TYPES_PANEL"));
	}
	
	public void setDirectorySelectionFilter(FileFilter ff) {
		putClientProperty("DIRECTORY_SELECTION_FILTER", ff);
	}
	
	public FileFilter getDirectorySelectionFilter() {
		// Null when no filter has been set.
		return (FileFilter)getClientProperty("DIRECTORY_SELECTION_FILTER");
	}
	
	@Override
	public void cancelSelection() {
		// The UI may turn a cancel into an approval
		if (((EnhancedFileChooserUI)ui).isCancelActuallyApprove()) {
			// Goes straight to the superclass approval, bypassing any override of approveSelection
			// in this class.
			super.approveSelection();
		} else {
			super.cancelSelection();
		}
	}
	
	@Override
	public void setAcceptAllFileFilterUsed(boolean b) {
		super.setAcceptAllFileFilterUsed(b);
		
		// Remove the basic UI's accept-all filter, identified by its class name
		for (FileFilter f : getChoosableFileFilters()) {
			if (f.getClass().getName().equals("javax.swing.plaf.basic.BasicFileChooserUI$AcceptAllFileFilter")) {
				removeChoosableFileFilter(f);
			}
		}
	}
	
}
