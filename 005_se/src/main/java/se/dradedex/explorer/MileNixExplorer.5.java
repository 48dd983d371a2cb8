package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.projectgroups.JProjectGroupsPanel;
import net.milenix.tags.TagProviders;

import se.dradedex.component.AutoSelectingTreeCellEditor;
import se.dradedex.component.Hour;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JNotification;
import se.dradedex.component.JOnOffButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.WaitCursor;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.milenix.ActionTracker;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JNotificationsPopup;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.util.MappedAction;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Main panel of the application frame. It holds the folder tree, the album list, the explorer grid
 * and the edit, welcome and share views, and wires their keys, popups and mouse handling together.
 */
@SuppressWarnings("javadoc")
public class MileNixExplorer extends JPanel implements PropertyChangeListener,
		ClipboardOwner {
	/**
	 * The menu shortcut mask is Command on Mac and Ctrl elsewhere, so every "ctrl" stroke below
	 * follows the platform.
	 */
	static final KeyStroke backspace = KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 );
	static final KeyStroke cmdBackspace = KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke space = KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 );
	static final KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
	static final KeyStroke f2 = KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 );
	static final KeyStroke delete = KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 );
	static final KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
	static final KeyStroke altEnter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK );
	static final KeyStroke shiftEnter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK );
	static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke( KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK );
	/**
	 * Built from typed characters rather than key codes, so they match whatever key produces '+'
	 * or '-' on the current keyboard layout.
	 */
	static final KeyStroke plus = KeyStroke.getKeyStroke( '+' );
	static final KeyStroke minus = KeyStroke.getKeyStroke( '-' );
	static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	/**
	 * Numeric keypad variants, bound next to the main-keyboard strokes so either key zooms.
	 */
	static final KeyStroke ctrlNumPlus = KeyStroke.getKeyStroke( KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke ctrlNumMinus = KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke ctrlZero = KeyStroke.getKeyStroke( KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke ctrlNumZero = KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );

	public final MileNixFrame parent;
	AlbumObject currentFolder;
	ImageCache imageCache;

	MouseAdapter mouseOnComponentAdapter;
	private FocusListener componentFocusListener;
	private MouseMotionListener mouseMotionOnComponentListener;
	private MouseAdapter mouseOnTreeAdapter;
	private Point startingPoint;
	private HistoryNavigator historyNavigator;

	@ToolTipText("ui.zoom")
	JSlider thumbZoomSlider;

	JNotificationsPopup notificationsPopup;
	private final JPanel showPanel;
	@Text("ui.attachments")
	@Icon("16x16/paper-clip.svg")
	private JMenu attachementsMenu;
	@Text("ui.representingImage")
	@Icon("16x16/paper-clip.svg")
	private JMenu representingImageMenu;
	@Text("ui.audioClip")
	@Icon("16x16/music-note.svg")
	private JMenu audioClipMenu;
	@Text("edit.filtersHeading")
	private JMenu imageFiltersMenu;
	@Text("ui.rawSettings")
	private JMenu rawSettingsMenu;
	@Text("ui.labelType")
	private JMenu labelTypeSubMenu;
	@Text("edit.rating")
	private JMenu ratingSubMenu;
	@Text("edit.flag")
	private JMenu flagSubMenu;
	@Text("edit.ordering")
	private JMenu orderingSubMenu;
	@Text("edit.folderOrdering")
	private JMenu folderOrderingSubMenu;
	public final JSplitPane splitPane;
	private final JScrollPane treeScrollPane;
	private final JScrollPane explorerScrollPane;
	final JTree tree;
	public JProjectGroupsPanel projectGroupsPanel;
	public final MileNixManager albumManager;
	public JCardPanel viewPanel;
	private JTabButtonBar viewModeBar;
	public JPanel notificationPanel;
	public JPanel explorerCard;
	public BrowserPanel browserPanel;
	public JSharePanel sharePanel;
	public JPanel leftPanel;
	public final JTagPicker tagPicker;
	public final JCleanToolBar toolBar;
	public JPanel albumsPanel;
	public JPanel rightPanel;
	public JPanel topPanel;
	private final JWelcomePanel welcomePanel;
	public JExplorerPanel explorer;
	final JPeekPanel peekPanel;
	public JEditPanel editor;
	JPopupMenu explorerPopup;
	JPopupMenu componentPopup;
	JPopupMenu brokenLinkPopup;
	JPopupMenu treeNodePopup;
	@Text("edit.newPage")
	JMenu templatesMenu;
	@Icon("18x18/new-view_18.svg")
	@Text("ui.newView")
	JMenu viewsMenu;
	public JCheckBoxMenuItem hideExcludedMenuItem;

	/**
	 * Builds the whole panel. Actions bound to projectLoadedProperty stay disabled until a project
	 * is loaded and follow that property afterwards.
	 */
	private void init() throws Exception {
		wrapInFolderAction.enabledProperty().bind(
				parent.projectLoadedProperty());

		flattenAction.enabledProperty().bind(parent.projectLoadedProperty());

		groupByDateAction.enabledProperty().bind(
				parent.projectLoadedProperty());
		groupByPlaceAction.enabledProperty().bind(
				parent.projectLoadedProperty());
		groupByKeywordsAction.enabledProperty().bind(
				parent.projectLoadedProperty());
		groupByTagsAction.enabledProperty().bind(
				parent.projectLoadedProperty());
		groupByCreatorAction.enabledProperty().bind(
				parent.projectLoadedProperty());
		groupByCalendarAction.enabledProperty().bind(
				parent.projectLoadedProperty());
		groupAlphabeticallyAction.enabledProperty().bind(
				parent.projectLoadedProperty());

		printAction.enabledProperty().bind(parent.projectLoadedProperty());


		setRAWSettingsClipboard(null);

		explorer.selectionModel.addSelectionListener(l -> {
			updatePasteAction();

		});

		initShowPanel();

		registerKeyboardAction(excludeSelectedAction, minus, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// The char 27 widens to the int key code 27, which is VK_ESCAPE. The browser reacts only
		// while focus is inside it, but the share panel reacts whenever its window has focus.
		browserPanel.registerKeyboardAction(explorerAction,
				"change-to-explorer-view",
				KeyStroke.getKeyStroke((char) 27, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		sharePanel.registerKeyboardAction(explorerAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_IN_FOCUSED_WINDOW);

		effectsMenu = new JEffectsMenu(parent.context);

		{

			populateViewsSubMenu(explorerViewsMenu);
			populateOrganizeMenu(componentOrganizeMenu);
			populateOrganizeMenu(explorerOrganizeMenu);
		}

		final JPanel contentPane = this;
		contentPane.setLayout(new BorderLayout());

		explorerSplitPane.setOneTouchExpandable(true);
		// A resize weight of 1 gives all extra width to the left side, so the right-hand
		// properties panel keeps its width when the window grows.
		explorerSplitPane.setResizeWeight(1d);
		explorerSplitPane.setContinuousLayout(true);
		explorerSplitPane.setDividerSize(8);
		explorerSplitPane.addPropertyChangeListener(
				JSplitPane.DIVIDER_LOCATION_PROPERTY, (e) -> {
					// Width of the part right of the divider. The properties toggle counts as on
					// only above 20 px. For example, a split pane 1000 wide with the divider at
					// 990 leaves 10, so the toggle switches off.
					final int panelWidth = explorerSplitPane.getWidth() - explorerSplitPane.getDividerLocation();
					folderPropertiesAction.putValue("SwingSelectedKey", (panelWidth > 20));
				});

		explorerScrollPane.setPreferredSize(new Dimension(420, 80));
		// Bound to the config, so a later change of the scroll speed setting takes effect without
		// a restart.
		Config.getConfig().bind("explorerScrollSpeed", pce -> explorerScrollPane.getVerticalScrollBar().setUnitIncrement(Config.getConfig().getExplorerScrollSpeed()));
		if (Platform.isMac()) {
			explorerScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}

		// The grid never scrolls sideways and must wrap to the viewport width.
		explorerScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// A change that carries objects is synced from its message, otherwise the whole model is
		// resynced. The tree is refreshed from the root only after that, so selecting
		// currentFolder finds its updated node.
		explorer.addStructureListener(e -> {
			if (e.getObjects() != null) {
				syncModel(e.getMessage());
			} else {
				syncModel();
			}
			refreshFrom((FolderTreeNode) tree.getModel().getRoot());
			selectNode(currentFolder);
			updateStatusBar();
			TipOfTheDay.showSpeechBubble(parent.mainSettingsPanel.makeAlbumButton, new Hour(3), Msg.get("tip.updateChanges", Msg.get("ui.makeAlbum")), 8);
		});


		{
			explorer.configureKeys(explorerScrollPane);

			// Condition 0 is WHEN_FOCUSED, so space starts review mode only while the grid itself
			// has focus.
			explorer.getInputMap(0).put(space, "reviewModeAction");
			explorer.getActionMap().put("reviewModeAction", reviewModeAction);
			// The back and forward strokes are read from the actions once, here. Changing an
			// accelerator later does not rebind these keys.
			explorer.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) backAction.getValue(AbstractAction.ACCELERATOR_KEY), "backAction");
			explorer.getActionMap().put("backAction", backAction);
			explorer.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) forwardAction.getValue(AbstractAction.ACCELERATOR_KEY), "forwardAction");
			explorer.getActionMap().put("forwardAction", forwardAction);

			tree.getInputMap(0).put((KeyStroke) backAction.getValue(AbstractAction.ACCELERATOR_KEY), "backAction");
			tree.getActionMap().put("backAction", backAction);
			tree.getInputMap(0).put((KeyStroke) forwardAction.getValue(AbstractAction.ACCELERATOR_KEY), "forwardAction");
			tree.getActionMap().put("forwardAction", forwardAction);

		}

		contentPane.add(splitPane, BorderLayout.CENTER);
		treeScrollPane.getViewport().add(tree);

		final JScrollPane sp = new JScrollPane(albumManager);
		sp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
		sp.getVerticalScrollBar().setUnitIncrement(8);
		albumsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, MileNixColor.border));
		albumsPanel.add(projectGroupsPanel, BorderLayout.NORTH);
		albumsPanel.add(sp, BorderLayout.CENTER);

		leftPanel.add(albumsPanel, BorderLayout.CENTER);
		leftPanel.add(parent.mainSettingsPanel, BorderLayout.SOUTH);

		// Width comes from the settings panel's preferred size. Height comes from the current
		// heights of the components at this point of construction.
		final Dimension d = new Dimension(parent.mainSettingsPanel.getPreferredSize().width, treeScrollPane.getHeight() + parent.mainSettingsPanel.getHeight());
		leftPanel.setMinimumSize(d);
		leftPanel.setPreferredSize(d);

		explorerScrollPane.setViewportView(explorer);
		explorer.setAutoscrolls(true);

		initToolBar();
		TagProviders.addChangeListener(() -> {
			final Config.LabelType lt = explorer.getLabelType();
			// Labels are rebuilt only when they show tags or people, either directly or as fields
			// of the details view. Other label types do not depend on tag providers.
			if (lt == Config.LabelType.tags || lt == Config.LabelType.people || (lt == Config.LabelType.details && (getFieldTypes().contains(Config.FieldType.tags) || getFieldTypes().contains(Config.FieldType.people)))) {
				explorer.objects().forEach(MileNixObject::refreshLabel);
			}
		});

		final Box bottomStack = Box.createVerticalBox();

		final JPanel explorerTop = new JPanel(new BorderLayout());
		explorerTop.add(toolBar, BorderLayout.CENTER);
		explorerTop.add(showPanel, BorderLayout.EAST);

		explorerTop.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				updateShowPanel();
			}

		});

		final JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));
		final JPanel explorerViewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 3));
		explorerViewPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		southPanel.add(addressBar, BorderLayout.CENTER);
		southPanel.add(explorerViewPanel, BorderLayout.LINE_END);

		final JToggleButton filterBarButton = new JOnOffButton(MappedAction.nameToToolTip(filterBarAction));
		explorerViewPanel.add(filterBarButton);
		final JToggleButton folderPropertiesButton = new JOnOffButton(MappedAction.nameToToolTip(folderPropertiesAction));
		explorerViewPanel.add(folderPropertiesButton);

		explorerViewPanel.add(Box.createHorizontalStrut(10));

		thumbZoomSlider.addChangeListener(e -> {
			// The slider holds a percentage, so 60 gives a scale of 0.6. The value is saved under
			// "iconScale" in the preferences node of this object's runtime class package.
			final double scale = thumbZoomSlider.getValue() / 100d;
			explorer.setIconScale(scale);
			final Preferences prefs = Preferences.userNodeForPackage(getClass());
			prefs.putInt("iconScale", thumbZoomSlider.getValue());
		});
		thumbZoomSlider.setPreferredSize(new Dimension(80, 20));
		thumbZoomSlider.setFocusable(false);
		final JPlainButton zoomOut = new JPlainButton(Icons.get("zoom-out", 12));
		zoomOut.setToolTipText("60%");
		zoomOut.addActionListener((ae) -> thumbZoomSlider.setValue(60));
		explorerViewPanel.add(zoomOut);
		explorerViewPanel.add(thumbZoomSlider);
		final JPlainButton zoomIn = new JPlainButton(Icons.get(("zoom-in"), 16));
		zoomIn.setToolTipText("100%");
		zoomIn.addActionListener((ae) -> thumbZoomSlider.setValue(100));
		// Swing delivers wheel events to the deepest component with a wheel listener. Without
		// redispatching them to the parent, plain wheel scrolling of the scroll pane would stop.
		explorer.addMouseWheelListener(e -> {
			if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
				// getUnitsToScroll is positive when scrolling down. For example, 3 units down with
				// the shortcut key held moves the zoom from 100 to 97.
				thumbZoomSlider.setValue(thumbZoomSlider.getValue() - e.getUnitsToScroll());
			} else {
				e.getComponent().getParent().dispatchEvent(e);
			}
		});
		explorerViewPanel.add(zoomIn);
		explorerTop.add(southPanel, BorderLayout.SOUTH);
		explorerCard.add(explorerTop, BorderLayout.NORTH);

		explorerCard.add(explorerSplitPane, BorderLayout.CENTER);

		bottomStack.add(tagPicker);
		bottomStack.add(filterBar);
		explorerCard.add(bottomStack, BorderLayout.SOUTH);
		// The filter bar starts hidden and is shown through filterBarAction.
		filterBar.setVisible(false);

		welcomePanel.setName("welcomePanel");
		explorerCard.setName("explorerPanel");
		this.editor.setName("editPanel");
		// These card names are the keys the view panel uses to switch cards, and they match the
		// component names set above.
		viewPanel.add(welcomePanel, "welcomePanel");
		viewPanel.add(explorerCard, "explorerPanel");
		viewPanel.add(this.editor, "editPanel");
		viewPanel.add(sharePanel, "SharePanel");
		// Focus cycle roots keep Tab traversal inside the view panel and inside the explorer card.
		viewPanel.setFocusCycleRoot(true);
		explorerCard.setFocusCycleRoot(true);

		viewPanel.setSelectedCard(welcomePanel);

		rightPanel.add(topPanel, BorderLayout.NORTH);

		final JToggleButton explorerButton = viewModeBar.createToggleButton(explorerAction);
		final JToggleButton editModeButton = viewModeBar.createToggleButton(editModeAction);
		final JButton reviewModeButton = viewModeBar.createButton(reviewModeAction);
		final JToggleButton shareModeButton = viewModeBar.createToggleButton(shareModeAction);

		// The "toggleButton" value links each view action to its button so the button can follow
		// the active view.
		explorerAction.putValue("toggleButton", explorerButton);
		editModeAction.putValue("toggleButton", editModeButton);
		previewAction.putValue("toggleButton", previewButton);
		shareModeAction.putValue("toggleButton", shareModeButton);


		previewButton.setIcon(Icons.small("btn-view"));
		shareModeButton.setIcon(Icons.small("view-share"));
		reviewModeButton.setIcon(Icons.small("view-slideshow"));

		viewModeBar.add(explorerButton);
		viewModeBar.add(editModeButton);
		viewModeBar.add(reviewModeButton);
		viewModeBar.add(shareModeButton);
		topPanel.add(viewModeBar, BorderLayout.WEST);
		// The strut fixes the top bar height at 36 px even when the view-mode bar is shorter.
		topPanel.add(Box.createVerticalStrut(36), BorderLayout.CENTER);

		// Called only after the view buttons exist, because the preview mode setting affects them.
		setPreviewMode(Config.getConfig().getPreviewMode());

		final JPanel viewAndNotificationPanel = new JPanel(new BorderLayout());
		viewAndNotificationPanel.add(viewPanel, BorderLayout.CENTER);
		viewAndNotificationPanel.add(notificationPanel, BorderLayout.NORTH);

		rightPanel.add(viewAndNotificationPanel, BorderLayout.CENTER);

		splitPane.add(leftPanel, JSplitPane.LEFT);
		splitPane.add(rightPanel, JSplitPane.RIGHT);
		splitPane.setDividerSize(3);

		topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				MileNixColor.border));
		treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				MileNixColor.border));
		tree.setBorder(BorderFactory.createEmptyBorder(1, Platform.isMac() ? 6 : 2, 1, 1));
		viewPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
				MileNixColor.border));

		contentPane.setBorder(null);
		splitPane.setBorder(null);
		explorerScrollPane.setBorder(null);

		final int focused = WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		final int window = WHEN_IN_FOCUSED_WINDOW;

		// Notification events may arrive on any thread, so the popup and banner are updated on the
		// event dispatch thread.
		parent.getNotificationManager().addPropertyChangeListener("oldNotificationsList", evt -> SwingUtilities.invokeLater(notificationsPopup::updateNotifications));
		parent.getNotificationManager().addPropertyChangeListener("newActiveNotification", evt ->
				MileNixUtilities.runOnAWT(() -> setNotification( (JNotification) evt.getNewValue())));

		explorer.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(backspace, "parentFolder");
		explorer.getActionMap().put("parentFolder", parentFolderAction);
		// Shift+Enter also opens from the editor. Enter alone is bound only in the grid.
		registerKeys(explorer, focused, openAction, "openAction", enter, shiftEnter);
		registerKeys(this.editor, focused, openAction, "openAction", shiftEnter);
		registerKeys(explorer, focused, renameAction, "editNameAction", f2);
		registerKeys(explorer, focused, newFolderAction, "newFolderAction", ctrlShiftN);
		// Mac deletes with Command+Backspace. Other platforms use Delete.
		registerKeys(explorer, focused, deleteAction, "deleteAction", Platform.isMac() ? cmdBackspace : delete);
		// These strokes are window-wide, so they work wherever focus is inside this window, not
		// only in the grid.
		registerKeys(explorer, window, propertiesAction, "propertiesAction", altEnter);
		registerKeys(explorer, window, closeFilterBarAction, "closeFilterBarAction", escape);
		registerKeys(explorer, window, includeSelectedAction, "includeSelectedAction", plus);
		registerKeys(explorer, window, excludeSelectedAction, "excludeSelectedAction", minus);
		registerKeys(explorer, window, zoomInAction, "zoomIn", ctrlPlus, ctrlNumPlus);
		registerKeys(explorer, window, zoomOutAction, "zoomOut", ctrlMinus, ctrlNumMinus);
		registerKeys(explorer, window, resetZoomAction, "resetZoom", ctrlZero, ctrlNumZero);

		{
			componentPopup.add(openAction);
			componentPopup.add(propertiesAction);
			componentPopup.add(cutAction);
			componentPopup.add(copyAction);
			componentPopup.addSeparator();
			componentPopup.add(showInFilesystemAction);
			componentPopup.add(showTargetMenuItem);
			componentPopup.addSeparator();

			componentPopup.add(extensionsMenu);
			componentPopup.addSeparator();
			componentPopup.add(useAsFolderThumbnailAction.createJCheckBoxMenuItem());
			componentPopup.addSeparator();
			// Folders-first comes before a separator because it groups entries instead of sorting
			// them by a field.
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.foldersFirst));
			orderSelectedByMenu.addSeparator();

			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.name));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.date));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.cameraDate));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.addedDate));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.rating));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.title));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.comment));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.category));
			orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.extension));
			orderSelectedByMenu.add(shuffleSelectedAction);

			componentPopup.add(componentOrganizeMenu);
			componentPopup.add(orderSelectedByMenu);
			componentPopup.addSeparator();

			representingImageMenu.add(new ActionTracker(attachImageAction));
			representingImageMenu.add(new ActionTracker(deleteAttachedImageAction));
			audioClipMenu.add(new ActionTracker(attachAudioClipAction));
			audioClipMenu.add(new ActionTracker(recordAudioClipAction));
			audioClipMenu.add(new ActionTracker(playAudioClipAction));
			audioClipMenu.add(new ActionTracker(deleteAudioClipAction));

			attachementsMenu.add(representingImageMenu);
			attachementsMenu.add(audioClipMenu);
			componentPopup.add(attachementsMenu);

			rawSettingsMenu.add(copyRAWSettingsAction);
			rawSettingsMenu.add(pasteRAWSettingsAction);
			rawSettingsMenu.add(resetRAWSettingsAction);
			componentPopup.add(rawSettingsMenu);
			imageFiltersMenu.add(copyFiltersAction);
			imageFiltersMenu.add(pasteFiltersAction);
			imageFiltersMenu.add(removeFiltersAction);
			componentPopup.add(imageFiltersMenu);
			componentPopup.add(effectsMenu);

			componentPopup.addSeparator();
			componentPopup.add(excludeSelectedAction);
			componentPopup.add(hideAction.createJCheckBoxMenuItem());
			componentPopup.add(includeOriginalAction.createJCheckBoxMenuItem());
			componentPopup.add(useOriginalAction.createJCheckBoxMenuItem());
			for (final JMenuItem menuItem : createRatingItems()) {
				ratingSubMenu.add(menuItem);
			}
			componentPopup.add(ratingSubMenu);
			for (final JMenuItem menuItem : createFlagItems()) {
				flagSubMenu.add(menuItem);
			}
			componentPopup.add(flagSubMenu);
			componentPopup.add(writeFaceNamesAction);

			componentPopup.addSeparator();
			componentPopup.add(printAction);
			componentPopup.add(saveCopyAsAction);
			componentPopup.add(convertLinkToCopyAction);
			componentPopup.add(deleteAction);
			componentPopup.add(renameAction);
			brokenLinkPopup.add(repairLinkAction);
			brokenLinkPopup.add(invertSelectionAction);
			brokenLinkPopup.addSeparator();
			brokenLinkPopup.add(excludeSelectedAction);

			brokenLinkPopup.addSeparator();
			brokenLinkPopup.add(deleteAction);
			brokenLinkPopup.add(renameAction);
		}

		{
			explorerPopup.add(backAction);
			explorerPopup.add(forwardAction);
			explorerPopup.addSeparator();
			explorerPopup.add(pasteAction);
			explorerPopup.add(selectAllAction);
			explorerPopup.add(selectExcludedAction);
			explorerPopup.add(invertSelectionAction);
			explorerPopup.add(reviewModeAction);
			explorerPopup.addSeparator();
			// The checkbox shares filterBarAction with the toggle button but drops its icon.
			filterBarMenuItem = new JCheckBoxMenuItem(MappedAction.noIcon(filterBarAction));
			explorerPopup.add(filterBarMenuItem);

			for (final JMenuItem menuItem : createLabelTypeItems()) {
				labelTypeSubMenu.add(menuItem);
			}

			explorerPopup.add(labelTypeSubMenu);
			hideExcludedMenuItem = new JCheckBoxMenuItem(hideExcludedAction);
			explorerPopup.add(hideExcludedMenuItem);
			explorerPopup.addSeparator();

			explorerPopup.add(explorerOrganizeMenu);
			populateOrderingSubMenu(orderingSubMenu);
			populateFolderOrderingSubMenu(folderOrderingSubMenu);
			explorerPopup.add(orderingSubMenu);
			explorerPopup.add(folderOrderingSubMenu);
			explorerPopup.add(explorerViewsMenu);
			explorerPopup.addSeparator();

			viewsMenu.add(newRecentlyAddedViewAction);
			viewsMenu.add(newAlphabeticalViewAction);
			viewsMenu.add(newDateViewAction);
			viewsMenu.add(newPlaceViewAction);
			viewsMenu.add(newKeywordsViewAction);
			viewsMenu.add(newTagViewAction);
			viewsMenu.add(newCustomFilterViewAction);
			explorerPopup.add(viewsMenu);
			explorerPopup.add(templatesMenu);
			explorerPopup.add(newFolderAction);
			explorerPopup.addSeparator();
			explorerPopup.add(refreshAction);
			explorerPopup.addSeparator();
			explorerPopup.add(propertiesAction);
		}

		treeNodePopup.add(excludeNodeAction);
		treeNodePopup.add(includeNodeAction);
		treeNodePopup.add(deleteNodeAction);
		treeNodePopup.add(renameNodeAction);
		treeNodePopup.addSeparator();
		treeNodePopup.add(propertiesAction);

		Msg.maintainTranslated(this);

		final MouseAdapter mouseOnExplorerAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// Mouse "back" button navigates back in history
				if (e.getButton() == 4 && !Platform.isLinux()) {
					historyNavigator.backAction.actionPerformed(null);
					e.consume();
					return;
				}
				// A press with no Ctrl or Shift clears the selection before the rubberband starts.
				// The popup is checked on both press and release because the popup trigger fires
				// on press on some platforms and on release on others.
				if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
					startingPoint = e.getPoint();
					explorer.rubberband = new Rectangle(startingPoint);
					if (!isPortableControlDown(e) && !e.isShiftDown()) {
						explorer.selectionModel.deselectAll();
					}
					maybeShowPopup(e, explorerPopup);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
					explorer.rubberband = null;
					explorer.repaint();
					// Every child of the grid is cast to MileNixObject. Adding any other component
					// type to explorer breaks these loops.
					final Component[] comps = explorer.getComponents();
					for (final Component element : comps) {
						final MileNixObject jao = (MileNixObject) element;
						jao.resetRubberbanded();
					}
					maybeShowPopup(e, explorerPopup);
				}
			}
		};

		explorer.addMouseListener(mouseOnExplorerAdapter);
		final MouseMotionAdapter mouseMotionOnExplorerAdapter = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(final MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
					// The rubberband may already have been cleared by a release, so a drag
					// recreates it before it is resized to span the press point and the current
					// point.
					if (explorer.rubberband == null) {
						explorer.rubberband = new Rectangle(e.getPoint());
					}
					points2rect(startingPoint, e.getPoint(), explorer.rubberband);
					explorer.scrollRectToVisible(new Rectangle(e.getPoint()));
					final Component[] comps = explorer.getComponents();
					final Rectangle cr = new Rectangle();
					for (final Component element : comps) {
						final MileNixObject jao = (MileNixObject) element;
						cr.x = jao.getX();
						cr.y = jao.getY();
						cr.width = jao.getWidth();
						cr.height = jao.getHeight();
						final Rectangle intersection = explorer.rubberband.intersection(cr);
						// An object counts as hit only when the overlap exceeds a quarter of its
						// width and a quarter of its height. For a 160x120 thumbnail that means
						// more than 40 by 30 px, using integer division.
						jao.setRubberbanded(intersection.width > cr.width / 4 && intersection.height > cr.height / 4);
					}
					explorer.repaint();
				}
			}

			@Override
			public void mouseMoved(final MouseEvent e) {
				// Moving over empty grid space hides the hover glass button and ends hover focus
				// on the object that owned it.
				glassButton.setVisible(false);
				final MileNixObject jao = getMileNixObjectParent(glassButton);
				if (jao != null) {
					jao.focusLost();
				}
			}
		};
		explorer.addMouseMotionListener(mouseMotionOnExplorerAdapter);

		mouseMotionOnComponentListener = new MouseMotionListener() {
			@Override
			public void mouseDragged(final MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
					// Marks a drag so the release does not collapse a multi-selection to a single
					// object. Dragging an unselected object selects it first.
					draggingObjects = true;
					final MileNixObject jao = (MileNixObject) e.getComponent();
					if (!jao.isSelected()) {
						jao.setSelected(true);
					}
				}
			}

			@Override
			public void mouseMoved(final MouseEvent e) {
				final MileNixObject jao = (MileNixObject) e.getComponent();
				jao.attachGlassButton(glassButton);
			}
		};
		mouseOnComponentAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// Same back-button handling as on the grid background, because object components
				// receive their own mouse events.
				if (e.getButton() == 4 && !Platform.isLinux()) {
					historyNavigator.backAction.actionPerformed(null);
					e.consume();
					return;
				}
				draggingObjects = false;

				explorer.handleSelection(e);
				final MileNixObject jao = (MileNixObject) e.getComponent();
				// The peek panel gets a loader instead of an image, so it loads the image only if
				// it decides to peek.
				peekPanel.mousePressed(e, ()-> peekPanel.loadImage(jao.ao));
				maybeShowPopup(e, componentPopup);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				peekPanel.mouseReleased(e);
				// A release consumed by the peek panel ends here, with no selection change or
				// edit.
				if (e.isConsumed()) {
					return;
				}
				if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
					final MileNixObject jao = (MileNixObject) e.getComponent();
					// The selection changes on release rather than on press, so pressing on a
					// selected object and dragging keeps the whole selection. Ctrl toggles, Shift
					// leaves the selection as is, and a plain click selects just this object.
					if (SwingUtilities.isLeftMouseButton(e) && !draggingObjects) {
						if (isPortableControlDown(e)) {
							jao.setSelected(!jao.isSelected());
						} else if (!e.isShiftDown()) {
							explorer.selectionModel.selectSingle(jao);
						}
					}
					if (!maybeShowPopup(e, componentPopup) && !isPortableControlDown(e) && !e.isShiftDown()) {

						final Point p = e.getPoint();
						// A plain click on the label editor area of an object that was already
						// selected starts editing. Holding Alt starts renaming instead.
						if (jao.editor != null && jao.editor.getBounds().contains(p)) {
							if (explorer.selectionModel.wasAlreadySelected) {
								if (e.isAltDown()) {
									jao.setRenaming();
								} else {
									jao.setEditing(true);
								}
							}
						}
					}
				}
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				final MileNixObject jao = (MileNixObject) e.getComponent();
				if (e.getClickCount() == 2 && !isPortableControlDown(e) && !e.isShiftDown() && !SwingUtilities.isRightMouseButton(e)) {
					// A double click inside the label editor area does not open the object.
					if (!jao.editor.getBounds().contains(e.getPoint())) {
						open(jao, e.getModifiersEx());
					}
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				final MileNixObject jao = (MileNixObject) e.getComponent();

				final Point p = e.getPoint();
				// getBounds is in the parent's coordinates, so the point is translated first.
				// Leaving onto a child such as the glass button does not count as leaving the
				// object.
				p.translate(jao.getX(), jao.getY());

				if (!jao.getBounds().contains(p)) {
					glassButton.setVisible(false);
					final Container c = glassButton.getParent();
					if (c != null) {
						c.remove(glassButton);
					}
				}
			}
		};

		mouseOnTreeAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// The wait token is released when the block ends, even if an exception is thrown.
				try (WaitCursor.WaitToken _wt = parent.waitCursor.getToken()) {
					explorer.selectionModel.deselectAll();
					final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					// Non-left buttons select the node under the mouse first, so the popup acts on
					// that node. Left clicks keep the tree's own selection handling.
					if (e.getButton() != MouseEvent.BUTTON1) {
						tree.getSelectionModel().setSelectionPath(path);
					}
					if (e.isPopupTrigger() && tree.getPathForLocation(e.getX(), e.getY()) != null) {
						treeNodePopup.show(e.getComponent(), e.getX(), e.getY());
					}

				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {

				final TreePath tp = tree.getClosestPathForLocation(e.getX(), e.getY());
				if (tp != null) {
					// A path of length 1 is the root, which cannot be included, excluded or
					// deleted.
					final boolean rootSelected = tp.getPathCount() == 1;
					includeNodeAction.setEnabled(!rootSelected);
					excludeNodeAction.setEnabled(!rootSelected);
					propertiesAction.setEnabled(tree.getSelectionCount() < 2);
					editModeAction.setEnabled(tree.getSelectionCount() == 1);
					deleteNodeAction.setEnabled(!rootSelected);

					// With the preview tab showing, a click on the root keeps the preview. Any
					// other case switches to the explorer view.
					if (!isPreviewTabShowing() || !rootSelected) {
						setExplorerView();
					}

					if (e.isPopupTrigger() && tree.getPathForLocation(e.getX(), e.getY()) != null) {
						treeNodePopup.show(e.getComponent(), e.getX(), e.getY());
					}
				}

			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				// A double click on empty tree space, away from any node, opens the settings.
				if (e.getClickCount() == 2 && tree.getPathForLocation(e.getX(), e.getY()) == null) {
					parent.actions.settingsAction.actionPerformed(null);
				}
			}

		};

		componentFocusListener = new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
				final MileNixObject jao = (MileNixObject) e.getSource();
				// Returns early when the object already has focus, so the synthetic press below
				// cannot run again for the same object.
				if (jao == explorer.selectionModel.getFocusedObject()) {
					return;
				}
				explorer.scrollRectToVisible(jao.getBounds());
				explorer.selectionModel.setFocusedObject(jao);
				if (jao.isSelected()) {
					return;
				}
				final MileNixObject selected = explorer.selectionModel.getSingleSelected();
				if (selected != jao) {
					// A synthetic press on the object makes keyboard focus select it through the
					// same path as a real click. The button is 0, so the back-button branch is
					// skipped.
					final MouseEvent me = new MouseEvent(jao, -1, 0L, 0, 0, 0, 1, false);
					mouseOnComponentAdapter.mousePressed(me);
					// tabCycling starts editing once and is then cleared, so later focus changes
					// do not start editing.
					if (MileNixObject.tabCycling) {
						jao.setEditing(true);
						MileNixObject.tabCycling = false;
					}
				}
			}

			@Override
			public void focusLost(final FocusEvent e) {
				final MileNixObject jao = (MileNixObject) e.getSource();
			}
		};

		final DefaultTreeCellRenderer folderRenderer = new DefaultTreeCellRenderer() {
			private javax.swing.Icon albumIcon = Icons.small("book");
			javax.swing.Icon loadingIcon = Icons.small("elipsis");
			{
				setBackgroundNonSelectionColor(MileNixColor.albumHighlight);
			}

			@Override
			public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
				// leaf is always passed as false, so every node, even one without children, is
				// drawn with a folder icon.
				final JComponent renderer = (JComponent) super.getTreeCellRendererComponent(tree, value, selected, expanded, false, row, hasFocus);

				if (value instanceof FolderTreeNode) {
					final FolderTreeNode node = (FolderTreeNode) value;
					AlbumObject ao = node.getAlbumObject();
					// A node whose object has an empty name is drawn as an empty label.
					if (ao.getName().length() == 0) {
						return new JLabel();
					}
					if (node.isRoot()) {
						setIcon(albumIcon);
					}
					// Grey out the node if it or any of its ancestors is excluded
					do {
						if (!ao.isIncluded()) {
							renderer.setForeground(MileNixColor.textInactiveText);
							return renderer;
						}
						ao = ao.getParent();
					} while (ao != null);
				}
				return renderer;
			}
		};

		tree.setCellRenderer(folderRenderer);
		final AutoSelectingTreeCellEditor editor = new AutoSelectingTreeCellEditor(tree, folderRenderer);
		editor.rootEditable = true;
		tree.setCellEditor(editor);

		tree.addTreeSelectionListener(e -> {
			final FolderTreeNode node = (FolderTreeNode) e.getPath().getLastPathComponent();
			final AlbumObject ao = node.getAlbumObject();
			// Re-selecting the folder already shown does not reload it.
			if (ao != currentFolder) {
				try (WaitCursor.WaitToken _wt = parent.waitCursor.getToken()) {
					viewFolder(ao);
				}
			}
		});

		tree.addMouseListener(mouseOnTreeAdapter);

		// The cache holds 10 images at 640x480 at first. Each resize of the editor image replaces
		// it with a new cache sized to that component, dropping what was cached.
		imageCache = new ImageCache(10, new Dimension(640, 480));
		this.editor.imageComp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				imageCache = new ImageCache(10, e.getComponent().getSize());
			}

		});
		explorer.selectionModel.addSelectionListener(model -> {
			final int selCount = model.getSelectionCount();
			final boolean selected = selCount > 0;
			cutAction.setEnabled(selected);
			copyAction.setEnabled(selected);
			includeSelectedAction.setEnabled(selected);
			excludeSelectedAction.setEnabled(selected);
			deleteAction.setEnabled(selected);


			final MileNixObject jao = model.getSingleSelected();
			if (jao != null) {
				updateRotateActions(jao.ao);
				// Single-selection rules: filters, copying filters and the folder thumbnail depend
				// on the object's kind. Multiple selections fall to the else branch.
				useAsFolderThumbnailAction.setEnabled(jao.ao.hasDisplayableImage() || jao.ao.isFolder());
				imageFiltersMenu.setEnabled(!jao.ao.isFolder() && jao.ao.hasDisplayableImage());
				saveCopyAsAction.setEnabled(!jao.ao.isFolder() && jao.ao.isDisplayableImage());
				copyFiltersAction.setEnabled(!jao.ao.isFolder() && jao.ao.hasDisplayableImage());
			} else {
				imageFiltersMenu.setEnabled(selected);
				rotateLeftAction.setEnabled(selected);
				rotateRightAction.setEnabled(selected);
				flipAction.setEnabled(selected);
				useAsFolderThumbnailAction.setEnabled(false);
				saveCopyAsAction.setEnabled(false);
				copyFiltersAction.setEnabled(false);
			}

			// Audio clips can be attached or recorded only for these categories, and only with
			// exactly one object selected.
			final EnumSet<Category> allowedCategories = EnumSet.of(Category.image, Category.video, Category.webPage, Category.other );
			attachAudioClipAction.setEnabled(jao != null && allowedCategories.contains(jao.ao.getCategory()));
			recordAudioClipAction.setEnabled(jao != null && allowedCategories.contains(jao.ao.getCategory()));
			playAudioClipAction.setEnabled(jao != null && jao.ao.getAttachments().isPresent(Attachments.Type.AUDIO));
			// Deleting attachments is offered for any non-empty selection, including several
			// objects.
			deleteAudioClipAction.setEnabled(selCount > 0);
			deleteAttachedImageAction.setEnabled(selCount > 0);


			editModeAction.setEnabled(model.getSelectionCount() == 1);
			// Properties works for zero or one selected object. With none selected it applies to
			// the current folder.
			propertiesAction.setEnabled(model.getSelectionCount() <= 1);
			updateStatusBar(model);
		});

		Config.getConfig().addPropertyChangeListener( "videoSupported", evt -> {
			if (currentFolder != null) {
				redraw();
			}
		});

		Config.getConfig().addPropertyChangeListener( "labelType", (pce) -> {
			parent.preferencesWindow.savePreferences();
			if (currentFolder != null) {
				explorer.objects().forEach( MileNixObject::setupViewMode );
				validate();
				explorer.repaint();
			}
		});

		notificationsPopup = new JNotificationsPopup(parent.getNotificationManager());


		// A list-field or language change only matters in the details label type with a project
		// loaded.
		PropertyChangeListener updateListView = pce -> {
			if (explorer.getLabelType() == Config.LabelType.details && isProjectLoaded() ) {
				viewFolder(currentFolder);
			}
		};

		parent.preferencesWindow.addPropertyChangeListener("listViewFields", updateListView);
		Config.getConfig().addPropertyChangeListener("language", updateListView);
		Config.getConfig().addPropertyChangeListener("datePattern", pce -> {
			viewFolder(currentFolder);
		});

		Config.getConfig().addPropertyChangeListener("thumbnailQuality", pce -> explorer.repaint());
		parent.addPropertyChangeListener("skinLoaded", pce -> {
			explorer.objects().forEach( jao -> {
				if (jao.ao.getCategory() == Category.webPage) {
					jao.refresh();
				}
			});
		});

		// The long-click tip appears once, 60 seconds after start, and only if no other
		// notification is showing then.
		MileNixUtilities.schedule(() -> {
			if (!TipOfTheDay.isShowingNotification()) {
				TipOfTheDay.showInBackground(Msg.get("tip.longClick"));
			}
		}, 60L, TimeUnit.SECONDS);

		// The rotate accelerators are read once here, like the back and forward strokes above.
		explorer.registerKeyboardAction(rotateLeftAction, (KeyStroke)rotateLeftAction.getValue( AbstractAction.ACCELERATOR_KEY), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		explorer.registerKeyboardAction(rotateRightAction, (KeyStroke)rotateRightAction.getValue( AbstractAction.ACCELERATOR_KEY), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	}
}
