/*
 * Runs a full-screen, undecorated slide show over a list of album objects, beginning at a given
 * object, with a translucent control bar laid over the image. Navigation, play, quit, rating,
 * flag, include, folder-thumbnail and delete commands are Swing actions bound both to glass
 * buttons and to window-wide keystrokes, while digit keys go through a key listener instead. Every
 * change of image goes through showImage, which loads from a screen-sized image cache, refreshes
 * the controls for the shown object, preloads the next one and restarts the wait of a running
 * Player. Player is a daemon thread that advances every five seconds on the event thread and ends
 * once it is no longer the current player or the last image is reached. Construct the frame, then
 * call start; quit leaves full-screen mode and disposes the cache and the frame.
 */
package net.milenix.slideshow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JRatingSlider;
import se.dradedex.explorer.ImageCache;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PermissionException;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.ToolTipText;

final class BasicSlideShow extends JFrame implements SlideShow {

	/**
	 * List of AlbumObjects to display.
	 */
	List<AlbumObject> albumObjects;
	Image previousImage, currentImage, nextImage;
	/**
	 * The index of the current album object.
	 */
	int currentIndex;
	JLabel imageLabel;

	Dimension screenSize;
	/**
	 * Supplies screen-sized images; showImage reads from it and preloads the next entry, and quit
	 * disposes it.
	 */
	ImageCache slideCache;

	/**
	 * Null when not playing; written on the event thread and read by the Player thread, which ends
	 * once this no longer refers to it.
	 */
	private volatile Player player;

	final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	/**
	 * Shared by the action accelerators and the window-wide bindings in init; cmdBackspace uses
	 * the platform menu modifier, Command on macOS and Control elsewhere.
	 */
	final KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
					down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
					left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
					right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
					space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
					folderThumbKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, 0),
					excludeKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, 0),
					flagKey = KeyStroke.getKeyStroke(KeyEvent.VK_F, 0),
					delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
					cmdBackspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	final KeyStroke home = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
					end = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);

	/**
	 * Each action sets its accelerator and icon in an instance initializer and hands the work to a
	 * private method; its glass button shows that icon.
	 */
	@ToolTipText("slideshow.quitSlideShowToolTip")
	public Action quitSlideShowAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, escape);
			putValue(SMALL_ICON, Icons.get("explore-white", 30));
		}

		public void actionPerformed(ActionEvent evt) {
			quit();
		}
	};

	@ToolTipText("slideshow.firstImageToolTip")
	public Action firstImageAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, home);
			putValue(SMALL_ICON, Icons.get("first-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			first();
		}
	};

	@ToolTipText("slideshow.previousImageToolTip")
	public Action previousImageAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, left);
			// Only the last ACCELERATOR_KEY value is kept, so up replaces left here; both keys
			// still go back through the bindings in init.
			putValue(ACCELERATOR_KEY, up);
			putValue(SMALL_ICON, Icons.get("previous-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			backward();
		}
	};

	@ToolTipText("slideshow.toggleSlideShowToolTip")
	public Action toggleSlideShowAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, space);
			putValue(SMALL_ICON, Icons.get("play-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			togglePlay();
		}
	};

	@ToolTipText("slideshow.nextImageToolTip")
	public Action nextImageAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, right);
			// As above, down replaces right as the accelerator, while init binds both keys to this
			// action.
			putValue(ACCELERATOR_KEY, down);
			putValue(SMALL_ICON, Icons.get("next-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			forward();
		}
	};

	@ToolTipText("slideshow.lastImageToolTip")
	public Action lastImageAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, end);
			putValue(SMALL_ICON, Icons.get("last-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			last();
		}
	};

	@ToolTipText("slideshow.folderThumbToolTip")
	public Action toggleFolderThumbAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, folderThumbKey);
			putValue(SMALL_ICON, Icons.getIcon("slide.folderthumb.grey"));
		}

		public void actionPerformed(ActionEvent evt) {
			setAsFolderThumbnail();
		}
	};

	@ToolTipText("slideshow.flagToolTip")
	public Action toggleFlagAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, folderThumbKey);
			putValue(SMALL_ICON, Icons.getIcon("slide.exclude.grey"));
		}

		public void actionPerformed(ActionEvent evt) {
			setFlag();
		}
	};

	@ToolTipText("slideshow.excludeToolTip")
	public Action toggleIncludeAction = new AbstractAction() {

		{
			putValue(ACCELERATOR_KEY, excludeKey);
			putValue(SMALL_ICON, Icons.get("exclude-0-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			includeImage();
		}
	};

	@ToolTipText("slideshow.deleteToolTip")
	public Action deleteAction = new AbstractAction() {

		{
			// On macOS the accelerator is Command+Backspace and elsewhere Delete; init binds both
			// keystrokes on every platform.
			putValue(ACCELERATOR_KEY, Platform.isMac()?cmdBackspace:delete);
			putValue(SMALL_ICON, Icons.get("delete-30"));
		}

		public void actionPerformed(ActionEvent evt) {
			deleteImage();
		}
	};
	/**
	 * Field initializers run in textual order, so the actions above already exist when these
	 * buttons are built.
	 */
	JButton first = createGlassButton(firstImageAction),
			previous = createGlassButton(previousImageAction),
			quit = createGlassButton(quitSlideShowAction),
			toggle = createGlassButton(toggleSlideShowAction),
			next = createGlassButton(nextImageAction),
			last = createGlassButton(lastImageAction);
	JButton folderthumb = createGlassButton(toggleFolderThumbAction),
			flag = createGlassButton(toggleFlagAction),
			exclude = createGlassButton(toggleIncludeAction),
			deleteButton = createGlassButton(deleteAction);
	JPanel statusPanel;
	JLabel positionIndicator;
	/**
	 * Five-star slider; changes made with it are written to the current album object by the
	 * listener added in init.
	 */
	@ToolTipText("edit.rating")
	JRatingSlider rating;

	BasicSlideShow(List albumObjects, AlbumObject start) {
		// Opens on the same screen as the main application frame.
		super(MileNixContext.getInstance().getFrame().getGraphicsConfiguration());

		imageLabel = new JLabel();
		statusPanel = new JFadePanel();
		rating = new JRatingSlider(5, Icons.get("star-0-30", 48), Icons.get("star-1-30", 48));
		positionIndicator = new JLabel();

		// Full bounds of that screen, used for the cache's image size, the frame size and the
		// widths of the side panels.
		screenSize = getGraphicsConfiguration().getBounds().getSize();
		slideCache = new ImageCache(4, screenSize);
		Msg.maintainTranslated(this);
		try {
			// The caller's list is stored, not copied, so removals made by deleteImage also change
			// the caller's list.
			this.albumObjects = albumObjects;
			init();
			for (int i = 0; i < albumObjects.size(); i++) {
				AlbumObject ao = (AlbumObject) albumObjects.get(i);
				// The start object is matched by identity, not equals, and the first match wins.
				if (ao == start) {
					currentIndex = i;
					showImage(i);
					return;
				}
			}
			// Reached only when start is not in the list; currentIndex still has its default 0.
			// With an empty list get(0) throws, and the catch below prints it.
			showImage(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void showImage(int index) {
		try {
			// Any change of image, manual or automatic, restarts a running player's 5-second wait.
			if (player != null) {
				player.reset();
			}
			AlbumObject ao = albumObjects.get(index);
			// If the cache throws an IOException, it is printed and the previously shown image
			// stays on screen.
			ImageIcon icon = new ImageIcon(slideCache.getImage(ao));
			currentImage = icon.getImage();
			imageLabel.setIcon(icon);

			// The controls are refreshed from the shown object so that the rating, include,
			// folder-thumbnail and flag icons match it.
			updateRating(ao.getRating());
			updateInclude(ao);
			updateFolderthumb(ao);
			updateFlag(ao.getFlag());

			// Only the following entry is preloaded; nothing is preloaded on the last image.
			if (index < albumObjects.size() - 1) {
				slideCache.preload(albumObjects.get(index + 1));
			}

			updateBrowseActions();
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Display first image.
	 */
	private void first() {
		currentIndex = 0;
		showImage(currentIndex);
	}

	/**
	 * Display previous image, if already on first, do nothing.
	 */
	private void backward() {
		// The pre-decrement changes currentIndex before showImage reads it, e.g. 3 becomes 2 and
		// index 2 is shown.
		if (currentIndex > 0) {
			showImage(--currentIndex);
		}
	}

	private void togglePlay() {
		// A non-null player means playing. Pausing interrupts it without the reset flag, so its
		// loop ends, and clearing the field makes any step it has already posted return without
		// effect.
		if (player != null) {
			toggleSlideShowAction.putValue(Action.SMALL_ICON, Icons.get("play-30"));
			player.interrupt();
			player = null;
		} else {
			toggleSlideShowAction.putValue(Action.SMALL_ICON, Icons.get("pause-30"));
			// A new thread is made each time because a Thread can be started only once.
			player = new Player();
			player.start();
		}
	}

	/**
	 * Display next image, if already on last, do nothing.
	 */
	private void forward() {
		if (currentIndex < albumObjects.size() - 1) {
			showImage(++currentIndex);
		}
	}

	/**
	 * Display last image.
	 */
	private void last() {
		currentIndex = albumObjects.size() - 1;
		showImage(currentIndex);
	}

	/**
	 * Quit the slideshow by closing it and disposing all unused resources.
	 */
	private void quit() {
		// The player is stopped first so that no posted step shows an image after the cache is
		// disposed.
		if (player != null) {
			player.interrupt();
			player = null;
		}
		// Leaves the exclusive full-screen mode that start enters on macOS.
		getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
		setVisible(false);
		slideCache.dispose();
		dispose();
	}

	/**
	 * Initializes the slide show gui.
	 * 
	 * @throws java.lang.Exception if something goes wrong
	 */
	void init() throws Exception {
		// Undecorated, so the frame, sized to the screen at the end of init, has no title bar or
		// border.
		setUndecorated(true);
		Container c = getContentPane();
		c.setBackground(Color.decode("#222222"));

		// Takes focus back while the controls are shown, so the key listener below keeps receiving
		// digit presses.
		addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				if (isVisible() && statusPanel.isVisible()) {
					requestFocus();
				}
			}
		});
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Digits 0 to 5 set the rating and 6 to 9 set a flag directly; other keys are
				// handled by the bound actions.
				switch (e.getKeyCode()) {
					case KeyEvent.VK_0:
					case KeyEvent.VK_1:
					case KeyEvent.VK_2:
					case KeyEvent.VK_3:
					case KeyEvent.VK_4:
					case KeyEvent.VK_5:
					case KeyEvent.VK_NUMPAD0:
					case KeyEvent.VK_NUMPAD1:
					case KeyEvent.VK_NUMPAD2:
					case KeyEvent.VK_NUMPAD3:
					case KeyEvent.VK_NUMPAD4:
					case KeyEvent.VK_NUMPAD5:
						// Subtracting 48, the character code of '0', gives the digit, e.g. '4'
						// (52) gives rating 4.
						setRating(e.getKeyChar() - 48);
						break;
					case KeyEvent.VK_6:
					case KeyEvent.VK_NUMPAD6:
						setFlagDirect(Flag.Select);
						break;
					case KeyEvent.VK_7:
					case KeyEvent.VK_NUMPAD7:
						setFlagDirect(Flag.Second);
						break;
					case KeyEvent.VK_8:
					case KeyEvent.VK_NUMPAD8:
						setFlagDirect(Flag.Review);
						break;
					case KeyEvent.VK_9:
					case KeyEvent.VK_NUMPAD9:
						setFlagDirect(Flag.Approved);
						break;
				}
			}
		});
		// Moving over or leaving the window shows or hides the controls by pointer position; a
		// right click goes back and any other click goes forward.
		MouseAdapter ma = new MouseAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				checkMousePosition(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				checkMousePosition(e.getPoint());
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					backward();
				} else {
					forward();
				}
			}
		};
		addMouseMotionListener(ma);
		addMouseListener(ma);

		positionIndicator.setForeground(Color.white);
		positionIndicator.setFont(positionIndicator.getFont().deriveFont((float) 40));

		// WHEN_IN_FOCUSED_WINDOW bindings fire whichever child has focus, and each arrow pair maps
		// to one action, e.g. left and up both go back.
		JComponent content = (JComponent) getContentPane();
		content.registerKeyboardAction(firstImageAction, "upAction", home, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(previousImageAction, "leftAction", left, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(previousImageAction, "leftAction", up, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(quitSlideShowAction, "escapeAction", escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(toggleSlideShowAction, "spaceAction", space, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(nextImageAction, "rightAction", right, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(nextImageAction, "rightAction", down, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(lastImageAction, "downAction", end, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(toggleFolderThumbAction, "tAction", folderThumbKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(toggleFlagAction, "fAction", flagKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(toggleIncludeAction, "eAction", excludeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(deleteAction, "deleteAction", delete, JComponent.WHEN_IN_FOCUSED_WINDOW);
		content.registerKeyboardAction(deleteAction, "deleteAction", cmdBackspace, JComponent.WHEN_IN_FOCUSED_WINDOW);

		imageLabel.setAlignmentX(.5f);
		imageLabel.setAlignmentY(.5f);

		// Slider edits are saved to the object now shown; a failed save shows an error dialog, and
		// the slider is not reset.
		rating.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				AlbumObject ao = albumObjects.get(currentIndex);
				try {
					ao.setRating(rating.getValue());
				} catch (IOException ex) {
					Debug.showFriendlyErrorDialog(BasicSlideShow.this, ex);
				}
			}
		});
		// These three buttons get wider side padding than the 14 pixels that createGlassButton
		// sets.
		previous.setBorder(BorderFactory.createEmptyBorder(14, 17, 14, 17));
		quit.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 12));
		next.setBorder(BorderFactory.createEmptyBorder(14, 17, 14, 17));

		// The overlay stacks every child at the same place; a component added earlier is painted
		// above those added later.
		OverlayLayout ol = new OverlayLayout(c);
		c.setLayout(ol);

		JPanel starPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Each side panel takes a quarter of the screen width and is 50 pixels high, e.g. 480
		// pixels on a 1920-wide screen.
		starPanel.setPreferredSize(new Dimension((int) (screenSize.width * .25), 50));
		starPanel.setOpaque(false);
		starPanel.add(rating);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setAlignmentY(.5f);
		buttonPanel.setOpaque(false);
		buttonPanel.add(first);
		buttonPanel.add(previous);
		buttonPanel.add(quit);
		buttonPanel.add(toggle);
		buttonPanel.add(next);
		buttonPanel.add(last);

		JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		eastPanel.setPreferredSize(new Dimension((int) (screenSize.width * .25), 50));
		eastPanel.setOpaque(false);
		eastPanel.add(folderthumb);
		eastPanel.add(flag);
		eastPanel.add(exclude);
		eastPanel.add(deleteButton);

		statusPanel.setOpaque(false);
		statusPanel.add(starPanel, BorderLayout.WEST);
		statusPanel.add(buttonPanel, BorderLayout.CENTER);
		statusPanel.add(eastPanel, BorderLayout.EAST);
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		southPanel.setOpaque(false);
		southPanel.add(positionIndicator);
		statusPanel.add(southPanel, BorderLayout.SOUTH);
		// Added before the image label so the controls sit on top of the image.
		c.add(statusPanel);

		c.add(imageLabel);
		setSize(screenSize);
	}

	/**
	 * The rating control is updated even when saving fails.
	 */
	private void setRating(int rating) {
		AlbumObject ao = albumObjects.get(currentIndex);
		try {
			ao.setRating(rating);
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
		updateRating(rating);
	}

	/**
	 * Each press moves to the next flag in the cycle NoFlag, Select, Second, Review, Approved and
	 * back to NoFlag; any other flag value is left as it is, and the icon changes only after a
	 * successful save.
	 */
	private void setFlag() {
		try {
			AlbumObject ao = albumObjects.get(currentIndex);
			if (ao.getFlag().equals(Flag.NoFlag)) {
				ao.setFlag(Flag.Select);
				updateFlag(Flag.Select);
			} else if (ao.getFlag().equals(Flag.Select)) {
				ao.setFlag(Flag.Second);
				updateFlag(Flag.Second);
			} else if (ao.getFlag().equals(Flag.Second)) {
				ao.setFlag(Flag.Review);
				updateFlag(Flag.Review);
			} else if (ao.getFlag().equals(Flag.Review)) {
				ao.setFlag(Flag.Approved);
				updateFlag(Flag.Approved);
			} else if (ao.getFlag().equals(Flag.Approved)) {
				ao.setFlag(Flag.NoFlag);
				updateFlag(Flag.NoFlag);
			}
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	/**
	 * Unlike setFlag, the icon shows the new flag even when saving fails.
	 */
	private void setFlagDirect(Flag flag) {
		AlbumObject ao = albumObjects.get(currentIndex);
		try {
			ao.setFlag(flag);
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
		updateFlag(flag);
	}

	/**
	 * The icon is read back from the object, so after a failed toggle it still matches the state
	 * actually held; the failure is only printed.
	 */
	private void includeImage() {
		AlbumObject ao = albumObjects.get(currentIndex);
		try {
			ao.setIncluded(!ao.isIncluded());
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
		updateInclude(ao);
	}

	/**
	 * Switches the parent's representing object between this object and null, e.g. two presses on
	 * an object that is not the thumbnail first set it and then clear it.
	 */
	private void setAsFolderThumbnail() {
		AlbumObject ao = albumObjects.get(currentIndex);
		AlbumObject currentFolder = ao.getParent();
		if (ao == currentFolder.getRepresentingAlbumObject()) {
			currentFolder.setRepresentingAlbumObject(null);
		} else {
			currentFolder.setRepresentingAlbumObject(ao);
		}
		updateFolderthumb(ao);
	}

	private void deleteImage() {
		AlbumObject ao = albumObjects.get(currentIndex);
		int oldIndex = currentIndex;

		// Links are deleted without asking; other objects need a Yes answer, and any other answer,
		// including closing the dialog, cancels.
		if (!ao.isLink()) {
			// show confirm dialog
			int answer = JOptionPane.showConfirmDialog(BasicSlideShow.this,
					Msg.get("slideshow.deleteMessage"),
					Msg.get("slideshow.deleteTitle"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}

		try {
			// A neighbour is shown before deleting, preferring the next entry, so the removed
			// object is never on screen. With 5 entries at index 2, index 3 is shown, entry 2 is
			// removed and currentIndex becomes 2 again; at index 4, index 3 is shown and kept.
			// With a single entry neither branch runs, and emptying the list quits.
			if (currentIndex < albumObjects.size() - 1) {
				showImage(++currentIndex);
			} else if (currentIndex > 0) {
				showImage(--currentIndex);
			}
			// If delete throws, the entry stays in the list, the neighbour remains shown and the
			// exception is logged.
			albumObjects.get(oldIndex).delete();
			albumObjects.remove(oldIndex);
			// the shown image moved down one position when an earlier entry was removed
			if (currentIndex > oldIndex) {
				currentIndex--;
			}
			if (albumObjects.isEmpty()) {
				quit();
			} else {
				updateBrowseActions();
			}
		} catch (IOException ex) {
			Logger.getLogger(BasicSlideShow.class.getName()).log(Level.SEVERE, null, ex);
		} catch (PermissionException ex) {
			Logger.getLogger(BasicSlideShow.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private void updateRating(int rating) {
		this.rating.setValue(rating);
	}

	/**
	 * The tooltip joins the flag's text and the translated tooltip with " / ".
	 */
	private void updateFlag(Flag flag) {
		toggleFlagAction.putValue(Action.SMALL_ICON, flag.getIcon(30, true, Color.lightGray));
		toggleFlagAction.putValue(Action.SHORT_DESCRIPTION, flag.toString() + " / " + Msg.get("slideshow.flagToolTip"));
	}

	private void updateInclude(AlbumObject ao) {
		if (ao.isIncluded()) {
			toggleIncludeAction.putValue(Action.SMALL_ICON, Icons.get("exclude-0-30"));
		} else {
			toggleIncludeAction.putValue(Action.SMALL_ICON, Icons.get("exclude-1-30"));
		}
	}

	private void updateFolderthumb(AlbumObject ao) {
		if (ao.getParent().getRepresentingAlbumObject() == ao) {
			toggleFolderThumbAction.putValue(Action.SMALL_ICON, Icons.getIcon("slide.folderthumb.red"));
		} else {
			toggleFolderThumbAction.putValue(Action.SMALL_ICON, Icons.getIcon("slide.folderthumb.grey"));
		}
	}

	/**
	 * The back buttons need an earlier entry and the forward buttons a later one; play is also
	 * disabled on the last image. E.g. at index 9 of 10, next, last and play are disabled and the
	 * indicator reads 10/10.
	 */
	private void updateBrowseActions() {
		boolean hasPrev = currentIndex > 0,
				hasNext = currentIndex < albumObjects.size() - 1;
		firstImageAction.setEnabled(hasPrev);
		previousImageAction.setEnabled(hasPrev);
		toggleSlideShowAction.setEnabled(hasNext);
		nextImageAction.setEnabled(hasNext);
		lastImageAction.setEnabled(hasNext);

		positionIndicator.setText("" + (currentIndex + 1) + "/" + albumObjects.size());
	}
	public static final int MOUSE_MARGIN = 5;

	/**
	 * The zone is the bounds shrunk by 10 on each side and shifted by MOUSE_MARGIN. With bounds
	 * 0,0,1920x1080 it spans x 15 to 1914 and y 15 to 1074, and the controls are visible only
	 * while the pointer is inside it.
	 */
	private void checkMousePosition(Point p) {
		Rectangle bounds = getContentPane().getBounds();
		Rectangle hotZone = new Rectangle(bounds);
		hotZone.grow(-10, -10);
		hotZone.translate(MOUSE_MARGIN, MOUSE_MARGIN);
		statusPanel.setVisible(hotZone.contains(p));
	}

	/**
	 * On macOS the frame becomes the exclusive full-screen window; elsewhere it is simply shown at
	 * the screen size set in init.
	 */
	public void start() {
		if (Platform.isMac()) {
			getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
			if (Platform.isMac() && !System.getProperty("java.vm.vendor").startsWith("Apple")) {
				/*
				 * On non-Apple JVMs the full-screen window is hidden and shown
				 * again after entering full-screen mode.
				 */
				setVisible(false);
				setVisible(true);
			}
		} else {
			setVisible(true);
		}
	}

	/**
	 * Timer thread for automatic play; only the instance held in player acts, so a stopped player
	 * that wakes late does nothing.
	 */
	class Player extends Thread {

		/**
		 * Set by reset so that the interrupt that follows restarts the wait instead of ending the
		 * loop.
		 */
		private boolean resetFlag = false;

		public Player() {
			super("player");
			// A daemon thread, so a player left running does not keep the JVM alive.
			setDaemon(true);
		}

		/**
		 * Reset the player, by waking it up and having it start the waiting
		 * again.
		 */
		public void reset() {
			resetFlag = true;
			interrupt();
		}

		/**
		 * Run the slideshow asynchronously.
		 */
		public void run() {
			// Holding this object's monitor is required for wait.
			synchronized (this) {
				// A player that was paused or quit, or has stopped on the last image, is no
				// longer the one playing and ends.
				while (player == this) {
					try {
						// Returns after 5 seconds, or throws early when interrupted by reset,
						// togglePlay or quit.
						wait(5000);
						// The step is taken on the event thread, as every other change of image,
						// and only while this player is still the one playing.
						SwingUtilities.invokeLater(() -> {
							if (player != this) {
								return;
							}
							// Playing stops on the last image instead of wrapping around to the
							// first.
							if (currentIndex < albumObjects.size() - 1) {
								showImage(++currentIndex);
							} else {
								// stop playing
								toggleSlideShowAction.putValue(Action.SMALL_ICON, Icons.get("play-30"));
								player = null;
							}
						});
					} catch (InterruptedException ex) {
						// When the player advances by itself, showImage calls reset(), which
						// interrupts the next wait; the flag then starts a fresh 5-second wait.
						// An interrupt without the flag, as from togglePlay or quit, ends the loop.
						if (resetFlag) {
							resetFlag = false;
							continue;
						} else {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Shared styling: border radius 8, a faint border at 15% opacity and 14 pixels of padding on
	 * each side.
	 */
	JGlassButton createGlassButton(Action action) {
		final JGlassButton b = new JGlassButton(action);
		b.setBorderRadius(8);
		b.setBorderOpacity(0.15f);
		b.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
		return b;
	}
}
