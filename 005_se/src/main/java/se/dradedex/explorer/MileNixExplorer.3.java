package se.dradedex.explorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.imageio.metadata.IIOMetadata;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.TreeModel;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.faces.FaceService;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.jprint.JPrintDialog;
import net.milenix.projectgroups.JProjectGroupsPanel;
import net.milenix.review.ReviewMode;
import net.milenix.undo.EditGroup;
import net.milenix.util.MonitoredWorkQueue;
import net.milenix.util.Work;
import net.milenix.views.AlphabeticalView;
import net.milenix.views.CustomFilterView;
import net.milenix.views.DateView;
import net.milenix.views.KeywordView;
import net.milenix.views.PlaceView;
import net.milenix.views.RecentlyAddedView;
import net.milenix.views.TagView;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.Hour;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JFadingText;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainSlider;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.MiddleLayout;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WordList;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.JNotificationsPopup;
import se.dradedex.milenix.JRenameDialog;
import se.dradedex.milenix.JWebLocationEditPanel;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.ThumbnailFileView;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.TreeCollection;
import se.dradedex.milenix.structure.JAlphabeticalGroupingDialog;
import se.dradedex.milenix.structure.JCalendarGroupingDialog;
import se.dradedex.milenix.structure.JCreatorGroupingDialog;
import se.dradedex.milenix.structure.JDateGroupingDialog;
import se.dradedex.milenix.structure.JFlattenDialog;
import se.dradedex.milenix.structure.JKeywordGroupingDialog;
import se.dradedex.milenix.structure.JPlaceGroupingDialog;
import se.dradedex.milenix.structure.JTagGroupingDialog;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Orientation;
import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The main explorer panel of a frame. It holds the folder tree, the thumbnail explorer and the
 * other view cards, and builds the actions used by its menus, buttons and shortcuts. It is the
 * clipboard owner for contents placed by cut and copy.
 */
public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {
    public final MileNixFrame parent;

    AlbumObject currentFolder;


    static final KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
    /**
     * The menu shortcut mask is Command on macOS and Control elsewhere, so these shortcuts follow
     * the platform convention.
     */
    static final KeyStroke cmdBackspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    static final KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    static final KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    static final KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    static final KeyStroke ctrlAltW = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltF = KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltA = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltG = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltP = KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltK = KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltT = KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    static final KeyStroke ctrlAltC = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);

    static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
    /**
     * Built from characters, these are key-typed strokes, so they match a typed + or - whatever
     * keys produced it.
     */
    static final KeyStroke plus = KeyStroke.getKeyStroke('+');
    static final KeyStroke minus = KeyStroke.getKeyStroke('-');
    static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlZero = KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());


    // Registered before any of the fields below are initialized
    {
        // Instance initializers and field initializers run in source order, so this block keeps
        // its effect only while it stays above the field declarations. It also runs before the
        // constructor body, so anything looked up through the context during construction already
        // finds this instance.
        MileNixContext.getInstance().setExplorer(this);
    }

    private Point startingPoint = new Point(0, 0);

    ImageCache imageCache;

    private JPrintDialog printDialog;

    private HistoryNavigator historyNavigator = new HistoryNavigator(this);


    @ToolTipText("ui.zoom")
    JSlider thumbZoomSlider = new JPlainSlider(30, 170, 100);
    private final PropertyChangeListener orderingListener = evt -> {
        // Each ordering change shows a short fading hint naming the new ordering and updates the
        // ordering menus to match.
        JFadingText fadingText = new JFadingText(Msg.get("ui.orderingHint", currentFolder.getOrdering().toString()), this);
        fadingText.install(MileNixContext.getInstance().getFrame());
        updateOrderingMenus();
    };

    private final PropertyChangeListener modelChangedListener = evt -> redraw();

    private RAWImageReadParam rawSettingsClipboard;

    private final ActionListener templateListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
            File templatesDir = new File(skinDir, "templates");
            File templateFile = new File(templatesDir, ((JMenuItem) e.getSource()).getName());
            try {
                // The menu item's name is the template's file name, set when the templates menu is
                // built, and is resolved against the current skin's templates folder. The layout
                // is validated before scrolling so the new tile has real bounds, and rename
                // editing starts last.
                int insertIndex = explorer.findInsertIndex();
                AlbumObject ao = currentFolder.createPage(insertIndex, templateFile.getName(), templateFile);
                MileNixObject jao = addJAO(insertIndex, ao);
                explorer.validate();
                explorer.repaint();
                explorer.scrollRectToVisible(jao.getBounds());
                jao.setRenaming();
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixExplorer.this, ex);
            }
        }
    };

    JNotificationsPopup notificationsPopup;

    final ShowComboBox showComboBox = new ShowComboBox();

    @ToolTipText("ui.configure")
    final JPlainButton configureLabelTypeButton = new JPlainButton(Icons.small("btn-settings"));

    @Text("ui.labelType")
    private final JLabel showLabel = new JLabel();
    private final JPanel showPanel = new JPanel(new MiddleLayout());

    private final JPanel showComboRow = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));

    @Text("ui.attachments")
    @Icon("16x16/paper-clip.svg")
    private JMenu attachementsMenu = new JMenu();
    @Text("ui.representingImage")
    @Icon("16x16/paper-clip.svg")
    private JMenu representingImageMenu = new JMenu();

    @Text("ui.audioClip")
    @Icon("16x16/music-note.svg")
    private JMenu audioClipMenu = new JMenu();

    @Text("edit.filtersHeading")
    private JMenu imageFiltersMenu = new JMenu();

    @Text("ui.rawSettings")
    private JMenu rawSettingsMenu = new JMenu();

    @Text("ui.labelType")
    private JMenu labelTypeSubMenu = new JMenu();

    @Text("edit.rating")
    private JMenu ratingSubMenu = new JMenu();
    @Text("edit.flag")
    private JMenu flagSubMenu = new JMenu();
    @Text("edit.ordering")
    private JMenu orderingSubMenu = new JMenu();
    @Text("edit.folderOrdering")
    private JMenu folderOrderingSubMenu = new JMenu();

    public final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private final JScrollPane treeScrollPane = new JScrollPane();
    private final JScrollPane explorerScrollPane = new JScrollPane();


    /**
     * Builds all actions first, then the panels. Action bodies read fields like explorer and
     * editor only when they run, so they can be created before those fields are assigned. Code
     * that runs immediately, such as the instance initializers of the anonymous actions, must not
     * depend on them.
     */
    public MileNixExplorer(final MileNixFrame parent) {
        // The cast picks the constructor overload that takes a TreeModel.
        tree = new NonCollapsableJTree((TreeModel) null);
        viewPanel = new JCardPanel();
        viewModeBar = new JTabButtonBar();
        notificationPanel = new JPanel(new BorderLayout());
        explorerCard = new JPanel(new BorderLayout());
        previewWindow = new JPreviewWindow();
        sharePanel = new JSharePanel(MileNixContext.getInstance());
        leftPanel = new JPanel(new BorderLayout());
        knownKeywords = new WordList();
        tagPicker = new JTagPicker(knownKeywords.getModel());
        toolBar = new JCleanToolBar();
        albumsPanel = new JPanel(new BorderLayout());
        rightPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel(new BorderLayout());
        explorerPopup = new JPopupMenu();
        componentPopup = new JPopupMenu();
        brokenLinkPopup = new JPopupMenu();
        treeNodePopup = new JPopupMenu();
        templatesMenu = new JMenu();
        viewsMenu = new JMenu();
        componentOrganizeMenu = new JMenu();
        orderSelectedByMenu = new JMenu();
        explorerViewsMenu = new JMenu();
        explorerOrganizeMenu = new JMenu();
        extensionsMenu = new JMenu();
        skinContextMenu = new JMenu();
        glassButton = new JGlassButton();

        addAction = new LambdaAction<>(e1 -> {
            Tracer.getInstance().trace("add button clicked");
            explorer.closestObject = null;
            // A new chooser is made for every use, and its thumbnail file view follows the
            // preference at the time of the click.
            addFileChooser = ChooserFactory.createFilesChooser(parent());
            ChooserFactory.getMyPicturesDirectory().ifPresent(dir -> addFileChooser.setCurrentDirectory(dir));
            addFileChooser.setDialogTitle(Msg.get("ui.addImagesTooltip"));
            addFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
            addFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            addFileChooser.setFileView(parent().preferencesWindow.thumbnailsInFileChooser.isSelected() ? new ThumbnailFileView() : null);
            // The callback runs with SwingUtilities.invokeLater as its executor, so the chooser
            // and explorer are touched on the event thread. The last directory is remembered only
            // when the user approves, and a null or empty selection adds nothing.
            addFileChooser.showDialogAsync(parent(), Msg.get("add")).thenAcceptAsync(result -> {
                if (result == JFileChooser.APPROVE_OPTION) {
                    Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
                    prefs.put("initialPicturesPath", addFileChooser.getCurrentDirectory().getAbsolutePath());
                    File[] selectedFiles = addFileChooser.getSelectedFiles();
                    if (selectedFiles != null && selectedFiles.length > 0) {
                        List<File> files = Arrays.asList(selectedFiles);
                        explorer.closestObject = null;
                        explorer.handleFileAdd(files);
                    }
                }
            } , SwingUtilities::invokeLater);

        });

        // Duplicate of the add action
        addFromDiskAction = new AliasAction(addAction);

        addFromPhoneAction = new LambdaAction<>(() -> FileReceivingServer.show(this));

        parentFolderAction = new AbstractAction() {
            {
                setEnabled(false);
                putValue(ACCELERATOR_KEY, backspace);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentFolder != null && currentFolder.getParent() != null) {
                    try {
                        // When the tree has no selection, getSelectionPath() returns null and this
                        // call throws, so the catch falls back to selecting the parent node
                        // directly. At the root, which has no parent, nothing happens.
                        tree.setSelectionPath(tree.getSelectionPath().getParentPath());
                    } catch (Exception ex) {
                        selectNode(currentFolder.getParent());
                    }
                }
            }
        };

        filterBarAction = new AbstractAction() {
            {
                putValue(SELECTED_KEY, false);
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggle buttons and check-box menu items bound to this action flip SELECTED_KEY
                // before calling it, so visibility follows that value. Filters and the status bar
                // are updated on both show and hide.
                filterBar.setVisible((Boolean) getValue(SELECTED_KEY));
                if (filterBar.isVisible()) {
                    filterBar.tagsField.requestFocusInWindow();
                }
                applyFilters();
                updateStatusBar();
            }
        };

        folderPropertiesAction = new AbstractAction() {
            {
                putValue(SELECTED_KEY, true);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getValue(SELECTED_KEY) == Boolean.TRUE) {
                    // Restore splitpane divider
                    explorerSplitPane.resetToPreferredSizes();
                } else {
                    // Hide splitpane divider
                    BasicSplitPaneUI ui = (BasicSplitPaneUI)  explorerSplitPane.getUI();
                    // Hiding works by clicking the divider's one-touch button at index 1.
                    // BasicSplitPaneDivider adds its left button first and its right button
                    // second, so this moves the divider right and collapses the folder property
                    // panel. This needs the UI to be a BasicSplitPaneUI and the one-touch buttons
                    // to be present; otherwise the cast or getComponent(1) throws.
                    JButton oneClick = (JButton) ui.getDivider().getComponent(1);
                    oneClick.doClick();
                }
            }
        };

        showTargetAction = new LambdaAction<>(() -> {
            MileNixObject selected = explorer.selectionModel.getSingleSelected();
            if (selected != null && selected.ao instanceof LinkAlbumObject) {
                LinkAlbumObject link = (LinkAlbumObject) selected.ao;
                AlbumObject target = link.getTarget();
                if (target != null) {
                    gotoPath(target.getPathFromRoot());
                }
            }
        });

        showTargetMenuItem = new JMenuItem(showTargetAction);


        explorerAction = new LambdaAction<>(() -> setExplorerView());

        editModeAction = new LambdaAction<>(e1 -> openAction.actionPerformed(e1));

        previewAction = new AbstractAction() {
            {
                Config.getConfig().addPropertyChangeListener("previewMode", evt -> {
                    setEnabled(Config.PreviewMode.integrated == evt.getNewValue());
                    setPreviewMode((Config.PreviewMode) evt.getNewValue());
                });
                setEnabled(true);
            }

            @Override
            public void setEnabled(boolean newValue) {
                // The argument is ignored. Every call recomputes the enabled state from whether a
                // project is loaded and whether the preview mode is integrated, so calls such as
                // setEnabled(true) below only mean "re-evaluate".
                super.setEnabled( isProjectLoaded() && Config.getConfig().getPreviewMode() == Config.PreviewMode.integrated);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                parent.actions.viewAlbumAction.actionPerformed(e);
            }
        };

        propertiesAction = new LambdaAction<>(e1 -> {
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            if (jao != null) {
                // Web pages open in the text editor only when an event is given; a call with a
                // null event shows them in the edit view instead. With nothing selected, the
                // current folder is edited.
                if (jao.ao.getCategory() == Category.webPage && e1 != null) {
                    if (jao.ao.getFile() instanceof LinkFile && ((LinkFile) jao.ao.getFile()).isDynamic()) {
                        // A dynamic link file asks for confirmation first, and any answer but OK
                        // aborts.
                        int answer = JOptionPane.showConfirmDialog(parent(), Msg.get("ui.editingSkinFilesWarning"), Msg.get("ui.edit"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (answer != JOptionPane.OK_OPTION) return;
                    }
                    TextEditor.openDocument(LinkFile.getResolvedTarget(jao.ao));
                } else
                    setEditView(jao.ao);
            } else
                setEditView(currentFolder); // Default view
        });

        useAsFolderThumbnailAction = ToggleAction.of(selected -> {
            // Set representing image
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            // Requires a single selection. Turning the toggle off clears the folder's representing
            // object rather than choosing another.
            AlbumObjectImpl ao = (AlbumObjectImpl) jao.ao;
            currentFolder.setRepresentingAlbumObject(selected ? ao : null);
        });

        newEmptyPageAction = new LambdaAction<>(() -> {
            try {
                int insertIndex = explorer.findInsertIndex();
                AlbumObject ao = currentFolder.createPage(insertIndex, Msg.get("edit.newPage") + ".htt");
                MileNixObject jao = addJAO(insertIndex, ao);
                explorer.validate();
                explorer.repaint();
                explorer.scrollRectToVisible(jao.getBounds());
                jao.setRenaming();
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        });

        newWebLocationAction = new LambdaAction<>(() -> {
            JWebLocationEditPanel.openDialog(parent(), currentFolder, explorer.findInsertIndex());
        });

        newFolderAction = new LambdaAction<>(e1 -> {
            try {
                int insertIndex = explorer.findInsertIndex();
                // With Shift held and a folder that is not custom-ordered, the model receives -1
                // instead of the insert index. The new tile is still placed at insertIndex in the
                // view. The event must not be null because its modifiers are read.
                int ii = !currentFolder.getOrdering().equals(AlbumObject.Ordering.custom) && (e1.getModifiers() & ActionEvent.SHIFT_MASK) != 0 ? -1 : insertIndex;
                AlbumObject ao = currentFolder.createFolder(ii, Msg.get("edit.newFolder"));
                MileNixObject jao = addJAO(insertIndex, ao);
                explorer.validate();
                explorer.repaint();
                refreshCurrentNode();
                jao.setRenaming();
                // Scrolling is deferred to a later event so it runs after this action has
                // finished.
                SwingUtilities.invokeLater(() -> explorer.scrollRectToVisible(jao.getBounds()));
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }).accelerator(ctrlShiftN);


        zoomInAction = new LambdaAction<>(() -> {
            // The slider's model clamps values to its range, so repeated zooming stops at the ends
            // instead of going past them. Each step moves the value by 10.
            thumbZoomSlider.setValue(thumbZoomSlider.getValue() + 10);
        }).accelerator(ctrlPlus);

        zoomOutAction = new LambdaAction<>(() -> {
            thumbZoomSlider.setValue(thumbZoomSlider.getValue() - 10);
        }).accelerator(ctrlMinus);

        resetZoomAction = new LambdaAction<>(() -> {
            thumbZoomSlider.setValue(100);
        }).accelerator(ctrlZero);

        useOriginalAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                if (isSelected()) {
                    // Using the original and including the original are exclusive. Turning one on
                    // clears the other and runs its action, so the selected objects drop that
                    // setting too. The other action only calls back when it is itself selected,
                    // and it was just cleared, so the two never recurse.
                    includeOriginalAction.setSelected(false);
                    includeOriginalAction.actionPerformed(e);
                }
                List<MileNixObject> list = getSelectMileNixObjects();
                for (MileNixObject jao : list) {
                    Category cat = jao.ao.getCategory();
                    if (cat == Category.image || cat == Category.video) {
                        try {
                            jao.ao.setUseOriginal(isSelected());
                        } catch (IOException ex) {
                            Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                        }
                    }
                }

            }
        };

        rotateLeftAction = new LambdaAction<>(e1 -> {
            adjustOrientation(false);
        }).track();
        rotateRightAction = new LambdaAction<>(e1 -> {
            adjustOrientation(true);
        }).track();
        flipAction = new LambdaAction<>(e1 -> {
            flip();
        }).track();


        cutAction = new LambdaAction<>(() -> {
            List<MileNixObject> selected = getSelectMileNixObjects();
            // The move is initiated even when nothing is selected; the clipboard is only written
            // when there is something to put on it. Paste checks for a pending move before the
            // clipboard, so within the explorer a cut completes as a move.
            explorer.initiateMove(selected);
            if (selected.size() > 0) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new AlbumObjectTransferable(explorer.listSelectedAlbumObjects()), this);
            }
        }).enabled(false).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));


        copyAction = new LambdaAction<>(() -> {
            // Copy cancels a pending cut so the next paste reads the clipboard instead of
            // completing the move.
            explorer.resetMove(); // Reset, we use the clipboard
            List<MileNixObject> selected = getSelectMileNixObjects();
            if (selected.size() > 0) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new AlbumObjectTransferable(explorer.listSelectedAlbumObjects()), this);
            }
        }).enabled(false).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        backAction = new AliasAction(this.historyNavigator.backAction) {{
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
        }};

        forwardAction = new AliasAction(this.historyNavigator.forwardAction) {{
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
        }};

        pasteAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.addFlavorListener(fl -> {
                    flavorChange();
                });
                // The first flavor check is deferred to the event queue so it runs after
                // construction. The system clipboard throws IllegalStateException while it is
                // unavailable. Failures here are ignored, and the listener above calls
                // flavorChange again on the next flavor change.
                SwingUtilities.invokeLater(() -> {
                    try {
                        flavorChange();
                    } catch (IllegalStateException | NullPointerException e) {
                    }
                });
            }

            public void actionPerformed(ActionEvent e) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = clipboard.getContents(explorer);
                try {
                    // Paste precedence: a pending cut wins over the clipboard. Next, a file list
                    // is added as new files. Last, a copied details field is written to every
                    // selected object. Any other content does nothing.
                    if (explorer.isMoveInitiated()) {
                        explorer.completeMove();
                    } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                        explorer.handleFileAdd(files);
                    } else if (clipboard.isDataFlavorAvailable(DetailsEditor.fieldFlavor)) {
                        DetailsEditor.FieldClip clip = (DetailsEditor.FieldClip) t.getTransferData(DetailsEditor.fieldFlavor);
                        DetailsEditor.ReadWriteField field = clip.field;
                        int selectionCount = explorer.selectionModel.getSelectionCount();
                        // Writing one field to several objects asks for confirmation first; with
                        // one or no selection it writes directly.
                        if (selectionCount > 1) {
                            int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, Msg.get("ui.multipleOperationConfirmation", (String) getValue(NAME), selectionCount), (String) getValue(NAME), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (answer != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                        explorer.forSelected(field.type.toString(), jao -> field.saver.accept(jao.ao, clip.stringValue));
                    }
                } catch (IOException | UnsupportedFlavorException ex) {
                    Debug.showStackTraceDialog(MileNixExplorer.this, ex);
                    ex.printStackTrace();
                }
            }
        };

        attachAudioClipAction = new LambdaAction<>(() -> {
            MileNixObject selected = explorer.selectionModel.getSingleSelected();
            if (selected != null) {
                JAudioClipPanel panel = new JAudioClipPanel(selected.ao, this.parent());
                panel.attachAudioClip();
            }
        });

        recordAudioClipAction = new LambdaAction<>(() -> {
            MileNixObject selected = explorer.selectionModel.getSingleSelected();
            if (selected != null) {
                JAudioClipPanel panel = new JAudioClipPanel(selected.ao, this.parent());
                panel.activate();
                panel.prepareForRecord();
            }
        });

        playAudioClipAction = new LambdaAction<>(() -> {
            MileNixObject selected = explorer.selectionModel.getSingleSelected();
            if (selected != null) {
                JAudioClipPanel panel = new JAudioClipPanel(selected.ao, this.parent());
                panel.activate();
                panel.play();
            }
        });

        deleteAudioClipAction = new LambdaAction<>( () -> deleteAttachements(Attachments.Type.AUDIO));

        attachImageAction = new LambdaAction<>(() -> {
            MileNixObject selected = explorer.selectionModel.getSingleSelected();
            if (selected != null) {
                Attachments att = selected.ao.getAttachments();
                FileChooser chooser = ChooserFactory.createFileChooser(parent());
                ChooserFactory.getMyPicturesDirectory().ifPresent(dir -> chooser.setCurrentDirectory(dir));
                chooser.setFileFilter(new FileNameExtensionFilter("Images", "jpg", "jpeg", "png", "svg", "gif", "avif", "heic", "webp", "tif", "tiff"));
                int answer = chooser.showOpenDialog(parent());
                if (answer == JFileChooser.APPROVE_OPTION) {
                    File f = chooser.getSelectedFile();
                    File dest = new File(att.getAttachmentsDir(true), f.getName());
                    try {
                        // The attached image is scaled to fit within 2000 by 2000 and saved under
                        // its original file name in the attachments folder.
                        new AlbumImage(f, parent().engine).scaleToFit(new Dimension(2000, 2000)).saveImage(dest);
                        att.set(dest, Attachments.Type.IMAGE);
                    } catch (IOException ex) {
                        Debug.showErrorDialog(parent(), ex);
                    }
                }
            }
        });

        deleteAttachedImageAction = new LambdaAction<>( () -> deleteAttachements(Attachments.Type.IMAGE));

        revealAudioAttachment = new LambdaAction<>( () -> revealAttachment(Attachments.Type.AUDIO));
        revealImageAttachment = new LambdaAction<>( () -> revealAttachment(Attachments.Type.IMAGE));

        copyRAWSettingsAction = new LambdaAction<>(() -> {
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            if (jao != null) {
                try {
                    if (jao.ao.getCategory() == Category.image && jao.ao.getImageInfo().isRaw()) {
                        setRAWSettingsClipboard(((AlbumObjectImpl) jao.ao).getRAWSettings());
                    }
                } catch (IOException ex) {
                    Debug.showErrorDialog(parent(), ex);
                }
            }
        });

        pasteRAWSettingsAction = new LambdaAction<>(() -> {
            explorer.forSelected(Msg.get("ui.pasteRAWSettings"), jao -> {
                if (jao.ao.getCategory() == Category.image && jao.ao.getImageInfo().isRaw()) {
                    ((AlbumObjectImpl) jao.ao).setRAWSettings(rawSettingsClipboard);
                }
            });
            // The image cache is cleared after the new RAW settings are stored, so images are
            // decoded again with them.
            imageCache.clear();
        });

        resetRAWSettingsAction = new LambdaAction<>(() -> {
            explorer.forSelected(Msg.get("ui.pasteRAWSettings"), jao -> {
                if (jao.ao.getCategory() == Category.image && jao.ao.getImageInfo().isRaw()) {
                    ((AlbumObjectImpl) jao.ao).setRAWSettings(null);
                }
            });
            imageCache.clear();
        });


        selectExcludedAction = new LambdaAction<>(() -> {
            explorer.selectionModel.selectExcluded();
        });

        detailsLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.details);
        });
        captionLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.caption);
        });
        titleLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.title);
        });
        fileNameLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.fileName);
        });
        keywordsLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.keywords);
        });
        tagsLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.tags);
        });
        peopleLabelTypeAction = ToggleAction.of(() -> {
            Config.getConfig().setLabelType(Config.LabelType.people);
        });

        applyOrderingToSubFoldersAction = new LambdaAction<>(() -> {
            AlbumObject cf = getCurrentFolder();
            // Each descendant folder that still exists on disk is updated independently, so the
            // parallel order does not matter. The values come from cf, captured once before the
            // work starts.
            Work.on(currentFolder.getDescendants().parallelStream())
                    .filter(ao -> ao.isFolder() && ao.getFile().exists())
                    .titled(Msg.get("ui.applyToSubFolders"))
                    .forEach(ao -> {
                        ao.setOrdering(cf.getOrdering());
                        ao.setFolderOrdering(cf.getFolderOrdering());
                        ao.setFoldersFirst(cf.isFoldersFirst());
                        ao.setReverseOrdering(cf.isReverseOrdering());
                        ao.setReverseFolderOrdering(cf.isReverseFolderOrdering());
                        ao.invalidate();
                    })
                    .showResult();
        });

        previewButton = viewModeBar.createToggleButton(previewAction);


        newRecentlyAddedViewAction = new LambdaAction<>(e1 -> {
            createView(new RecentlyAddedView(), Msg.get("view.recentlyAddedFolderName"));
        });

        newAlphabeticalViewAction = new LambdaAction<>(e1 -> {
            createView(new AlphabeticalView(), Msg.get("view.alphabeticalFolderName"));
        });

        newDateViewAction = new LambdaAction<>(e1 -> {
            createView(new DateView(), Msg.get("view.dateFolderName"));
        });

        newKeywordsViewAction = new LambdaAction<>(e1 -> {
            createView(new KeywordView(), Msg.get("view.keywordFolderName"));
        });

        newTagViewAction = new LambdaAction<>(e1 -> {
            createView(new TagView(), Msg.get("view.tagFolderName"));
        });

        newPlaceViewAction = new LambdaAction<>(e1 -> {
            createView(new PlaceView(), Msg.get("view.placeFolderName"));
        });

        newCustomFilterViewAction = new LambdaAction<>(e1 -> {
            createView(new CustomFilterView(), Msg.get("view.customFilter"));
        });

        refreshAction = new LambdaAction<>(e1 -> {
            explorer.refreshAction.actionPerformed(e1);
            if (browserPanel.isShowing())
                browserPanel.refreshAction.actionPerformed(e1);
        });


        closeFilterBarAction = new LambdaAction<>(e1 -> {
            filterBarAction.putValue(Action.SELECTED_KEY, false);
            // Clears the toggle state first, then runs the filter bar action, so closing takes the
            // same path as unchecking it.
            filterBarAction.actionPerformed(e1);
        }).accelerator(escape);

        hideExcludedAction = new LambdaAction<>(() -> {
            applyFilters();
            updateStatusBar();
        });

        renameAction = new LambdaAction<>(() -> {
            List<MileNixObject> sel = explorer.selectionModel.getSelectedObjects();
            if (sel.size() == 1) {
                // One selected object is renamed in place, several open the batch rename dialog,
                // and none does nothing.
                sel.get(0).setRenaming();
            } else if (sel.size() > 1) {
                JRenameDialog.show(parent(), sel.stream().map(jao -> jao.ao).collect(Collectors.toList()));
            }
        }).accelerator(f2);


        repairLinkAction = new LambdaAction<>(e1 -> {
            open(explorer.selectionModel.getFocusedObject(), e1.getModifiers());
        });

        openAction = new LambdaAction<>(e1 -> {
            open(explorer.selectionModel.getFocusedObject(), e1.getModifiers());
        }).accelerator(enter);

        showInFilesystemAction = new LambdaAction<>(() -> {
            for (MileNixObject jao : explorer.selectionModel.getSelectedObjects())
                MyDesktop.getDesktop().browseFileDirectory(LinkFile.getResolvedTarget(jao.ao));
        });


        shareModeAction = new LambdaAction<>(() -> {
            String albumURL = (String) getRootFolder().getProperties().get("albumURL");
            // Sharing needs the album URL stored on the root folder. Without it an error is shown
            // and the view does not change.
            if (albumURL == null) {
                JOptionPane.showMessageDialog(this, Msg.get("ui.notUploaded"), Msg.get("ui.errorOccured"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            String title = (String) getRootFolder().getProperties().get("title");
            if (title == null)
                title = getRootFolder().getName();
            sharePanel.updateAlbumInformation(albumURL, title, getRootFolder().getThumbnailPath());
            viewPanel.setSelectedCard(sharePanel);
        });


        reviewModeAction = new LambdaAction<>(() -> {
            // In edit mode the explorer selection is first set to the object being edited, so
            // review starts from it.
            if (isEditMode()) {
                MileNixObject jao = explorer.getMileNixObject(editor.getAO());
                explorer.selectionModel.selectSingle(jao);
                jao.requestFocusInWindow();
            }
            new ReviewMode(explorer, this).setVisible(true);
        }).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));


        notificationButtonAction = new LambdaAction<>(() -> {
            notificationsPopup.show(parent().toolBars.notificationButton, 0, parent().toolBars.notificationButton.getHeight());
        });

        convertLinkToCopyAction = new LambdaAction<>(() -> {
            MonitoredWorkQueue queue = new MonitoredWorkQueue(this, Msg.get("edit.convertLinkToCopy"));
            convertLinkToCopyFolder(explorer.listSelectedAlbumObjects(), queue);
            // Blocks until the queue has finished, so the folder is invalidated and redrawn only
            // after the conversion.
            queue.awaitCompletion();
            currentFolder.invalidate();
            refreshCurrentNode();
            viewFolder(currentFolder);
        });


        deleteAction = new LambdaAction<>(() -> {
            List<MileNixObject> list = explorer.selectionModel.getSelectedObjects();
            if (list.isEmpty()) {
                return;
            }
            // Only objects that are not links count towards the warning, and deleting links alone
            // asks nothing. For example, with two links and one real file selected, the prompt
            // mentions 1.
            long physicalFilesOrFoldersSelected = list.stream().filter(jao -> !jao.ao.isLink()).count();
            if (physicalFilesOrFoldersSelected > 0) {
                int answer = JOptionPane.showConfirmDialog(this, Msg.get("edit.deletePermanentlyInfo", (int) physicalFilesOrFoldersSelected), Msg.get("edit.deleteFilesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // The dialog offers Yes and No, but JOptionPane.OK_OPTION and YES_OPTION are both
                // 0, so comparing with OK_OPTION accepts Yes.
                if (answer != JOptionPane.OK_OPTION) return;
            }
            try {
                // Objects are deleted and removed from the view one at a time. The first
                // IOException stops the loop: objects before it stay deleted and the rest stay
                // untouched. Layout and tree are refreshed in either case.
                for (MileNixObject jao : list) {
                    jao.ao.delete();
                    explorer.remove(jao);
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), Msg.get("edit.deleteFilesTitle"), JOptionPane.ERROR_MESSAGE);
            }
            explorer.validate();
            explorer.repaint();
            refreshCurrentNode();
        }).accelerator(Platform.isMac() ? cmdBackspace : delete);

        saveCopyAsAction = new AbstractAction() {

            private FileChooser chooser;

            @Override
            public void actionPerformed(ActionEvent e) {
                MileNixObject jao = explorer.selectionModel.getFocusedObject();
                // The chooser is created on first use and kept, so later saves start in the last
                // directory used. Its first directory is that of the first file saved.
                if (chooser == null) {
                    chooser = ChooserFactory.createFileChooser(parent);
                    chooser.setDialogTitle(Msg.get("edit.saveCopyAs"));
                    chooser.setCurrentDirectory(jao.ao.getFile().getParentFile());
                }
                File proposed = new File(chooser.getCurrentDirectory(), jao.ao.getFile().getName());
                chooser.setSelectedFile(proposed);
                int returnVal = chooser.showSaveDialog(MileNixExplorer.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File newFile = chooser.getSelectedFile();
                    // A name without a dot gets ".jpg", so "holiday" is saved as "holiday.jpg".
                    if (newFile.getName().indexOf('.') == -1) {
                        newFile = new File(newFile.getParentFile(), newFile.getName() + ".jpg");
                    }
                    boolean write = true;
                    if (newFile.exists()) {
                        int response = JOptionPane.showConfirmDialog(MileNixExplorer.this, Msg.get("edit.fileAlreadyExistsWarning", jao.ao.getFile().getName()), Msg.get("edit.saveCopyAs"), JOptionPane.YES_NO_OPTION);
                        write = response == JOptionPane.YES_OPTION;
                    }
                    if (write) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        try {
                            BufferedImage im = (BufferedImage) jao.ao.loadImage();
                            FilterPipeline pipeline = new FilterPipeline(jao.ao);
                            im = pipeline.processFilters(im);
                            IIOMetadata meta = null;
                            try {
                                // Unreadable metadata is ignored and the copy is written without
                                // it.
                                meta = FileFilters.getMetaData(jao.ao.getFile());
                            } catch (IOException ex) {
                            }
                            // The writer is chosen by the lowercased extension, so "Copy.PNG" uses
                            // the writer for "png".
                            FileFilters.saveImageWithWriter(im, newFile, parent.engine, meta, FileFilters.getCapableWriter(IO.extensionOf(newFile).toLowerCase()));
                            if (meta != null && jao.ao.getOrientation() != Orientation.normal) {
                                try {
                                    // When metadata was copied and the source's orientation is not
                                    // normal, the copy's orientation tag is set to 1, the EXIF
                                    // value for normal. A failure here is ignored.
                                    RotationSupport.setOrientation(1, newFile);
                                } catch (IOException ex) {
                                }
                            }
                            MyDesktop.getDesktop().browseFileDirectory(newFile);
                        } catch (IOException ex) {
                            Debug.showErrorDialog(MileNixExplorer.this, ex);
                        } finally {
                            // The wait cursor is reset even when loading or writing fails.
                            setCursor(Cursor.getDefaultCursor());
                        }
                    }
                }
            }
        };


        includeSelectedAction = new LambdaAction<>(() -> {
            // All changes are grouped under one edit group, which is closed when the block ends,
            // also on an exception.
            try (EditGroup eg = new EditGroup(Msg.get("edit.include"))) {
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    jao.setIncluded(true);
                    applyFilter(jao);
                }
                syncModel();
                if (!isExplorerMode())
                    editor.updateImage(false);
                else
                    tree.repaint();
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        }).accelerator(plus);

        includeOriginalAction = ToggleAction.of(selected -> {
            if (selected) {
                // Mirror of the rule in the use-original action. Passing a null event is fine
                // because that action never reads its event.
                useOriginalAction.setSelected(false);
                useOriginalAction.actionPerformed(null);
            }
            AlbumSynchronizer sync = new AlbumSynchronizer(parent().engine);
            for (MileNixObject jao : getSelectMileNixObjects()) {
                Category cat = jao.ao.getCategory();
                if (cat == Category.image || cat == Category.video) {
                    try {
                        jao.ao.setIncludeOriginal(selected);
                    } catch (IOException ex) {
                        Debug.showFriendlyErrorDialog(this, ex);
                    }
                    sync.deleteOriginal(jao.ao);
                }

            }
        });

        hideAction = ToggleAction.of(selected -> {
            try {
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    // Only folders and web pages can be hidden; other selected objects are
                    // skipped. The first IOException stops the loop.
                    if (jao.ao.isFolder() || jao.ao.getCategory() == Category.webPage) {
                        jao.ao.setHidden(selected);
                    }
                }
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        });

        selectAllAction = new LambdaAction<>(() -> {
            explorer.selectionModel.selectAll();
        }).accelerator(ctrlA);

        copyFiltersAction = new LambdaAction<>(() -> {
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            // Only a single selected object with a displayable image is copied; otherwise the
            // filter clipboard keeps its old contents.
            if (jao != null && jao.ao.hasDisplayableImage())
                imageFilterClipboard = FilterList.clone((FilterList) jao.ao.getProperties().get("filterList"));
        });

        pasteFiltersAction = new LambdaAction<>(() -> {
            forSelectedImages(props -> {
                FilterList fl = props.get("filterList", null);
                if (fl != null) {
                    List<MileNixImageFilter> filters = fl.getFilters();
                    // Clipboard filters already in the list are skipped; each new one is appended
                    // and the position advances by one. For example, pasting three filters of
                    // which one already exists appends two and moves the position from p to p + 2.
                    // Objects without a list receive a clone of the clipboard.
                    for (MileNixImageFilter filter : imageFilterClipboard.getFilters()) {
                        if (fl.findExisting(filter) == null) {
                            filters.add(filter);
                            fl.setPosition(fl.getPosition() + 1);
                        }
                    }
                } else
                    fl = FilterList.clone(imageFilterClipboard);
                props.putHidden("filterList", fl);
                props.store(false);
            });
        });

        removeFiltersAction = new LambdaAction<>(() -> {
            forSelectedImages (props -> {
                props.remove("filterList");
                props.store();
            });
        });

        invertSelectionAction = new LambdaAction<>(() -> {
            explorer.selectionModel.invertSelection();
        });


        orderByNameAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.name));
        orderByLastModifiedDateAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.date));
        orderByCreationDateAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.creationDate));
        orderByAddedDateAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.addedDate));
        orderByCameraDateAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.cameraDate));
        orderByRatingAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.rating));
        orderByTitleAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.title));
        orderByCommentAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.comment));
        orderByCategoryAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.category));
        orderByExtensionAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.extension));
        customOrderingAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.custom));
        useMileNixOrderingAction = ToggleAction.of(() -> setOrdering(AlbumObject.Ordering.milenix));

        reverseOrderingAction = ToggleAction.of(selected -> {
            try {
                // The view is rebuilt even if saving the setting failed.
                currentFolder.setReverseOrdering(selected);
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
            currentFolder.invalidate();
            viewFolder(currentFolder); // Rebuild folder content
            refreshCurrentNode();
        });

        foldersFirstAction = ToggleAction.of(selected -> {
            try {
                currentFolder.setFoldersFirst(selected);
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
            currentFolder.invalidate();
            viewFolder(currentFolder); // Rebuild folder content
        });

        orderFoldersByNameAction = ToggleAction.of(() -> setFolderOrdering(AlbumObject.Ordering.name));
        orderFoldersByLastModifiedDateAction = ToggleAction.of(() -> setFolderOrdering(AlbumObject.Ordering.date));
        orderFoldersByCreationDateAction = ToggleAction.of(() -> setFolderOrdering(AlbumObject.Ordering.creationDate));
        orderFoldersByAddedDateAction = ToggleAction.of(() -> setFolderOrdering(AlbumObject.Ordering.addedDate));

        reverseFolderOrderingAction = ToggleAction.of(selected -> {
            try {
                currentFolder.setReverseFolderOrdering(selected);

            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
            currentFolder.invalidate();
            viewFolder(currentFolder); // Rebuild folder content
            refreshCurrentNode();
        });

        shuffleAction = new LambdaAction<>(() -> {
            Component[] comps = explorer.getComponents();
            // Arrays.asList wraps the array without copying, so shuffling the list reorders comps
            // itself. The components are then removed and re-added in that new order.
            Collections.shuffle(Arrays.asList(comps));
            explorer.removeAll();
            for (Component comp : comps) {
                explorer.add(comp);
            }
            explorer.validate();
            explorer.repaint();
            // The view order is written to the model first. Then the folder is set to custom
            // ordering and the custom menu item is checked to match. A failure to save the
            // ordering is ignored, leaving the view shuffled.
            syncModel(Msg.get("edit.shuffleOrdering"));
            try {
                currentFolder.setOrdering(AlbumObject.Ordering.custom);
                customOrderingAction.setSelected(true);
                handleDisablingOfOrderingMenus();
            } catch (IOException e) {
            }
        });

        includeNodeAction = new LambdaAction<>(() -> {
            setCurrentFolderIncluded(true);
        });

        excludeNodeAction = new LambdaAction<>(() -> {
            setCurrentFolderIncluded(false);
        });

        deleteNodeAction = new LambdaAction<>(() -> {
            try {
                // The parent is read before the folder is deleted, and the tree then selects it.
                AlbumObject parentFolder = currentFolder.getParent();
                currentFolder.delete();
                selectNode(parentFolder);
                refreshCurrentNode();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), Msg.get("edit.deleteFilesTitle"), JOptionPane.ERROR_MESSAGE);
            }
        });

        renameNodeAction = new LambdaAction<>(() -> {
            tree.startEditingAtPath(tree.getLeadSelectionPath());
        });

        excludeSelectedAction = new LambdaAction<>(e -> {
            List<MileNixObject> list = getSelectMileNixObjects();
            // Requires at least one selected object. The first object decides the direction: if it
            // is excluded, all are included; otherwise all are excluded and each is passed to the
            // synchronizer's delete.
            MileNixObject first = list.get(0);
            boolean include = first == null || !first.isIncluded();
            AlbumSynchronizer sync = new AlbumSynchronizer(parent().engine);
            explorer.forSelected(Msg.get("edit.exclude"), jao -> {
                if (!include)
                    sync.delete(jao.ao);
                jao.setIncluded(include);
            });
            new ArrayList<>(list).forEach(this::applyFilter);
            tree.repaint();
        }).track().accelerator(minus);

        wrapInFolderAction = new LambdaAction<>(e -> {
            Tracer.getInstance().trace("Wrap in folder");
            try (EditGroup eg = new EditGroup(Msg.get("edit.wrapInFolder"))) {
                List<MileNixObject> selected = getSelectedOrAll();
                // The new folder is inserted at the index closest to the objects it will hold.
                // Each object is moved into it and its tile removed; the first IOException stops
                // the loop, with the objects already moved left inside.
                int insertIndex = getClosestIndex(selected);
                AlbumObject ao = currentFolder.createFolder(insertIndex, Msg.get("edit.newFolder"));
                MileNixObject newFolder = addJAO(insertIndex, ao);
                newFolder.setRenaming();
                for (MileNixObject jao : selected) {
                    jao.ao.moveTo(newFolder.ao);
                    explorer.remove(jao);
                }
                // Invalidated after the moves so the new folder reflects its contents.
                newFolder.ao.invalidate();
                explorer.validate();
                explorer.repaint();
                refreshCurrentNode();
                explorer.scrollRectToVisible(newFolder.getBounds());
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }).track().accelerator(ctrlAltW);

        flattenAction = organizeAction(JFlattenDialog::new).accelerator(ctrlAltF);
        groupAlphabeticallyAction = organizeAction(JAlphabeticalGroupingDialog::new).accelerator(ctrlAltA);
        groupByDateAction = organizeAction(JDateGroupingDialog::new).accelerator(ctrlAltG);

        groupByPlaceAction = organizeAction(JPlaceGroupingDialog::new).accelerator(ctrlAltP);

        groupByKeywordsAction = organizeAction(JKeywordGroupingDialog::new).accelerator(ctrlAltK);
        writeFaceNamesAction = new LambdaAction<>(e -> {
            List<AlbumObject> images = TreeCollection.of(getSelectedOrAll().stream().map(jao -> jao.ao).collect(Collectors.toList()))
                    .stream().filter(ao -> !ao.isFolder() && ao.getCategory() == Category.image)
                    .collect(Collectors.toList());
            // Only non-folder images count; with none, nothing is asked or run.
            if (images.isEmpty()) return;
            // A lambda cannot update a local int, and an AtomicInteger also stays correct if the
            // work runs on several threads. It counts images for which at least one name was
            // written.
            AtomicInteger files = new AtomicInteger();
            Work<AlbumObject> work = Work.on(images)
                .titled(Msg.get("edit.writeFaceNames"))
                .owner(parent())
                .ask(Msg.get("edit.writeFaceNamesConfirm", images.size()))
                .forEach(ao -> { if (FaceService.getInstance().writeNamesToXmp(ao) > 0) files.incrementAndGet(); });
            // The summary is shown only when the work was neither aborted nor cancelled.
            if (!work.isAborted() && !work.isCancelled())
                JOptionPane.showMessageDialog(parent(), Msg.get("edit.writeFaceNamesDone", files.get()), Msg.get("edit.writeFaceNames"), JOptionPane.INFORMATION_MESSAGE);
        }).track();

        groupByTagsAction = organizeAction(JTagGroupingDialog::new).accelerator(ctrlAltT);
        groupByCreatorAction = organizeAction(JCreatorGroupingDialog::new).accelerator(ctrlAltC);
        groupByCalendarAction = organizeAction(JCalendarGroupingDialog::new);

        shuffleSelectedAction = new RearrangeSelectedAction() {
            @Override
            protected void rearrange(ActionEvent e, List<MileNixObject> selected) {
                Collections.shuffle(selected);
            }
        };

        printAction = new LambdaAction<>( e -> {
            // The print dialog is built once and reused; only its title changes, depending on
            // whether anything is selected.
            if (printDialog == null) {
                printDialog = new JPrintDialog(parent().context);
                printDialog.setLocationRelativeTo(parent());
            }
            if (explorer.getSelectedAlbumObjects().length > 0) {
                printDialog.setTitle(Msg.get("print.printSelected"));
            } else {
                printDialog.setTitle(Msg.get("print.print"));
            }
            printDialog.setVisible(true);
        }).track();

        filterBar = new JFilterBar(this);
        folderPropertyPanel = new JFolderPropertyPanel(this);
        addressBar = new JAddressBar(this);
        // Explorer + folder property panel
        explorerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, explorerScrollPane, folderPropertyPanel);

        addButton = new JMenuButton(addAction) {
            @Override
            protected void onShowMenu() {
                // The menu is rebuilt each time it opens, so import actions registered by plugins
                // after startup also appear.
                menu.removeAll();
                menu.add(addFromDiskAction);
                menu.add(addFromPhoneAction);
                menu.addSeparator();
                for (Action a : MileNixContext.getInstance().getPluginContext().getImportActions()) {
                    menu.add(a);
                }
            }
        };

        newViewButton = new JMenuButton() {
            {
                menu.setName(Msg.get("ui.newView"));
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        // Hovering over the button shows the views hint in a speech bubble.
                        TipOfTheDay.showSpeechBubble(MileNixExplorer.this.newViewButton, new Hour(3), Msg.get("ui.viewsHint"), 15);
                    }
                });
            }

            @Override
            protected void onShowMenu() {
                menu.removeAll();
                menu.add(newRecentlyAddedViewAction);
                menu.add(newAlphabeticalViewAction);
                menu.add(newDateViewAction);
                menu.add(newPlaceViewAction);
                menu.add(newKeywordsViewAction);
                menu.add(newTagViewAction);
                menu.add(newCustomFilterViewAction);
            }
        };

        newPageButton = new JMenuButton() {
            {
                menu.setName(Msg.get("edit.newPage"));
            }

            @Override
            protected void onShowMenu() {
                File skinDir = Config.getConfig().chainedSkinsDir.getFile(MileNixExplorer.this.parent.engine.getSkin());
                File templatesDir = new File(skinDir, "templates");
                menu.removeAll();
                menu.add(newWebLocationAction);
                // Rebuilt on each open. The empty-page item is enabled only with full site
                // support, and every file accepted by TemplateFilter in the skin's templates
                // folder becomes an item whose name the template listener reads back.
                newEmptyPageAction.setEnabled(MileNixExplorer.this.isFullSiteSupport());
                menu.add(newEmptyPageAction);
                if (templatesDir.exists()) {
                    menu.addSeparator();
                    for (File f : templatesDir.listFiles(new TemplateFilter())) {
                        JMenuItem item = new JMenuItem(f.getName());
                        item.setName(f.getName());
                        item.addActionListener(templateListener);
                        menu.add(item);
                    }
                }
            }
        };

        draggingObjects = false;

        rootNameChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pce) {
                String newName = pce.getNewValue().toString();
                try {
                    // Renaming the root renames the image directory; a failure is reported in a
                    // dialog, not rethrown.
                    parent.renameImageDirectory(newName);
                } catch (IOException ex) {
                    Debug.showErrorDialog(parent, ex);
                }
            }
        };

        // The final field is assigned only here, after every action above has been built. Inside
        // this constructor the name parent refers to the parameter, which shadows the field. The
        // anonymous classes and lambdas above that use parent therefore capture the parameter and
        // work even though the field is still unset. Code outside the constructor that reads the
        // field, such as the template listener, only sees a value once this line has run.
        this.parent = parent;

        browserPanel = new BrowserPanel(parent.context, previewWindow);
        albumManager = new MileNixManager(parent.context, tree);
        projectGroupsPanel = new JProjectGroupsPanel(this);

        explorer = new JExplorerPanel(this);
        welcomePanel = new JWelcomePanel(this);
        editor = new JEditPanel(this);
        // The peek panel takes the explorer panel, so it must be created after it.
        peekPanel = new JPeekPanel(explorer);

        previewWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                browserPanel.dispose();
            }
        });
        Rectangle bounds = previewWindow.getGraphicsConfiguration().getBounds();
        // Without saved bounds, the preview window gets two thirds of the screen width, capped at
        // 1024, and the full screen height. On a 1920-pixel-wide screen that is min(1280, 1024) =
        // 1024; on a 1366-pixel screen it is 910.
        if (WindowUtilities.getSavedBounds(previewWindow) == null)
            previewWindow.setSize(Math.min(bounds.width * 2/3, 1024), bounds.height);


        // Constructed only for its effect of attaching to the tree; no reference is kept.
        new ExplorerTreeTransferHandler(tree, albumManager.getAlbumRootComponent(), this);
        // A failure in init is only printed; the constructor still completes and the setup below
        // still runs.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        glassButton.addActionListener(e1 -> {
            Container c;
            // Walks up from the glass button to the enclosing tile; the loop has no body. c ends
            // up null when the button is not inside a tile, and then nothing happens.
            for (c = glassButton.getParent(); c != null && !(c instanceof MileNixObject); c = c.getParent()) ;
            if (c != null) {
                MileNixObject jao = (MileNixObject) c;
                // Clicking on an unselected tile selects only that tile, so the menu acts on what
                // was clicked.
                if (!jao.isSelected()) {
                    explorer.selectionModel.deselectAll();
                    jao.setSelected(true);
                    explorer.selectionModel.setFocusedObject(jao);
                }
                // A synthetic popup-trigger event for the third mouse button lets the ordinary
                // popup path show the component menu, as if the tile had been right-clicked.
                maybeShowPopup(new MouseEvent(jao, 0, System.currentTimeMillis(), MouseEvent.BUTTON3, glassButton.getWidth() / 2, glassButton.getHeight() / 2, 1, true), componentPopup);
            }
        });
        glassButton.setVisible(false);

        // The render thread is started last, once every panel and field it might use exists.
        renderThread = new RenderThread();
        renderThread.start();
    }

}
