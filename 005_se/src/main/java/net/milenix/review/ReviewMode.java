/*
 * Shows images from an explorer panel in an undecorated frame that covers the explorer's screen.
 * The constructor copies the panel's visible, displayable images into a ThumbStrip, selects a
 * starting set and fills the CloseupGrid. From then on, each selection change in the strip redraws
 * the grid through selectionChanged, with at most 12 images. Mouse moves over the grid show the
 * cell controls, and a timer hides them again. quit removes the global mouse listener, disposes
 * the frame and cache, and selects in the source panel the images last shown.
 */
package net.milenix.review;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.dradedex.explorer.ExplorerSelectionModel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.explorer.MileNixObjectsPanel;
import se.dradedex.explorer.ImageCache;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixFrameIcons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * Reviews the images of a folder over the whole screen: the selected images side by side for
 * comparing, or one at a time, with a strip of thumbnails for choosing. Rating, flagging,
 * excluding and deleting work with single keys.
 */
@SuppressWarnings("serial")
public class ReviewMode extends JFrame {

	/** The most images compared at once */
	private static final int MAX_COMPARED = 12;

	/** The explorer whose folder is reviewed */
	final MileNixExplorer explorer;

	/** The panel review mode was started from, which shows the result afterwards */
	private final MileNixObjectsPanel source;

	/**
	 * Holds its own MileNixObject copies, so selecting here leaves the source panel's selection
	 * alone until quit.
	 */
	final ThumbStrip thumbStrip;

	final CloseupGrid closeupGrid = new CloseupGrid();

	/**
	 * Sized for twice the compared maximum, 24 images, each at screen size.
	 */
	final ImageCache slideCache;

	/** Leaves review mode, selecting the images reviewed last in the explorer */
	final Action quitAction = new LambdaAction<>(this::quit);

	/**
	 * Made one-shot in the constructor and restarted on every mouse move, so the controls hide 2.5
	 * s after the last move.
	 */
	private final Timer hideControls = new Timer(2500, e -> showControls(false));

	/**
	 * Registered with the Toolkit, so it sees mouse motion anywhere in the application; only moves
	 * over the grid count. quit must remove it, or it stays attached after the frame is gone.
	 */
	private final AWTEventListener mouseWatcher = event -> {
		if (event.getID() == MouseEvent.MOUSE_MOVED && SwingUtilities.isDescendingFrom((Component) event.getSource(), closeupGrid)) {
			showControls(true);
			hideControls.restart();
		}
	};

	public ReviewMode(MileNixObjectsPanel source, MileNixExplorer explorer) {
		// Uses the explorer window's screen, so review opens on the monitor the explorer is on.
		super(explorer.parent.getGraphicsConfiguration());
		this.explorer = explorer;
		this.source = source;
		setUndecorated(true);
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		setTitle(Msg.get("ui.review"));
		Rectangle screen = explorer.parent.getGraphicsConfiguration().getBounds();
		setBounds(screen);
		slideCache = new ImageCache(MAX_COMPARED * 2, screen.getSize());
		thumbStrip = new ThumbStrip(explorer);
		hideControls.setRepeats(false);

		// Hidden objects and non-images are left out of the strip.
		for (MileNixObject jao : source.objects().filter(o -> o.isVisible() && o.ao.isDisplayableImage()).toArray(MileNixObject[]::new)) {
			thumbStrip.add(new MileNixObject(jao.ao, thumbStrip));
		}
		thumbStrip.selectionModel.addSelectionListener(this::selectionChanged);

		JScrollPane stripScroller = new JScrollPane(thumbStrip, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		stripScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.darkGray));
		stripScroller.getHorizontalScrollBar().setUnitIncrement(Config.getConfig().getExplorerScrollSpeed());
		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(Color.black);
		content.add(closeupGrid, BorderLayout.CENTER);
		content.add(stripScroller, BorderLayout.SOUTH);
		setContentPane(content);

		// Escape quits from anywhere in the focused window, whichever component has focus.
		content.registerKeyboardAction(quitAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		Toolkit.getDefaultToolkit().addAWTEventListener(mouseWatcher, java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);

		// The selection of the explorer is reviewed; without one, the focused image or the first
		List<MileNixObject> selected = new ArrayList<>();
		// Maps the source selection onto the strip's copies by album object; selected items that
		// aren't in the strip are dropped.
		for (MileNixObject jao : source.selectionModel.getSelectedObjects()) {
			MileNixObject own = thumbStrip.getMileNixObject(jao.ao);
			if (own != null) {
				selected.add(own);
			}
		}
		MileNixObject focused = source.selectionModel.getFocusedObject();
		if (selected.isEmpty() && focused != null && thumbStrip.getMileNixObject(focused.ao) != null) {
			selected.add(thumbStrip.getMileNixObject(focused.ao));
		}
		// With an empty strip nothing is selected, and the grid shows one empty cell.
		if (selected.isEmpty() && thumbStrip.getComponentCount() > 0) {
			selected.add((MileNixObject) thumbStrip.getComponent(0));
		}
		selected.forEach(jao -> jao.setSelected(true));
		// Called directly so the grid is filled for the starting selection.
		selectionChanged(thumbStrip.selectionModel);
	}

	private void selectionChanged(ExplorerSelectionModel model) {
		List<AlbumObject> shown = new ArrayList<>();
		for (MileNixObject jao : model.getSelectedObjects()) {
			// Selected images beyond 12 are ignored: with 15 selected, the first 12 in
			// getSelectedObjects order are shown.
			if (shown.size() < MAX_COMPARED) {
				shown.add(jao.ao);
			}
		}
		closeupGrid.show(shown);
		if (!shown.isEmpty()) {
			MileNixObject first = thumbStrip.getMileNixObject(shown.get(0));
			thumbStrip.scrollRectToVisible(first.getBounds());
			// Preload the image after the last one shown
			int next = thumbStrip.indexOf(shown.get(shown.size() - 1)) + 1;
			// Preloads the image after the last one shown, if there is one, so stepping forward
			// needn't wait for it.
			if (next < thumbStrip.getComponentCount()) {
				slideCache.preload(((MileNixObject) thumbStrip.getComponent(next)).ao);
			}
		}
	}

	private void showControls(boolean show) {
		for (JCloseupPanel cell : closeupGrid.cells) {
			cell.handleGlassPanelVisibility(show);
		}
	}

	private void quit() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(mouseWatcher);
		hideControls.stop();
		// Collected before disposing; empty cells have a null album object and are filtered out.
		List<AlbumObject> last = closeupGrid.cells.stream().map(JCloseupPanel::getAO).filter(ao -> ao != null).toList();
		setVisible(false);
		dispose();
		slideCache.dispose();
		explorer.refreshView();
		// Each image shown is selected and focused in turn, so the one from the last cell ends up
		// focused and scrolled into view.
		source.selectionModel.deselectAll();
		for (AlbumObject ao : last) {
			MileNixObject jao = source.getMileNixObject(ao);
			if (jao != null) {
				jao.setSelected(true);
				source.selectionModel.setFocusedObject(jao);
				source.scrollRectToVisible(jao.getBounds());
				jao.requestFocusInWindow();
			}
		}
	}

	/**
	 * The thumbnails of the images reviewed, one row.
	 */
	class ThumbStrip extends MileNixObjectsPanel {

		/**
		 * The same adapter is attached to every thumbnail in add and returned from
		 * getMouseOnComponentAdapter.
		 */
		private final MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				handleSelection(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				handleSelectionMouseReleased(e);
			}
		};

		ThumbStrip(MileNixExplorer explorer) {
			super(explorer);
			setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 6));
			setBackground(Color.black);
			setIconScale(0.5);
		}

		@Override
		public Config.LabelType getLabelType() {
			return Config.LabelType.fileName;
		}

		@Override
		protected MouseAdapter getMouseOnComponentAdapter() {
			return mouseAdapter;
		}

		@Override
		public Component add(Component comp) {
			// Only MileNixObject components may be added; any other component fails the cast.
			MileNixObject jao = (MileNixObject) comp;
			jao.addMouseListener(mouseAdapter);
			return super.add(comp);
		}

		/**
		 * Shows the image at an index alone.
		 */
		void goTo(int index, ActionEvent e) {
			// An out-of-range index is ignored.
			if (index >= 0 && index < getComponentCount()) {
				selectionModel.selectSingle((MileNixObject) getComponent(index));
			}
		}

		/**
		 * Deletes the image of a cell from the disk, after asking, and shows the next one.
		 */
		void deleteImage(JCloseupPanel cell) {
			AlbumObject ao = cell.getAO();
			int answer = JOptionPane.showConfirmDialog(ReviewMode.this, Msg.get("slideshow.deleteMessage"),
					Msg.get("slideshow.deleteTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			MileNixObject jao = getMileNixObject(ao);
			// The index is taken before removal, so the image that slides into it is shown next:
			// deleting index 3 of 5 shows the former index 4, and deleting index 4 of 5 shows
			// min(4, 3) = 3.
			int index = indexOf(jao);
			try {
				// If the delete fails, the thumbnail stays and the view is unchanged.
				ao.delete();
			} catch (IOException ex) {
				Debug.showErrorDialog(ReviewMode.this, ex);
				return;
			}
			remove(jao);
			revalidate();
			repaint();
			// Removing the last image ends review mode.
			if (getComponentCount() == 0) {
				quit();
			} else {
				goTo(Math.min(index, getComponentCount() - 1), null);
			}
		}

		@Override
		public Dimension getPreferredSize() {
			// One row, as wide as the thumbnails need
			int width = 6;
			// The sums follow the FlowLayout gaps of 6: each thumbnail adds its width plus 6, and
			// 12 covers the gap above and below. Three thumbnails of 100 by 80 give 6 + 3 × 106 =
			// 324 by 92.
			int height = 0;
			for (Component c : getComponents()) {
				width += c.getPreferredSize().width + 6;
				height = Math.max(height, c.getPreferredSize().height);
			}
			return new Dimension(width, height + 12);
		}
	}

	/**
	 * The images shown, in as many rows and columns as their number needs.
	 */
	class CloseupGrid extends JPanel {

		/**
		 * Cells are reused between calls; only surplus cells at the end are removed.
		 */
		final List<JCloseupPanel> cells = new ArrayList<>();

		private int count;

		CloseupGrid() {
			setBackground(Color.black);
		}

		int getCount() {
			return count;
		}

		void show(List<AlbumObject> objects) {
			// There is always at least one cell, so an empty selection shows one blank cell.
			count = Math.max(1, objects.size());
			while (cells.size() < count) {
				cells.add(new JCloseupPanel(ReviewMode.this, null));
			}
			while (cells.size() > count) {
				JCloseupPanel cell = cells.remove(cells.size() - 1);
				// A removed cell is cleared so it no longer holds its image.
				cell.setAO(null);
			}
			removeAll();
			// Columns are the ceiling of the square root and rows fill the rest: 5 images give 3
			// columns and 2 rows, 12 give 4 by 3, and 1 gives 1 by 1.
			int cols = (int) Math.ceil(Math.sqrt(count));
			int rows = (int) Math.ceil((double) count / cols);
			setLayout(new GridLayout(rows, cols, 2, 2));
			for (int i = 0; i < count; i++) {
				JCloseupPanel cell = cells.get(i);
				cell.setAO(i < objects.size() ? objects.get(i) : null);
				add(cell);
			}
			revalidate();
			repaint();
			if (!cells.isEmpty()) {
				// Deferred so the first cell asks for focus after the new layout has been applied.
				SwingUtilities.invokeLater(() -> cells.get(0).requestFocusInWindow());
			}
		}
	}
}
