/*
 * Side panel for an EnhancedFileChooser that previews the selected image and lists recent folders
 * from the chooser config. Loading runs on a single-thread executor created when the chooser gains
 * an ancestor and shut down when it loses it. Results come back through invokeLater and are kept
 * as weak references per file, so a file seen before can reappear without reloading while its
 * image is still reachable. setFile drives the flow: it cancels any pending load, drops the shown
 * image, checks the cache and otherwise submits a new load.
 */
package owg.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import owg.util.pair.Pair;
import owg.util.verticallayout.VerticalLayout;
import owg.y4.canvas.CanvasManager;
import owg.y4.misc.InterruptibleInputStream;

public class ImageAccessory extends JPanel {
	
	public static interface ImageLoader {
		/**
		 * Called on the loader thread with a stream opened on the file; the caller closes the
		 * stream once read returns or throws.
		 */
		public Image read(final File file, final InterruptibleInputStream ims) throws IOException, InterruptedIOException;
	}
	
	public class RecentPath {
		public final String path, name;
		
		public RecentPath(String path) {
			this.path = path;
			
			// Keeps the part after the last slash or backslash; for "C:\a/b\pics" that is "pics",
			// and with no separator sep is -1, so the whole path is kept.
			final int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
			name = path.substring(sep + 1);
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public final EnhancedFileChooser target;
	public final CanvasManager.FileChooserConfig config;
	public final ImageLoader loader;
	
	protected final JPanel panel;
	protected final JPanel previewPanel;
	
	protected final JList<RecentPath> recent;
	
	protected ExecutorService loaderService = null;
	protected Future<Void> currentLoader = null;
	protected File currentFile = null;
	protected Image currentImage = null;
	
	/**
	 * Entries are appended on each finished load and never replaced, so a file can appear more
	 * than once.
	 */
	protected LinkedList<Pair<File, WeakReference<Image>>> cache = new LinkedList<>();
	
	public ImageAccessory(final EnhancedFileChooser target, final CanvasManager.FileChooserConfig config, final ImageLoader loader) {
		this.target = target;
		target.setAccessory(this);
		
		this.config = config;
		
		this.loader = loader;
		
		this.panel = new JPanel();
		panel.setLayout(new VerticalLayout(0, 3));
		
		setLayout(new BorderLayout());
		add(Box.createHorizontalStrut(3), BorderLayout.WEST);
		add(panel, BorderLayout.CENTER);
		
		previewPanel = new JPanel() {
			@Override
			protected void paintComponent(final Graphics g) {
				final int pw = getWidth(), ph = getHeight();
				
				g.setColor(getBackground());
				g.fillRect(0, 0, pw, ph);
				
				if (currentImage != null) {
					int w = currentImage.getWidth(null), h = currentImage.getHeight(null);
					
					// Scale down to fit, keeping the aspect ratio
					if ((w > pw) || (h > ph)) {
						// Compares aspect ratios by cross-multiplying; for a 400x200 image in
						// 192x128, 400*128/192 = 266 > 200, so it is wider and becomes 192x96.
						if (w * ph / pw > h) {
							h = h * pw / w;
							w = pw;
						} else {
							w = w * ph / h;
							h = ph;
						}
					}
					
					g.drawImage(currentImage, (pw - w) / 2, (ph - h) / 2, w, h, null);
				}
			}
		};
		
		panel.add(previewPanel, Double.valueOf(0.0));
		
		panel.add(Box.createVerticalStrut(3));
		
		panel.add(new JLabel("Recent folders"), Double.valueOf(0.0));
		
		// The preview's preferred size starts at 192x128 and is scaled by the UI scale factor.
		final int ppw = (int)Math.round(192 * EnhancedFileChooserUI.getUIScale());
		final int pph = (int)Math.round(128 * EnhancedFileChooserUI.getUIScale());
		previewPanel.setPreferredSize(new Dimension(ppw, pph));
		
		final ArrayList<RecentPath> recentList = new ArrayList<>();
		for (final String s : config.recent) {
			if (!s.isEmpty()) {
				recentList.add(new RecentPath(s));
			}
		}
		
		recent = new JList<>(recentList.toArray(new RecentPath[recentList.size()]));
		recent.addListSelectionListener(e -> {
			final RecentPath rp = recent.getSelectedValue();
			if (rp != null) {
				final File f = new File(rp.path);
				if (f.isDirectory()) {
					target.setCurrentDirectory(f);
					// Clearing the selection fires the selected-file property change when a file
					// was selected, which reaches setFile(null) and empties the preview.
					target.setSelectedFile(null);
				}
			}
		});
		
		final JScrollPane scp = new JScrollPane(recent);
		// An empty preferred size keeps the list from asking for its full height; it gets weight
		// 1.0 where the preview and label get 0.0.
		scp.setPreferredSize(new Dimension());
		panel.add(scp, Double.valueOf(1.0));
		
		target.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorMoved(final AncestorEvent event) {
			}
			
			@Override
			public void ancestorAdded(final AncestorEvent event) {
				// init must come first so the executor exists when setFile tries to load the file
				// named in the chooser's text field.
				init();
				setFile(new File(target.getCurrentDirectory(), target.getFileName()));
			}
			
			@Override
			public void ancestorRemoved(final AncestorEvent event) {
				clear();
			}
		});
		target.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				final String propertyName = evt.getPropertyName();
				if (propertyName.equals("SelectedFileChangedProperty")) {
					setFile((File)evt.getNewValue());
				}
			}
		});
	}
	
	protected void setFile(final File file) {
		// Compared by reference, so a distinct but equal File object still cancels and restarts
		// the load.
		if (currentFile != file) {
			stopLoader();
			unloadImage();
			
			currentFile = file;
			
			if (file != null) {
				currentImage = getCache(file);
				// Without an executor, because the chooser has no ancestor, nothing is loaded and
				// the preview stays blank.
				if (currentImage == null && loaderService != null) {
					// Load in the background and hand the result back on the event thread
					currentLoader = loaderService.submit(() -> {
						try (InterruptibleInputStream in = new InterruptibleInputStream(new FileInputStream(file))) {
							Image image = loader.read(file, in);
							// setImage runs on the event thread, caches the image and shows it
							// only if the file is still current.
							SwingUtilities.invokeLater(() -> {
								setImage(file, image);
							});
						} catch (IOException e) {
						}
						return null;
					});
				}
			}
			
			previewPanel.repaint();
		}
		
		// Runs on every call, so the recent list's highlight is always cleared; its listener then
		// sees no selection and does nothing.
		recent.setSelectedIndices(new int[] {});
	}
	
	protected void setImage(final File f, final Image im) {
		cache.add(new Pair<>(f, new WeakReference<>(im)));
		
		if (f.equals(currentFile)) {
			currentImage = im;
			previewPanel.repaint();
		}
	}
	
	protected Image getCache(final File file) {
		Image found = null;
		// Also drops entries whose images have been collected
		for (final Iterator<Pair<File, WeakReference<Image>>> it = cache.iterator(); it.hasNext();) {
			final Pair<File, WeakReference<Image>> p = it.next();
			
			// Keeps scanning after a match, so the last live entry for the file wins and every
			// collected entry is removed along the way.
			final Image image = p.b.get();
			if (image == null) {
				it.remove();
			} else {
				if (p.a.equals(file)) {
					found = image;
				}
			}
		}
		return found;
	}
	
	protected void unloadImage() {
		if (currentImage != null) {
			currentImage.flush();
			currentImage = null;
		}
	}
	
	protected void stopLoader() {
		if (currentLoader != null) {
			// Passing true interrupts the loader thread if the read is already running.
			currentLoader.cancel(true);
			currentLoader = null;
		}
	}
	
	protected void init() {
		// init and clear must alternate; a second init without clear would fail this assertion
		// when assertions are enabled.
		assert loaderService == null;
		loaderService = Executors.newSingleThreadExecutor();
	}
	
	protected void clear() {
		stopLoader();
		
		unloadImage();
		currentFile = null;
		cache.clear();
		
		// shutdownNow interrupts any task still running, after stopLoader has already cancelled
		// the current one.
		loaderService.shutdownNow();
		loaderService = null;
	}
	
	/**
	 * Depth-first search of the component tree that returns the first JTextField found, or null if
	 * there is none.
	 */
	protected static JTextField getTextField(final Container c) {
		for (Component cmp : c.getComponents()) {
			if (cmp instanceof JTextField) {
				return (JTextField)cmp;
			} else if (cmp instanceof Container) {
				JTextField t = getTextField((Container)cmp);
				if (t != null) {
					return t;
				}
			}
		}
		
		return null;
	}
	
}
