/*
 * Shows one album object's image for review inside a layered Swing cell, with an overlay of rating
 * stars, navigation buttons, and flag, include, delete and folder-thumbnail controls. setAO swaps
 * the shown object: it moves the property-change registration, recomputes the object's position in
 * the thumbnail strip, and reloads the visuals. updateButtonStates then shows either the
 * navigation buttons (when the close-up grid holds one cell) or the single-mode button. Key
 * bindings made in init map digits to ratings and flags, and arrows and Home/End to navigation.
 * Property changes from the object and from the current folder refresh the stars, flag icon,
 * include icon and heart.
 */
package net.milenix.review;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;

import net.milenix.component.JImageComponent;
import net.milenix.component.JZoomControlPanel;
import net.milenix.component.JZoomScrollPane;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JRatingSlider;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Holds at most one album object at a time; a null object leaves an empty, unfocusable cell with
 * no image.
 */
final class JCloseupPanel extends JLayeredPane implements PropertyChangeListener {

	/**
	 * A large icon drawn centred over the image while the shown object is excluded.
	 */
	private static final Icon excludeIcon = Icons.get("exclude-64", 64);

	JZoomScrollPane imageScrollPane = new JZoomScrollPane() {

		@Override
		protected void paintChildren(Graphics g) {
			// Children are painted first so the exclude icon lands on top of the image. For
			// example, a 400x300 pane and a 64x64 icon put the icon at (168, 118).
			super.paintChildren(g);
			if (ao != null && !ao.isIncluded()) {
				Dimension dim = new Dimension(excludeIcon.getIconWidth(), excludeIcon.getIconHeight());
				excludeIcon.paintIcon(this, g, (getWidth() - dim.width) / 2, (getHeight() - dim.height) / 2);
			}
		}

	};

	/**
	 * The component that actually draws the image; its workingProperty also drives the progress
	 * spinner.
	 */
	JImageComponent imageComp = imageScrollPane.getImageComponent();

	/**
	 * Overlay carrying every control; it is dimmed whenever this panel lacks keyboard focus.
	 */
	JFadePanel glassPanel = new JFadePanel();

	/**
	 * Five-star slider; its change listener in init writes the value back to the object.
	 */
	@ToolTipText("edit.rating")
	JRatingSlider rating = new JRatingSlider(5, Icons.get("star-0-30", 36), Icons.get("star-1-30", 36));

	final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

	final KeyStroke folderThumbKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, 0);

	final KeyStroke flagKey = KeyStroke.getKeyStroke(KeyEvent.VK_F, 0);

	final KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	final KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);

	/**
	 * Uses the platform menu-shortcut modifier, so on one platform this is Command+Backspace and
	 * elsewhere Ctrl+Backspace.
	 */
	final KeyStroke cmdBackspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

	final KeyStroke home = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);

	final KeyStroke end = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);

	static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);

	static final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

	@ToolTipText("slideshow.folderThumbToolTip")
	public Action toggleFolderThumbAction = new AbstractAction() {

		{
			putValue(Action.ACCELERATOR_KEY, folderThumbKey);
			putValue(Action.SMALL_ICON, Icons.get("favorite-0-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			setAsFolderThumbnail();
		}

	};

	@ToolTipText("slideshow.flagToolTip")
	public Action toggleFlagAction = new AbstractAction() {

		{
			putValue(Action.ACCELERATOR_KEY, flagKey);
			putValue(Action.SMALL_ICON, Flag.NoFlag.getIcon(30, true, Color.lightGray));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			cycleFlag();
		}

	};

	@ToolTipText("slideshow.excludeToolTip")
	public Action toggleIncludeAction = new AbstractAction() {

		{
			putValue(Action.SMALL_ICON, Icons.get("exclude-0-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Excluding deletes through the synchronizer before the flag is cleared, so if the
			// delete throws, the object stays included and only an error dialog appears. Including
			// just sets the flag back.
			boolean include = !ao.isIncluded();
			AlbumSynchronizer sync = new AlbumSynchronizer(reviewMode.explorer.parent.engine);
			try {
				if (!include) {
					sync.delete(ao);
				}
				ao.setIncluded(include);
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(JCloseupPanel.this, ex);
			}
		}

	};

	@ToolTipText("slideshow.deleteToolTip")
	public Action deleteAction = new AbstractAction() {

		{
			// Only the accelerator shown on the button differs by platform; init binds Delete,
			// Backspace and the shortcut-Backspace to the same action everywhere.
			putValue(Action.ACCELERATOR_KEY, Platform.isMac() ? cmdBackspace : delete);
			putValue(Action.SMALL_ICON, Icons.get("delete-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (ao != null) {
				// Deletion is handed to the thumbnail strip together with this panel, rather than
				// being done here.
				reviewMode.thumbStrip.deleteImage(JCloseupPanel.this);
			}
		}

	};

	@ToolTipText("slideshow.singleModeToolTip")
	public Action singleModeAction = new AbstractAction() {

		{
			putValue(Action.SMALL_ICON, Icons.get("compare-mode-single", 30));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			singleView();
		}

	};

	@ToolTipText("review.leaveTooltip")
	public Action quitSlideShowAction = new AbstractAction() {

		{
			putValue(Action.SMALL_ICON, Icons.get("explore-white", 30));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			reviewMode.quitAction.actionPerformed(evt);
		}

	};

	@ToolTipText("slideshow.firstImageToolTip")
	public Action firstImageAction = new AbstractAction() {

		{
			putValue(Action.ACCELERATOR_KEY, home);
			putValue(Action.SMALL_ICON, Icons.get("first-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			reviewMode.thumbStrip.goTo(0, evt);
		}

	};

	@ToolTipText("slideshow.previousImageToolTip")
	public Action previousImageAction = new AbstractAction() {

		{
			putValue(Action.SMALL_ICON, Icons.get("previous-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Enabled only when index > 0 in single mode, so index 0 never asks for position -1
			// through the button.
			reviewMode.thumbStrip.goTo(index - 1, evt);
		}

	};

	@ToolTipText("slideshow.nextImageToolTip")
	public Action nextImageAction = new AbstractAction() {

		{
			putValue(Action.SMALL_ICON, Icons.get("next-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			reviewMode.thumbStrip.goTo(index + 1, evt);
		}

	};

	@ToolTipText("slideshow.lastImageToolTip")
	public Action lastImageAction = new AbstractAction() {

		{
			putValue(Action.ACCELERATOR_KEY, end);
			putValue(Action.SMALL_ICON, Icons.get("last-30"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// With 12 thumbnails this goes to position 11.
			reviewMode.thumbStrip.goTo(reviewMode.thumbStrip.getComponentCount() - 1, evt);
		}

	};

	/**
	 * Field initializers run in textual order, so every action above must already exist when these
	 * buttons are built from them.
	 */
	JButton firstButton = createGlassButton(firstImageAction), previousButton = createGlassButton(previousImageAction),
			singleModeButton = createGlassButton(singleModeAction), quitButton = createGlassButton(quitSlideShowAction), nextButton = createGlassButton(nextImageAction),
			lastButton = createGlassButton(lastImageAction);

	JButton folderthumb = createGlassButton(toggleFolderThumbAction), flag = createGlassButton(toggleFlagAction), exclude = createGlassButton(toggleIncludeAction),
			deleteButton = createGlassButton(deleteAction);

	JProgressSpinner spinner = new JProgressSpinner(38);

	JLabel fileNameLabel = new JLabel();

	/**
	 * Current object or null; setAO is the only place that changes it, keeping the listener
	 * registration in step.
	 */
	private final ReviewMode reviewMode;

	private AlbumObject ao;

	/**
	 * Position of the object in the thumbnail strip, or 0 when empty; the navigation actions step
	 * from it.
	 */
	private int index;

	/**
	 * Pending asynchronous image load, kept so a newer setAO can cancel it.
	 */
	private Future<?> imageLoad;

	/**
	 * init builds every component that setAO touches, so setAO must run last.
	 */
	JCloseupPanel(ReviewMode mode, AlbumObject ao) {
		this.reviewMode = mode;
		init();
		Msg.setTexts(this);
		setAO(ao);
	}

	AlbumObject getAO() {
		return ao;
	}

	void setAO(AlbumObject ao) {
		// An identity check; passing the same object again skips the reload but still refreshes
		// the index and the buttons below.
		if (ao != this.ao) {
			if (this.ao != null) {
				this.ao.removePropertyChangeListener(this);
			}
			if (ao != null) {
				ao.addPropertyChangeListener(this);
				// The index is captured here and refreshed below on every call.
				index = reviewMode.thumbStrip.indexOf(ao);
			} else {
				index = 0;
			}
			this.ao = ao;
			// An empty cell cannot take focus, so the focus-bound key bindings never act on a null
			// object through it.
			setFocusable(ao != null);
			updateVisuals();
		}
		// Recomputed on every call because the strip may have changed, for example after a
		// deletion, even when the object itself did not.
		index = ao != null ? reviewMode.thumbStrip.indexOf(ao) : 0;
		updateButtonStates();
	}

	void updateButtonStates() {
		// One cell in the grid means single-image mode: arrows are shown and the single-mode
		// button is hidden; otherwise the reverse.
		boolean singleMode = reviewMode.closeupGrid.getCount() == 1;
		singleModeButton.setVisible(!singleMode);
		firstButton.setVisible(singleMode);
		previousButton.setVisible(singleMode);
		quitButton.setVisible(singleMode);
		nextButton.setVisible(singleMode);
		lastButton.setVisible(singleMode);
		if (singleMode) {
			firstImageAction.setEnabled(index > 0);
			previousImageAction.setEnabled(index > 0);
			// With 10 thumbnails and index 9, next and last are disabled.
			nextImageAction.setEnabled(index < reviewMode.thumbStrip.getComponentCount() - 1);
			lastImageAction.setEnabled(index < reviewMode.thumbStrip.getComponentCount() - 1);
		}
	}

	private void updateVisuals() {
		// Cancelling with interruption stops an earlier, slower load from putting a stale image
		// over the new object.
		if (imageLoad != null) {
			imageLoad.cancel(true);
			imageLoad = null;
		}
		try {
			if (ao != null) {
				// The provider reads the field at call time, so it always loads whatever object
				// the panel holds then.
				imageComp.setImageProvider(suggestedDim -> {
					return ao.loadImage(true, suggestedDim);
				});
				fileNameLabel.setText(ao.getName());
				updateRating(ao.getRating());
				updateFlag(ao.getFlag());
				updateHeart();
				updateInclude();
				// Captured in a local so the asynchronous load keeps fetching this object even if
				// setAO swaps the field meanwhile.
				final AlbumObject current = ao;
				// A cache hit sets the image at once; a miss loads off the cache asynchronously,
				// and the future is kept for cancellation.
				if (reviewMode.slideCache.contains(current)) {
					imageComp.setImage(reviewMode.slideCache.getImage(current), current.getSize());
				} else {
					imageLoad = imageComp.setImageAsync(dim -> reviewMode.slideCache.getImage(current), current.getSize());
				}
			} else {
				imageComp.setImage(null);
				imageComp.setImageProvider(null);
				fileNameLabel.setText("");
			}
		} catch (IOException ex) {
			// A load failure is printed and the cell shows no image rather than the previous one.
			imageComp.setImage(null);
			ex.printStackTrace(System.err);
		}
	}

	private void singleView() {
		if (ao != null) {
			// Switches to single view by making this object the strip's only selection; an object
			// the strip cannot map is treated as an error.
			MileNixObject jao = reviewMode.thumbStrip.getMileNixObject(ao);
			if (jao == null) {
				throw new RuntimeException("jao null");
			}
			reviewMode.thumbStrip.selectionModel.selectSingle(jao);
		}
	}

	void init() {
		glassPanel.setDimmed(true);
		// Focus decides dimming, so only the cell that receives keys shows bright controls.
		addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				glassPanel.setDimmed(false);
			}

			@Override
			public void focusLost(FocusEvent e) {
				glassPanel.setDimmed(true);
			}

		});
		MouseAdapter ma = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a plain double-click counts; Shift, Meta or Alt held down leaves it alone.
				if (e.getClickCount() == 2 && (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0) {
					// Do a single image view
					singleView();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// Hovering a cell gives it focus, so keys act on the cell under the mouse without
				// a click.
				if (!isFocusOwner()) {
					requestFocusInWindow();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				requestFocusInWindow();
			}
		};
		imageScrollPane.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		imageScrollPane.getViewport().addMouseMotionListener(ma);
		imageScrollPane.getViewport().addMouseListener(ma);
		fileNameLabel.setForeground(Color.white);
		fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(20f));
		// The default input map applies only while this panel is the focus owner.
		InputMap im = getInputMap();
		// Character key strokes match typed characters, so the digits work from either the main
		// row or the keypad.
		im.put(KeyStroke.getKeyStroke('0'), "unrated");
		im.put(KeyStroke.getKeyStroke('1'), "1rated");
		im.put(KeyStroke.getKeyStroke('2'), "2rated");
		im.put(KeyStroke.getKeyStroke('3'), "3rated");
		im.put(KeyStroke.getKeyStroke('4'), "4rated");
		im.put(KeyStroke.getKeyStroke('5'), "5rated");
		im.put(KeyStroke.getKeyStroke('6'), "select");
		im.put(KeyStroke.getKeyStroke('7'), "second");
		im.put(KeyStroke.getKeyStroke('8'), "approved");
		im.put(KeyStroke.getKeyStroke('9'), "review");
		im.put(flagKey, "toggleFlag");
		im.put(folderThumbKey, "toggleFolderThumbnail");
		im.put(KeyStroke.getKeyStroke('-'), "toggleIncluded");
		im.put(delete, "delete");
		im.put(backspace, "delete");
		im.put(cmdBackspace, "delete");
		im.put(space, "singleImage");
		ActionMap am = getActionMap();
		am.put("unrated", new LambdaAction<>(() -> setRating(0)));
		am.put("1rated", new LambdaAction<>(() -> setRating(1)));
		am.put("2rated", new LambdaAction<>(() -> setRating(2)));
		am.put("3rated", new LambdaAction<>(() -> setRating(3)));
		am.put("4rated", new LambdaAction<>(() -> setRating(4)));
		am.put("5rated", new LambdaAction<>(() -> setRating(5)));
		am.put("select", new LambdaAction<>(() -> setFlag(Flag.Select)));
		am.put("second", new LambdaAction<>(() -> setFlag(Flag.Second)));
		am.put("approved", new LambdaAction<>(() -> setFlag(Flag.Approved)));
		am.put("review", new LambdaAction<>(() -> setFlag(Flag.Review)));
		am.put("toggleFlag", toggleFlagAction);
		am.put("toggleFolderThumbnail", toggleFolderThumbAction);
		am.put("toggleIncluded", toggleIncludeAction);
		am.put("delete", deleteAction);
		am.put("singleImage", singleModeAction);
		// The shifted arrow and Home/End strokes go to the same actions as the plain ones.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "first");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "last");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "previous");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "next");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "previous");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next");
		am.put("first", firstImageAction);
		am.put("last", lastImageAction);
		am.put("previous", previousImageAction);
		am.put("next", nextImageAction);
		rating.addChangeListener(e -> {
			try {
				// The object is not null-checked here, unlike setRating, which is used by the
				// digit keys.
				ao.setRating(rating.getValue());
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(JCloseupPanel.this, ex);
			}
		});
		spinner.setModel(imageComp.workingProperty);
		// OverlayLayout stacks both layers over the same area; the layer numbers below choose
		// which one is on top.
		setLayout(new OverlayLayout(this));
		JPanel starPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		starPanel.setOpaque(false);
		starPanel.add(rating);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setAlignmentY(0.5f);
		buttonPanel.setOpaque(false);
		buttonPanel.add(firstButton);
		buttonPanel.add(previousButton);
		buttonPanel.add(singleModeButton);
		buttonPanel.add(quitButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(lastButton);
		buttonPanel.add(spinner);
		JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		eastPanel.setOpaque(false);
		eastPanel.add(folderthumb);
		eastPanel.add(flag);
		eastPanel.add(exclude);
		eastPanel.add(deleteButton);
		glassPanel.setOpaque(false);
		Dimension hScrollSize = imageScrollPane.getHorizontalScrollBar().getPreferredSize();
		Dimension vScrollSize = imageScrollPane.getVerticalScrollBar().getPreferredSize();
		// Side and bottom insets equal the scroll-bar sizes, so the overlay's controls do not
		// cover the scroll bars.
		glassPanel.setBorder(BorderFactory.createEmptyBorder(14, vScrollSize.width, hScrollSize.height, vScrollSize.width));
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.setOpaque(false);
		northPanel.add(rating, BorderLayout.WEST);
		northPanel.add(buttonPanel, BorderLayout.CENTER);
		northPanel.add(eastPanel, BorderLayout.EAST);
		glassPanel.add(northPanel, BorderLayout.NORTH);
		JPanel southPanel = new JPanel(new RiverLayout(0, 0));
		southPanel.setOpaque(false);
		southPanel.add("vbottom", fileNameLabel);
		southPanel.add("hfill", Box.createHorizontalGlue());
		JZoomControlPanel zoomControl = new JZoomControlPanel(imageScrollPane);
		southPanel.add(zoomControl);
		glassPanel.add(southPanel, BorderLayout.SOUTH);
		// The palette layer sits above the default layer, keeping the controls over the image.
		add(glassPanel, JLayeredPane.PALETTE_LAYER);
		add(imageScrollPane, JLayeredPane.DEFAULT_LAYER);
		// Stays hidden until handleGlassPanelVisibility shows it.
		glassPanel.setVisible(false);
		// The heart icon depends on the folder's representing object, so changes there must reach
		// propertyChange too.
		reviewMode.explorer.getCurrentFolder().addPropertyChangeListener("representingAlbumObject", this);
	}

	private void cycleFlag() {
		try {
			Flag f = ao.getFlag();
			// Steps through Flag values in declaration order; after the last value the ordinal
			// equals the count and wraps to 0.
			int ordinal = 1 + f.ordinal();
			if (ordinal == Flag.values().length) {
				ordinal = 0;
			}
			f = Flag.values()[ordinal];
			ao.setFlag(f);
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(JCloseupPanel.this, ex);
		}
	}

	private void setAsFolderThumbnail() {
		AlbumObject currentFolder = ao.getParent();
		// Acts as a toggle: choosing the object that already represents the folder clears the
		// choice.
		if (ao == currentFolder.getRepresentingAlbumObject()) {
			currentFolder.setRepresentingAlbumObject(null);
		} else {
			currentFolder.setRepresentingAlbumObject(ao);
		}
		// updateHeart() will be called via the PropertyChangeListener
	}

	private void updateRating(int rating) {
		this.rating.setValue(rating);
	}

	private void updateFlag(Flag flag) {
		toggleFlagAction.putValue(Action.SMALL_ICON, flag.getIcon(30, true, Color.lightGray));
		// The tooltip puts the current flag's name before the localized help text.
		toggleFlagAction.putValue(Action.SHORT_DESCRIPTION, flag.toString() + " / " + Msg.get("slideshow.flagToolTip"));
	}

	private void updateInclude() {
		if (ao.isIncluded()) {
			toggleIncludeAction.putValue(Action.SMALL_ICON, Icons.get("exclude-0-30"));
		} else {
			toggleIncludeAction.putValue(Action.SMALL_ICON, Icons.get("exclude-1-30"));
		}
	}

	private void updateHeart() {
		if (ao != null) {
			// A filled heart marks the object as its parent folder's representing object.
			if (ao.getParent().getRepresentingAlbumObject() == ao) {
				toggleFolderThumbAction.putValue(Action.SMALL_ICON, Icons.get("favorite-1-30"));
			} else {
				toggleFolderThumbAction.putValue(Action.SMALL_ICON, Icons.get("favorite-0-30"));
			}
		}
	}

	JGlassButton createGlassButton(Action action) {
		JGlassButton button = new JGlassButton(action);
		button.setBorderRadius(8);
		button.setBorderOpacity(0.15f);
		button.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		return button;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Property names other than these three are ignored.
		switch (evt.getPropertyName()) {
			case "properties":
				updateRating(getAO().getRating());
				updateFlag(getAO().getFlag());
				break;
			case "included":
				// Repainting the scroll pane redraws or removes the centred exclude icon.
				imageScrollPane.repaint();
				updateInclude();
				break;
			case "representingAlbumObject":
				updateHeart();
				break;
		}
	}

	void handleGlassPanelVisibility(boolean show) {
		// The overlay never shows on an empty cell, whatever the caller asks.
		glassPanel.setVisible(show && ao != null);
	}

	private void setRating(int rating) {
		// Keys on an empty cell do nothing; a write failure shows an error dialog and leaves the
		// rating as it was.
		if (ao != null) {
			try {
				ao.setRating(rating);
			} catch (IOException ex) {
				Debug.showErrorDialog(JCloseupPanel.this, ex);
			}
		}
	}

	private void setFlag(Flag flag) {
		// Same guard and error handling as setRating, applied to a fixed flag chosen by a digit
		// key.
		if (ao != null) {
			try {
				ao.setFlag(flag);
			} catch (IOException ex) {
				Debug.showErrorDialog(JCloseupPanel.this, ex);
			}
		}
	}

}
