/*
 * A Swing component that shows one album object as a thumbnail, with a status strip laid over the
 * image and a label editor below it or, in details mode, beside it. The constructor builds the
 * image label and calls setupViewMode, which places a NullEditor that render swaps for the real
 * editor on the first paint. Each paint runs render, which lazily installs the NorthPanel and
 * submits two background jobs: a thumbnail load on a four-thread pool, and a metadata load that
 * refreshes the editor, tooltip and status icons. Setting iconLoader or metadataLoader back to
 * null, as refresh, refreshLabel, setupViewMode and property changes do, makes the next paint
 * start that load again. Selection flows from setSelected to the editor, the image border and the
 * panel's selection model.
 */
package se.dradedex.explorer;

import com.adobe.internal.xmp.XMPException;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.WordList;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixObject extends JComponent {
	static boolean tabCycling = false;

	// Static classes
	abstract static class LabelEditor extends JPanel {
		protected final MileNixObject jao;

		LabelEditor(MileNixObject jao) {
			this.jao = jao;
		}

		abstract void refresh();
		abstract void setEditing(boolean isEditing);
		abstract boolean isEditing();
		abstract void setSelected(boolean isSelected);
	}

	// Static data
	private static Icon warningIcon = Icons.small("warning-1");
	private static Icon isFolderThumbnailIcon = Icons.small("folderthumb-status");
	private static Icon isMediaFileIcon = Icons.small("film");
	private static Icon hasImageFiltersIcon = Icons.small("edited");
	private static Icon excludedEffectsIcon = Icons.small("no-filter");
	private static Icon hasOriginalIcon = Icons.small("original");
	private static Icon infoIcon = Icons.small("status-info");
	private static Icon collaborativeIcon =  Icons.small("collaborative");
	private static final Icon excludedImage = Icons.get("exclude-64", 48);
	private static ImageIcon defaultImageIcon;
	/**
	 * Indexed by rating minus one, so a rating of 3 shows stars[2]; updateStatusIcons only reads
	 * it for ratings 1 to 5.
	 */
	private static Icon[] stars = new Icon[5];
	private static Icon linkImage;
	/**
	 * When true, the image label paints itself at 30% opacity; the setter repaints only when the
	 * value actually changes.
	 */
	private boolean cut = false;
	public boolean isCut() {
		return cut;
	}
	public void setCut(boolean cut) {
		boolean oldCut = this.cut;
		this.cut = cut;
		if(cut != oldCut) {
			repaint();
		}
	}

	static {
		// Fills stars[0..4] with star-gray-1 through star-gray-5.
		for(int i = 1; i <= 5; i++) {
			stars[i-1] = Icons.small("star-gray-" + i);
		}

		// linkImage is assigned after the URL conversion inside the same try, so a
		// MalformedURLException leaves both defaultImageIcon and linkImage unset.
		try {
			defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/image-small.png").toURI().toURL());
			if(Platform.isMac()) {
				linkImage = Icons.get("link-osx", 16);
			} else {
				linkImage = Icons.get("link-windows", 16);
			}
		} catch(MalformedURLException e) {
		}
	}

	// Instance data
	private static ExecutorService iconLoaderPool;
	/**
	 * Non-null means a thumbnail load was already submitted for the current state; render submits
	 * a new one only while this is null.
	 */
	Future<ImageIcon> iconLoader = null;
	private static ExecutorService metadataLoaderPool;
	/**
	 * Same contract as iconLoader for the label and status metadata; the metadata task itself
	 * resets it on the event thread when the component was not visible.
	 */
	Future<Object> metadataLoader = null;

	public final AlbumObject ao;
	final MileNixObjectsPanel context;
	private boolean selected;
	private boolean rubberbanded;

	private NorthPanel northPanel;
	private JPanel imagePanel = new JPanel();
	LabelEditor editor;
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
	private final JLabel image;

	private FileFilters.BasicImageInfo imageInfo;

	// Static initializer
	static {
		// Both pools are static, so all instances share them; metadata threads are not kept as
		// core threads and end after one idle second.
		iconLoaderPool = Executors.newFixedThreadPool(4, new NamedThreadFactory("Icon loader"));
		metadataLoaderPool = new ThreadPoolExecutor(0, 20, 1L, TimeUnit.SECONDS,
		                                            new LinkedBlockingQueue<Runnable>(),
		                                            new NamedThreadFactory("Metadata loader"));
	}

	/**
	 * Starts hidden so updateStatusIcons and paintChildren alone decide when a status shows; the
	 * 1-pixel empty border spaces the icons in the strip.
	 */
	private static JLabel createStatusLabel(Icon icon) {
		JLabel label = new JSilentLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setVisible(false);
		return label;
	}

	/**
	 * Uses a plain JLabel rather than JSilentLabel; it backs isWebSafeStatus, the only status with
	 * a click listener.
	 */
	private static JLabel createClickableStatusLabel(Icon icon) {
		JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setVisible(false);
		return label;
	}

	/**
	 * Always throws, so any attempt to serialize this component fails with
	 * NotSerializableException.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		throw new java.io.NotSerializableException("MileNix Objects are not serializable");
	}

	/**
	 * Tells whether the mouse event lies within the on-screen bounds of the component
	 *
	 * @param e MouseEvent
	 * @param comp JComponent
	 * @return boolean
	 */
	private static boolean mouseOverComponent(MouseEvent e, JComponent comp) {
		try {
			Rectangle bounds = comp.getBounds(null);
			bounds.setLocation(comp.getLocationOnScreen());
			return bounds.contains(e.getLocationOnScreen());
		} catch(IllegalComponentStateException e1) {
			return false;
		}
	}


	/**
	 * Hides every editor except the details editor when the icon bounds are narrower than 96
	 * pixels, so at 80 the label disappears and at 96 it shows. The editor must already be set,
	 * which setupViewMode ensures.
	 */
	@Override
	public void invalidate() {
		if( !(editor instanceof DetailsEditor)) {
			editor.setVisible(context.getIconBounds().width >= 96);
		}
		super.invalidate();
	}

	public MileNixObject(AlbumObject ao, MileNixObjectsPanel context) {
		this.ao = ao;
		this.context = context;
		setLayout(new BorderLayout());

		setFocusable(true);

		// Image
		image = new JLabel(defaultImageIcon) {
			@Override
			public Dimension getPreferredSize() {
				return context.getIconBounds();
			}

			@Override
			protected void paintComponent(Graphics g) {
				if(cut) {
					Graphics2D g2d = (Graphics2D)g;
					AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
					g2d.setComposite(composite);
				}
				super.paintComponent(g);
			}
		};

		// BorderLayout lets installNorthPanel place the status strip along the top edge of the
		// image.
		image.setLayout(new BorderLayout());
		
		buttonPanel.setOpaque(false);

		imagePanel.setLayout(new BorderLayout());
		imagePanel.setOpaque(false);
		imagePanel.add(image, BorderLayout.CENTER);

		setupViewMode();

		imagePanel.setBorder(MileNixBorders.createImageBorder());
		validate();
	}

	/**
	 * Rebuilds the layout for the current label type and clears both loaders, so the next paint
	 * reloads the icon and the label. Details mode puts the image on the west with a
	 * DetailsEditor; every other mode stacks it on top of a NullEditor that render replaces.
	 */
	void setupViewMode() {
		removeAll();

		if(context.getLabelType() != Config.LabelType.details) {
			add(imagePanel, BorderLayout.NORTH);
			editor = new NullEditor(this);
		} else {
			add(imagePanel, BorderLayout.WEST);
			editor = new DetailsEditor(this);
		}

		add(editor, BorderLayout.CENTER);
		iconLoader = null;
		metadataLoader = null;
		validate();
	}

	/**
	 * Called lazily from render, so northPanel stays null until the first paint.
	 */
	private void installNorthPanel() {
		northPanel = new NorthPanel();
		image.add(northPanel, BorderLayout.NORTH);
		validate();
	}

	/**
	 * Moves one shared button into this object's buttonPanel. Its current parent is another
	 * object's buttonPanel, whose parent is that object's NorthPanel, which is why the grandparent
	 * is cast and its info panel hidden. If the button is already the first child here, it is only
	 * made visible.
	 */
	void attachGlassButton(JButton glassButton) {
		if(buttonPanel.getComponentCount() > 0 && glassButton == buttonPanel.getComponent(0)) {
			// Already attached
			glassButton.setVisible(true);
			return;
		}

		Container c = glassButton.getParent();
		if(c != null) {
			NorthPanel np = (NorthPanel)c.getParent();
			c.remove(glassButton);
			if(np != null) {
				np.infoPanel.setVisible(false);
			}
		}
		buttonPanel.add(glassButton);

		glassButton.setVisible(true);

		// The edit-mode tip is shown only when no tip notification is pending or showing, so
		// repeated attachments do not stack tips.
		if( !TipOfTheDay.isPendingNotification() && !TipOfTheDay.isShowingNotification()) {
			TipOfTheDay.showInBackground(Msg.get("tip.editMode"));
		}
	}

	/**
	 * Invalidates the album object and clears both loaders, so the repaint loads a new thumbnail
	 * and new metadata.
	 */
	void refresh() {
		ao.invalidate();
		iconLoader = null;
		metadataLoader = null;
		repaint();
	}

	/**
	 * Reloads the label on the next paint and leaves the icon as it is.
	 */
	void refreshLabel() {
		metadataLoader = null;
		repaint();
	}

	/**
	 * Runs on every paint and from setEditing; loads are only submitted while their Future is
	 * null, so repeated paints do not queue duplicate work.
	 */
	private void render() {
		if(northPanel == null)
			installNorthPanel();

		if(iconLoader == null) {
			iconLoader = iconLoaderPool.submit(() -> {
				ImageIcon icon = ao.getRepresentingIcon(AlbumObjectImpl.THUMBNAIL_DIMENSION, false);
				Icon existing = image.getIcon();
				if(existing instanceof ScaledIcon) {
					existing = ((ScaledIcon)existing).getTarget();
				}
				// Only install a new wrapper when the loader returned a different instance, so an
				// unchanged icon causes no extra repaint. It is installed on the event thread.
				if(icon != existing) {
					SwingUtilities.invokeLater(() -> image.setIcon(new ScaledIcon(icon, image)));
				}
				return icon;
			});
		}

		// If editor contents was invalidated
		if(editor instanceof NullEditor || (editor instanceof DetailsEditor && !((DetailsEditor)editor).isRefreshed())) {
			remove(editor);

			switch(context.getLabelType()) {
			case details:
				remove(imagePanel);
				add(imagePanel, BorderLayout.WEST);
				break;
			case fileName:
				editor = new FileNameEditor(this);
				break;
			case title:
				editor = new TitleEditor(this);
				break;
			case caption:
				editor = new CaptionEditor(this);
				break;
			case keywords:
				editor = new KeywordsEditor(this);
				break;
			case tags:
				editor = new TagsEditor(this);
				break;
			case people:
				editor = new TagsEditor(this, true);
				break;
			}

			if(context.getLabelType() != Config.LabelType.details) {
				remove(imagePanel);
				add(imagePanel, BorderLayout.NORTH);
			}
			add(editor, BorderLayout.CENTER);
			// A freshly built editor starts unselected, so it takes the component's current
			// selection here.
			editor.setSelected(selected);

			validate();
			repaint();
		}

		if(metadataLoader == null) {
			// Skips all metadata work while the component has no visible area and clears
			// metadataLoader afterwards on the event thread, so a later paint, after scrolling
			// into view, retries.
			metadataLoader = metadataLoaderPool.submit(() -> {
					Rectangle vr = getVisibleRect();
					if(vr.width > 0 && vr.height > 0) {
						// The editor reads here and sets its label on the event thread; the
						// status icons and tooltip are components too, so they are set there.
						editor.refresh();
						SwingUtilities.invokeLater(northPanel::updateToolTip);
						// Adds this object's keywords to the panel-wide known-keyword list; this
						// runs on the metadata thread, not the event thread.
						WordList knownKeywords = context.context.knownKeywords;
						knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));
						SwingUtilities.invokeLater(northPanel::updateStatusIcons);
					} else {
						SwingUtilities.invokeLater(() -> metadataLoader = null);
					}
					return null;
				}
			);
		}
	}

	/**
	 * Walks up the parent chain from the given object and returns true if this component's object
	 * is that object or one of its ancestors. If the folder's representing image sits in subfolder
	 * F, F's component also shows the folder-thumbnail status. A null start returns false.
	 */
	private boolean inPathOf(AlbumObject ao) {
		for(AlbumObject current = ao; current != null; current = current.getParent()) {
			if(current == this.ao)
				return true;
		}
		return false;
	}

	/**
	 * Calls render before painting the children, which guarantees northPanel exists for the status
	 * updates below; the link and excluded overlays are drawn after the children so they appear on
	 * top of the thumbnail.
	 */
	@Override
	public void paintChildren(Graphics g) {
		render();
		super.paintChildren(g);

		boolean isFolderThumbnail = false;
		if(context.context.currentFolder != null) {
			AlbumObject rep = context.context.currentFolder.getRepresentingAlbumObject();
			isFolderThumbnail = inPathOf(rep);
		}
		northPanel.isFolderThumbnailStatus.setVisible(isFolderThumbnail);

		// imageInfo stays null until updateStatusIcons loads it for an image. For example, a
		// 1600x1200 image with a 1024x768 bounding box and scale 2 gives 1600/2048 and 1200/1536,
		// both about 0.78; the larger is below 1 and the scale is above 1, so the too-small
		// warning shows.
		if(imageInfo != null) {
			Dimension boundingBox = context.context.parent.engine.getImageDim();
			int scale = context.context.parent.engine.getImageScale();
			double widthScale  = (double)imageInfo.width  / (boundingBox.width  * scale);
			double heightScale = (double)imageInfo.height / (boundingBox.height * scale);
			double maxScale = Math.max(widthScale, heightScale);
			northPanel.isTooSmallStatus.setVisible(scale > 1 && maxScale < 1);
		}

		if(ao.isLink()) {
			// Places the link badge at x=2 on the bottom edge of the image label, using the
			// label's height.
			int ypos = image.getHeight() - linkImage.getIconHeight();
			linkImage.paintIcon(this, g, 2, ypos);
		}

		// Draw excluded to thumbnail
		if( !ao.isIncluded()) {
			// Centers the 48-pixel excluded icon in the image panel; in a 160-pixel-wide panel its
			// x is (160-48)/2 = 56.
			excludedImage.paintIcon(imagePanel,
			                        g,
			                        (imagePanel.getWidth()  - excludedImage.getIconWidth()) / 2,
			                        (imagePanel.getHeight() - excludedImage.getIconHeight()) / 2);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isEditing() {
		return editor.isEditing();
	}

	public void setEditing(boolean editing) {
		render();
		editor.setEditing(editing);
	}

	private static DateFormat getFormatter() {
		return Config.getConfig().getDateFormatter();
	}

	/**
	 * Inverts the selection each time rubberband membership changes, so dragging over an already
	 * selected object deselects it. Invisible components keep their selection, but their flag is
	 * still updated.
	 */
	public void setRubberbanded(boolean rubberbanded) {
		if(isVisible() && this.rubberbanded != rubberbanded) {
			setSelected(!selected);
		}
		this.rubberbanded = rubberbanded;
	}

	/**
	 * Clears the flag without touching the selection, so the next rubberband pass starts from the
	 * current selection.
	 */
	public void resetRubberbanded() {
		rubberbanded = false;
	}

	public boolean isIncluded() {
		return ao.isIncluded();
	}

	public void setIncluded(boolean included) throws IOException {
		ao.setIncluded(included);
	}

	/**
	 * The border and the editor are updated on every call, but the selection model is notified
	 * only when the value changes. Deselecting always ends editing first.
	 */
	public void setSelected(boolean selected) {
		boolean oldSelected = this.selected;
		this.selected = selected;

		editor.setSelected(selected);

		if(selected) {
			imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
		} else {
			editor.setEditing(false);
			imagePanel.setBorder(MileNixBorders.createImageBorder());
		}
		
		if(selected != oldSelected) {
			context.selectionModel.objectSelected(this, selected);
		}
	}

	/**
	 * Keeps a file-name editor already in use; otherwise it installs a TemporaryFileNameEditor
	 * before switching into editing mode.
	 */
	public void setRenaming() {
		if( !(this.editor instanceof FileNameEditor)) {
			TemporaryFileNameEditor editor = new TemporaryFileNameEditor(this);
			editor.install();
		}
		setEditing(true);
	}

	@Override
	public String toString() {
		return getClass().getName() + " [name=" + ao.getName() + "]";
	}

	public void focusLost() {
		northPanel.infoPanel.setVisible(false);
	}

	/**
	 * The strip laid over the top of the thumbnail: the shared glass button on the left and
	 * right-aligned status icons on the right. It listens to the album object's property changes
	 * to keep the icons, the tooltip and the editor current.
	 */
	private class NorthPanel extends JPanel implements PropertyChangeListener {
		private JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));

		@ToolTipText("ui.isWebSafeToolTip")
		private JLabel isWebSafeStatus = MileNixObject.createClickableStatusLabel(warningIcon);

		@ToolTipText("ui.isTooSmallStatusToolTip")
		private JLabel isTooSmallStatus = MileNixObject.createStatusLabel(warningIcon);

		@ToolTipText("ui.isFolderThumbnailToolTip")
		private JLabel isFolderThumbnailStatus = MileNixObject.createStatusLabel(isFolderThumbnailIcon);

		@ToolTipText("ui.isMediaFileToolTip")
		private JLabel isMediaFileStatus = MileNixObject.createStatusLabel(isMediaFileIcon);

		@ToolTipText("ui.hasImageFiltersToolTip")
		private JLabel hasImageFiltersStatus = new JFiltersLabel();

		@ToolTipText("ui.hasExcludedEffectsToolTip")
		private JLabel hasExcludedEffectsStatus = MileNixObject.createStatusLabel(excludedEffectsIcon);

		@ToolTipText("ui.hasOriginaToolTip")
		private JLabel hasOriginalStatus = MileNixObject.createStatusLabel(hasOriginalIcon);

		/**
		 * Shares the original icon with hasOriginalStatus; for videos the include-original flag
		 * shows this label instead of hasOriginalStatus.
		 */
		@ToolTipText("ui.notReEncodedToolTip")
		private JLabel notReEncodedStatus = MileNixObject.createStatusLabel(hasOriginalIcon);

		private JLabel ratingStatus = MileNixObject.createStatusLabel(null);
		private JLabel flagStatus = MileNixObject.createStatusLabel(null);

		private JLabel infoStatus = MileNixObject.createStatusLabel(infoIcon);
		private JLabel collaborativeStatus = MileNixObject.createStatusLabel(collaborativeIcon);

		/**
		 * Wraps the info icon; the panel's visibility, not the icon's, controls whether it shows.
		 */
		private JPanel infoPanel = new JFadePanel(infoStatus);
		
		public NorthPanel() {
			super(new BorderLayout());
			init();
		}

		private void init() {
			statusPanel.setOpaque(false);
			MileNixObject.this.addMouseListener(new MouseAdapter() {
				// mouseExited also fires when the pointer moves onto a child component, so the
				// info panel is hidden only if the pointer has really left the component's screen
				// bounds.
				@Override
				public void mouseExited(MouseEvent e) {
					if( !MileNixObject.mouseOverComponent(e, MileNixObject.this)) {
						infoPanel.setVisible(false);
					}
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					infoPanel.setVisible(true);
				}
			});

			infoStatus.setVisible(true);
			infoPanel.setVisible(false);
			statusPanel.add(infoPanel);

			// Insertion order sets the left-to-right order of the status icons in the strip.
			statusPanel.add(isWebSafeStatus);
			statusPanel.add(isTooSmallStatus);
			statusPanel.add(isFolderThumbnailStatus);
			statusPanel.add(isMediaFileStatus);
			statusPanel.add(hasImageFiltersStatus);
			statusPanel.add(hasExcludedEffectsStatus);
			statusPanel.add(ratingStatus);
			statusPanel.add(flagStatus);
			statusPanel.add(hasOriginalStatus);
			statusPanel.add(notReEncodedStatus);
			statusPanel.add(collaborativeStatus);
			statusPanel.add(Box.createHorizontalStrut(1));

			setOpaque(false);

			// attachGlassButton relies on this chain, buttonPanel inside NorthPanel, when it takes
			// the button back from another object.
			add(buttonPanel, BorderLayout.WEST);
			add(statusPanel, BorderLayout.EAST);

			// This warning shows when the base names of the name and the web name differ, and
			// clicking it starts renaming.
			isWebSafeStatus.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setRenaming();
				}
			});

			Msg.setTexts(this);

			ao.addPropertyChangeListener(this);
		}

		/**
		 * Runs on the event thread, from the metadata task and from propertyChange; it also
		 * refreshes imageInfo, which paintChildren reads for the too-small check.
		 */
		private void updateStatusIcons() {
			isWebSafeStatus.setVisible( ! IO.baseName(ao.getName()).equals(IO.baseName(ao.getWebName())));
			if(ao.getCategory() == Category.image) {
				try {
					// An IOException leaves the previous imageInfo in place.
					imageInfo = ao.getImageInfo();
				} catch(IOException e) {
				}
			}

			int rating = ao.getRating();
			// Ratings outside 1 to 5, including 0, hide the label; the icon and tooltip are
			// replaced only when the star changes.
			if(rating > 0 && rating <= 5) {
				if(ratingStatus.getIcon() != stars[rating-1]) {
					ratingStatus.setIcon(stars[rating-1]);
					ratingStatus.setToolTipText(Msg.get("ui.ratingToolTip", rating));
				}
				ratingStatus.setVisible(true);
			}
			else {
				ratingStatus.setVisible(false);
			}

			Flag flag = ao.getFlag();
			if(flag != Flag.NoFlag) {
				flagStatus.setIcon(flag.getSelectedIcon());
				flagStatus.setToolTipText(flag.toString());
				flagStatus.setVisible(true);
			}
			else {
				flagStatus.setVisible(false);
			}

			// Only images are checked. The collaborative mark shows when the XMP property is
			// present; an XMPException or a missing manager leaves the label as it was.
			if(ao.getCategory() == Category.image) {
				XmpManager mgr = ao.getXmpManager();
				if(mgr != null) {
					try {
						String from = mgr.getMileNixProperty("from");
						collaborativeStatus.setVisible(from != null);
						collaborativeStatus.setToolTipText(Msg.get("ui.fromToolTip", from));
					} catch(XMPException e) {
					}
				}
			}


			AlbumObjectProperties props = ao.getProperties();

			FilterList filterList = (FilterList)props.get("filterList");
			// Only the first getPosition() filters of the list count, as in JFiltersLabel, so a
			// list with position 0 shows no filter status.
			boolean hasFilters = filterList != null && filterList.getPosition() > 0;
			hasImageFiltersStatus.setVisible(hasFilters);

			hasExcludedEffectsStatus.setVisible(props.containsKey("excludedFilters"));

			// Videos map the include-original flag to notReEncodedStatus; all other categories map
			// it to hasOriginalStatus.
			isMediaFileStatus.setVisible(ao.getCategory() == Category.video);
			if(ao.getCategory() == Category.video) {
				notReEncodedStatus.setVisible(ao.isIncludeOriginal());
			} else {
				hasOriginalStatus.setVisible(ao.isIncludeOriginal());
			}
		}

		/**
		 * Changes that affect the thumbnail clear iconLoader and repaint, so render submits a new
		 * load. Text changes refresh the editor and, where needed, the tooltip, and a properties
		 * change re-evaluates the status icons and re-applies the panel's filter to this object.
		 * Null or unknown names are ignored.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String type = evt.getPropertyName();
			if(null != type)
				switch(type) {
				case "invalidated":
					updateToolTip();
					break;
				case "comment":
					updateToolTip();
					editor.refresh();
					break;
				case "name":
					editor.refresh();
					updateStatusIcons();
					updateToolTip();
					break;
				case "keywords":
				case "title":
					editor.refresh();
					break;
				case "orientation":
					iconLoader = null;
					MileNixObject.this.repaint();
					break;
				case "imageUpdated":
					iconLoader = null;
					MileNixObject.this.repaint();
					break;
				case "hidden":
					iconLoader = null;
					MileNixObject.this.repaint();
					break;
				case "linkRepaired":
					iconLoader = null;
					MileNixObject.this.repaint();
					updateToolTip();
					break;
				case "properties":
					updateStatusIcons();
					context.context.applyFilter(MileNixObject.this);
					break;
				case "included":
					MileNixObject.this.repaint();
					break;
				} // End of switch
		}

		/**
		 * A missing target puts the broken-link message on the whole component and clears the info
		 * tooltip. Otherwise the HTML table goes on the info icon and the component tooltip is
		 * cleared, so only one of the two tooltips is ever set.
		 */
		private void updateToolTip() {
			File file = LinkFile.getResolvedTarget(ao);
			
			if(!file.exists()) {
				MileNixObject.this.setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
				infoStatus.setToolTipText(null);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("<html><table>");
				sb.append("<tr><td align=\"right\">").append(Msg.get("info.type")).append(":").append("</td><td>").append(ao.getCategory().getPrintableName()).append("</td></tr>");
				if(!ao.isFolder()) {
					// Folders get no size or dimension rows; for images, an IOException from
					// getImageInfo drops only the dimensions row.
					sb.append("<tr><td align=\"right\">").append(Msg.get("info.size")).append(":").append("</td><td>").append(DataSizeFormatter.groupByThousands(file.length())).append(" bytes (").append(DataSizeFormatter.formatBytes(file.length())).append(")</td></tr>");
					try {
						if(ao.getCategory() == Category.image) {
							FileFilters.BasicImageInfo ii = ao.getImageInfo();
							sb.append("<tr><td align=\"right\">").append(Msg.get("info.dim")).append(":").append("</td><td>").append(ii.width).append(" x ").append(ii.height).append("</td></tr>");
						}
					} catch(IOException e) {
					}
				}
				sb.append("<tr><td align=\"right\">").append(Msg.get("info.location")).append(":").append("</td><td>").append(LinkFile.targetOf(file)).append("</td></tr>");
				// A zero camera date or zero added time is treated as unknown, and its row is left
				// out.
				if(ao.getMetadata().getRealCameraDate() != 0) {
					sb.append("<tr><td align=\"right\">").append(Msg.get("edit.cameraDateOrdering")).append(":").append("</td><td>").append(MileNixObject.getFormatter().format(new Date(ao.getMetadata().getRealCameraDate()))).append("</td></tr>");
				}
				if(ao.getWhenAdded() != 0) {
					sb.append("<tr><td align=\"right\">").append(Msg.get("info.added")).append(":").append("</td><td>").append(MileNixObject.getFormatter().format(new Date(ao.getWhenAdded()))).append("</td></tr>");
				}
				sb.append("<tr><td align=\"right\">").append(Msg.get("info.modified")).append(":").append("</td><td>").append(MileNixObject.getFormatter().format(new Date(file.lastModified()))).append("</td></tr>");
				sb.append("</table></html>");
				infoStatus.setToolTipText(sb.toString());
				MileNixObject.this.setToolTipText(null);
			}
		}

		class JFiltersLabel extends JSilentLabel {
			public JFiltersLabel() {
				super(hasImageFiltersIcon);
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				setVisible(false);
			}

			/**
			 * Builds the tooltip on demand and also re-syncs this label's visibility. With
			 * position 2 and filters A, B, C, the text ends in " (A, B)"; with no active filters
			 * it returns an empty string.
			 */
			@Override
			public String getToolTipText(MouseEvent event) {
				AlbumObjectProperties props = ao.getProperties();
				FilterList filterList = (FilterList)props.get("filterList");

				boolean hasFilters = filterList != null && filterList.getPosition() > 0;
				hasImageFiltersStatus.setVisible(hasFilters);

				if(hasFilters) {
					List<MileNixImageFilter> filters = filterList.getFilters();

					StringBuilder buf = new StringBuilder();
					for(int i = 0; i < filterList.getPosition(); i++) {
						if(i > 0)
							buf.append(", ");
						buf.append(filters.get(i).getName());
					}

					return Msg.get("ui.hasImageFiltersToolTip") + " (" + buf.toString() + ")";
				}

				return "";
			}
		}
	}

}
