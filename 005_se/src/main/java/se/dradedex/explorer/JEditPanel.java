package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import net.milenix.component.JImageComponent;
import net.milenix.component.JZoomScrollPane;
import net.milenix.faces.FaceOverlay;
import net.milenix.faces.RegionEditor;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filterManager.TrackpadGestures;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MacGestures;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TextEditor;
import se.dradedex.util.Debug;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.LambdaAction;

/**
 * The edit view of one album object. An image is shown with its image filters applied, and the
 * image tools add filters to it; beside it are the tool's controls, or the object's title,
 * caption and keywords. In face mode the image's faces and regions are shown and edited. Web
 * pages are shown with their properties and can be opened in the text editor.
 */
@SuppressWarnings("serial")
public class JEditPanel extends JPanel implements EditPanel, FilterManagerFriend {

	final MileNixExplorer context;

	/** The object edited, null when none */
	AlbumObject ao;

	/** What is shown in place of the image for objects that are no image, or null */
	JComponent customUI;

	private final JZoomScrollPane imageScrollPane = new JZoomScrollPane();

	final JImageComponent imageComp = imageScrollPane.getImageComponent();

	final FilterManager filterManager = new FilterManager(this);

	private final ImageToolActions tools;

	private final JPropertyPanel propertyPanel;

	private final JPanel centerPanel = new JPanel(new BorderLayout());

	private final JPanel sidePanel = new JPanel(new BorderLayout());

	private final JToggleButton faceButton;

	/** The tool open, or null */
	private MileNixImageFilter openFilter;

	/** The tool used last and kept, whose settings a new tool of the same kind continues from */
	private MileNixImageFilter lastFilter;

	private FaceOverlay faceOverlay;

	private RegionEditor regionEditor;

	private boolean faceMode;

	public JEditPanel(MileNixExplorer context) {
		super(new BorderLayout());
		this.context = context;
		propertyPanel = new JPropertyPanel(context);
		tools = new ImageToolActions(this);

		JCleanToolBar toolBar = new JCleanToolBar();
		for (Action a : tools.toolActions) {
			toolBar.add(a, Boolean.TRUE.equals(a.getValue("JToolBarButton.showLabel")));
		}
		for (Action a : tools.markupActions) {
			toolBar.add(a);
		}
		if (tools.effectActions.length > 0) {
			JMenuButton effects = new JMenuButton();
			effects.setText(Msg.get("ui.effectsPanel"));
			for (Action a : tools.effectActions) {
				effects.getMenu().add(a);
			}
			toolBar.add(effects);
		}
		toolBar.addSeparator();
		toolBar.addGroup(tools.undoAction, tools.redoAction);
		toolBar.addSeparator();
		faceButton = new JToggleButton(Icons.small("facetagging"));
		faceButton.setToolTipText(Msg.get("faces.menu"));
		faceButton.setFocusable(false);
		faceButton.addActionListener(e -> setFaceMode(faceButton.isSelected()));
		toolBar.add(faceButton);

		// Zooming in reads the image again at the larger size, with the stored filters
		imageComp.setImageProvider(size -> {
			AlbumObject shown = ao;
			return shown == null ? null : new FilterPipeline(shown).processFilters(toBufferedImage(shown.loadImage(true, size)));
		});
		imageComp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (faceOverlay != null) {
					faceOverlay.setBounds(0, 0, imageComp.getWidth(), imageComp.getHeight());
				}
			}
		});
		imageComp.setFocusable(true);
		// Trackpad gestures go to the open tool when it takes them, else pinching zooms
		MacGestures.install(imageComp, new MacGestures.Handler() {
			@Override
			public void gestureBegan() {
				if (openFilter instanceof TrackpadGestures) {
					((TrackpadGestures) openFilter).gestureBegan();
				}
			}

			@Override
			public void gestureEnded() {
				if (openFilter instanceof TrackpadGestures) {
					((TrackpadGestures) openFilter).gestureEnded();
				}
			}

			@Override
			public void magnify(double magnification) {
				if (openFilter instanceof TrackpadGestures) {
					((TrackpadGestures) openFilter).magnify(magnification);
				} else if (imageComp.isZoomeable()) {
					imageComp.changeZoomLevel(magnification);
				}
			}

			@Override
			public void rotate(double degrees) {
				if (openFilter instanceof TrackpadGestures) {
					((TrackpadGestures) openFilter).rotate(degrees);
				}
			}
		});

		centerPanel.add(imageScrollPane, BorderLayout.CENTER);
		sidePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
		sidePanel.setPreferredSize(new Dimension(240, 100));
		JScrollPane propertyScroller = new JScrollPane(propertyPanel);
		propertyScroller.setBorder(null);
		sidePanel.add(propertyScroller, BorderLayout.CENTER);

		add(toolBar, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(sidePanel, BorderLayout.EAST);
		setFocusable(true);
	}

	@Override
	public AlbumObject getAO() {
		return ao;
	}

	/**
	 * Shows an object, or none. The tool open on the object shown before is closed first.
	 */
	public void setAO(AlbumObject ao) {
		if (ao == this.ao && ao != null) {
			return;
		}
		cleanFilterListeners();
		this.ao = ao;
		propertyPanel.setAlbumObject(ao);
		if (customUI != null) {
			centerPanel.remove(customUI);
			customUI = null;
		}
		boolean image = ao != null && ao.hasDisplayableImage() && !ao.isFolder();
		if (ao != null && !image) {
			customUI = createPageUI(ao);
			centerPanel.remove(imageScrollPane);
			centerPanel.add(customUI, BorderLayout.CENTER);
		} else if (imageScrollPane.getParent() == null) {
			centerPanel.add(imageScrollPane, BorderLayout.CENTER);
		}
		tools.setEnabled(image);
		faceButton.setEnabled(image && ao.getCategory() == Category.image);
		updateFaceMode();
		centerPanel.revalidate();
		centerPanel.repaint();
		if (image) {
			showImage();
		} else {
			imageComp.setImage(null);
		}
		updateStatusBar();
	}

	/**
	 * The view of an object without image: its name, and for web pages a way into the text
	 * editor.
	 */
	private JComponent createPageUI(AlbumObject ao) {
		JPanel panel = new JPanel(new java.awt.GridBagLayout());
		javax.swing.JLabel name = new javax.swing.JLabel(ao.getName(), Icons.get("book", 48), javax.swing.SwingConstants.CENTER);
		name.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		name.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.gridx = 0;
		c.insets = new java.awt.Insets(8, 8, 8, 8);
		panel.add(name, c);
		if (ao.getCategory() == Category.webPage) {
			JButton edit = new JButton(new LambdaAction<>(Msg.get("ui.edit"), () -> TextEditor.openDocument(LinkFile.getResolvedTarget(ao))));
			panel.add(edit, c);
		}
		return panel;
	}

	/**
	 * Shows the image with its filters applied.
	 *
	 * @param reload true to read the image file again
	 */
	public void updateImage(boolean reload) throws IOException {
		if (ao == null || customUI != null) {
			return;
		}
		if (reload) {
			context.imageCache.clear();
		}
		BufferedImage bi = toBufferedImage(context.imageCache.getImage(ao));
		FilterList filterList = (FilterList) ao.getProperties().get("filterList");
		imageComp.setImage(filterManager.setImage(bi, filterList != null ? FilterList.clone(filterList) : null));
		tools.setUndoRedoEnabled(true);
		updateStatusBar();
	}

	/**
	 * Shows the image, telling of a failure.
	 */
	private void showImage() {
		try {
			updateImage(false);
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	private static BufferedImage toBufferedImage(Image im) {
		if (im instanceof BufferedImage) {
			return (BufferedImage) im;
		}
		BufferedImage bi = new BufferedImage(im.getWidth(null), im.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.drawImage(im, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Stores the filters of the image with the object and updates its thumbnail.
	 */
	public void saveFilters() throws IOException {
		if (ao == null) {
			return;
		}
		AlbumObjectProperties props = ao.getProperties();
		FilterList fl = filterManager.getFilterList();
		if (fl != null && !fl.getFilters().isEmpty()) {
			props.putHidden("filterList", FilterList.clone(fl));
		} else {
			props.remove("filterList");
		}
		props.store(false);
		ao.updateRepresentingIcon();
	}

	/**
	 * Opens an image tool on the image; the tool open before is closed.
	 */
	public void useFilter(MileNixImageFilter filter) throws IOException {
		closeTool();
		if (ao == null) {
			return;
		}
		MileNixImageFilter f = filterManager.addFilter(filter, lastFilter);
		if (!filterManager.isOpen()) {
			return;
		}
		openFilter = f;
		lastFilter = f;
		imageComp.addMouseListener(f);
		imageComp.addMouseMotionListener(f);
		imageComp.addMouseWheelListener(f);
		imageComp.addKeyListener(f);
		JPanel controls = new JPanel(new BorderLayout());
		if (filterManager.getFilterControls() != null) {
			controls.add(filterManager.getFilterControls(), BorderLayout.CENTER);
		}
		controls.add(filterManager.getFilterManagerControls(), BorderLayout.SOUTH);
		showSide(controls);
		imageComp.requestFocusInWindow();
	}

	/**
	 * @param filterClass the class name of an image tool
	 */
	public boolean isToolOpen(String filterClass) {
		return openFilter != null && filterManager.isOpen() && openFilter.getClass().getName().equals(filterClass);
	}

	/**
	 * Closes the open tool, keeping what it did if it can tell that anything was done.
	 */
	public void closeTool() {
		if (openFilter != null && filterManager.isOpen()) {
			filterManager.close();
		}
		removeFilterListeners();
	}

	private void removeFilterListeners() {
		if (openFilter != null) {
			imageComp.removeMouseListener(openFilter);
			imageComp.removeMouseMotionListener(openFilter);
			imageComp.removeMouseWheelListener(openFilter);
			imageComp.removeKeyListener(openFilter);
			openFilter = null;
		}
	}

	/**
	 * Closes the tool when the edit view is left.
	 */
	public void cleanFilterListeners() {
		closeTool();
		showSide(null);
	}

	/**
	 * Shows the image with the filters as they are stored, and the object's properties beside.
	 */
	public void setFiltersViewMode() {
		closeTool();
		showSide(null);
		tools.setUndoRedoEnabled(ao != null && customUI == null);
	}

	private void showSide(JComponent component) {
		sidePanel.removeAll();
		if (component == null) {
			if (faceMode && regionEditor != null) {
				component = regionEditor.getPanel();
			} else {
				JScrollPane scroller = new JScrollPane(propertyPanel);
				scroller.setBorder(null);
				component = scroller;
			}
		}
		sidePanel.add(component, BorderLayout.CENTER);
		sidePanel.revalidate();
		sidePanel.repaint();
	}

	/**
	 * Turns showing and editing the faces and regions of the image on or off.
	 */
	public void setFaceMode(boolean faceMode) {
		this.faceMode = faceMode;
		faceButton.setSelected(faceMode);
		updateFaceMode();
		showSide(openFilter != null ? (JComponent) sidePanel.getComponent(0) : null);
	}

	private void updateFaceMode() {
		boolean on = faceMode && ao != null && customUI == null && ao.getCategory() == Category.image;
		if (on) {
			if (faceOverlay == null) {
				faceOverlay = new FaceOverlay(imageComp);
				regionEditor = new RegionEditor(faceOverlay);
				imageComp.add(faceOverlay);
			}
			faceOverlay.setBounds(0, 0, imageComp.getWidth(), imageComp.getHeight());
			faceOverlay.setAlbumObject(ao);
		} else if (faceOverlay != null) {
			imageComp.remove(faceOverlay);
			faceOverlay = null;
			regionEditor.dispose();
			regionEditor = null;
		}
		imageComp.repaint();
	}

	/**
	 * Tells the object's name, size and number of filters in the status bar.
	 */
	public void updateStatusBar() {
		if (ao == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(ao.getName());
		try {
			if (customUI == null) {
				Dimension d = ao.getSize();
				sb.append(" \u2013 ").append(d.width).append(" x ").append(d.height);
			}
		} catch (IOException ex) {
			// Shown without size
		}
		FilterList fl = filterManager.getFilterList();
		if (customUI == null && fl != null && fl.getPosition() > 0) {
			sb.append(" \u2013 ").append(fl.getPosition()).append(' ').append(Msg.get("edit.filtersHeading"));
		}
		context.parent.statusBar.setText(sb.toString());
	}

	// FilterManagerFriend

	@Override
	public BufferedImage scaleImage(BufferedImage image) {
		Dimension view = imageScrollPane.getViewport().getExtentSize();
		if (view.width <= 0 || view.height <= 0 || (image.getWidth() <= view.width && image.getHeight() <= view.height)) {
			return image;
		}
		Dimension d = GraphicsUtilities.fitWithinBounds(image.getWidth(), image.getHeight(), view);
		return GraphicsUtilities.getFasterScaledInstance(image, d.width, d.height, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
	}

	@Override
	public void filterMenuClosed(BufferedImage biOut, boolean shouldShowBusyCursor) {
		removeFilterListeners();
		showSide(null);
		try {
			saveFilters();
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
		if (biOut != null) {
			// Nothing of the tool was kept, so the next one does not continue from it
			lastFilter = null;
			imageComp.setImage(biOut);
			tools.setUndoRedoEnabled(true);
		} else {
			showImage();
		}
		updateStatusBar();
	}

	@Override
	public void setImage(BufferedImage image) {
		imageComp.setImage(image);
	}

	@Override
	public JComponent getImageComponent() {
		return imageComp;
	}
}
