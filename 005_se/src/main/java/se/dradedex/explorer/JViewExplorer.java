/*
 * Shows one view album object in a modeless dialog, with its folder tree on the left and
 * thumbnails of the selected folder's children on the right. configureTree builds the
 * FolderTreeNode tree on a background thread. Back on the AWT thread it installs the model, finds
 * the new counterpart of the old current folder by key path, and shows that folder through
 * viewFolder. viewFolder moves the folder property listeners to the new folder and refreshes the
 * address field, thumbnails, tree selection, parent action, status bar and title. Tree selection
 * events come back into viewFolder, and ordering, edit and reload actions rebuild the tree through
 * configureTree.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.milenix.review.ReviewMode;
import net.milenix.util.Work;
import net.milenix.views.View;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JDividerBar;
import se.dradedex.component.JFadingText;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JNiceTextField;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.ToggleAction;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.structure.TagTransformer;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * A dialog for exploring/editing a single View.
 * 
 */
@SuppressWarnings("serial")
public class JViewExplorer extends JDialog {

    /**
     * Orderings offered in the ordering menu, in menu order; onShowMenu makes one radio item per
     * entry.
     */
    private static AlbumObject.Ordering[] orderings = { AlbumObject.Ordering.name, AlbumObject.Ordering.date,
            AlbumObject.Ordering.creationDate, AlbumObject.Ordering.cameraDate, AlbumObject.Ordering.addedDate,
            AlbumObject.Ordering.rating, AlbumObject.Ordering.title, AlbumObject.Ordering.comment,
            AlbumObject.Ordering.category, AlbumObject.Ordering.extension, AlbumObject.Ordering.milenix };

    /** The integrated MileNix explorer. */
    private MileNixExplorer context;

    /** The view (model). */
    private ViewAlbumObject viewObject;

    /** The currently viewed folder. */
    private VirtualFolder currentFolder;

    /** The panel where the thumbnails are laid out. */
    private JViewObjectsPanel explorer;

    /** The address field on top of the folder content view. */
    private JAddressField addressField;

    /** The scroller on the right panel. */
    private JScrollPane contentsScroller;

    /** The folder tree view. */
    private final JTree tree = new NonCollapsableJTree((TreeModel) null);

    /** Scroller for the folder tree. */
    private JScrollPane treeScroller = new JScrollPane(tree);

    /** Area on the right side, the view objects panel + address line etc. */
    private JPanel rightPanel = new JPanel(new BorderLayout());

    /** The splitter between folder tree and view objects panel. */
    private JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroller, rightPanel);

    /** Status bar in the bottom. */
    private JStackLabel statusBar = new JStackLabel();

    /** The peek panel. */
    private JPeekPanel peekPanel;

    /**
     * Started and stopped once around each background tree build in configureTree.
     */
    private JProgressSpinner progressSpinner = new JProgressSpinner();

    /**
     * Moves to the parent folder by selecting the parent tree path, which reaches viewFolder
     * through treeSelectionListener; viewFolder keeps this action's enabled state in sync.
     */
    @ToolTipText("ui.up")
    @Icon("16x16/folder-up.svg")
    public Action parentFolderAction = new LambdaAction<JViewExplorer>(() -> {
        // Only acts inside the view's subtree and never above the view root itself.
        if(currentFolder.isWithin(viewObject) && currentFolder != viewObject) {

            // With no tree selection getSelectionPath returns null and this throws, so the catch
            // selects the parent node directly instead.
            try {
                /* Follow the tree */
                tree.setSelectionPath(tree.getSelectionPath().getParentPath());
            } catch(Exception ex) {
                /* Not possible, jump to the parent of the current folder */
                selectNode(currentFolder.getParent());
            }
        }
    }).enabled(false);

    @Text("edit.open")
    public Action openAction = new LambdaAction<JViewExplorer>(() -> {
        // Nothing happens unless getSingleSelected yields an object.
        MileNixObject singleSelected = explorer.selectionModel.getSingleSelected();
        if(singleSelected == null) {
            return;
        }
        AlbumObject selected = singleSelected.ao;

        // Only folders open; selecting the node shows the folder through the tree selection
        // listener.
        if(selected.isFolder()) {
            selectNode(selected);
        }
    });

    @ToolTipText("ui.reload")
    @Icon("16x16/refresh.svg")
    final Action reloadAction = new LambdaAction<JViewExplorer>(() -> {
        // Invalidates the view's content before the asynchronous rebuild, so the new tree is built
        // from fresh data; the current folder is then re-found by key path.
        viewObject.invalidate();
        viewObject.updateRepresentingIcon();
        configureTree();
    });

    @ToolTipText("ui.editView")
    @Icon("16x16/edit.svg")
    final Action editAction = new LambdaAction<JViewExplorer>(() -> {
        View view = viewObject.getView();

        // The view's editing UI is shown in a modal OK/Cancel pane, and on OK it must implement
        // EditListener for the cast below.
        JComponent ui = view.getUserInterface(viewObject, context);
        JOptionPane optPane = new JOptionPane(ui, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optPane.createDialog(this, Msg.get("ui.editView"));
        ContextHelp.getInstance().installHelpButton(dialog, ContextHelp.Corner.TOP_RIGHT);

        dialog.pack();
        dialog.setVisible(true);

        // Only a pressed button leaves an Integer value; closing the dialog any other way counts
        // as cancel and calls cancelEdit.
        if(optPane.getValue() instanceof Integer && ((Integer) optPane.getValue()).intValue() == JOptionPane.OK_OPTION) {
            ((EditListener) ui).setAlbumObject(null);

            /* Reload */
            reloadAction.actionPerformed(null);
        } else {
            view.cancelEdit();
        }
    });

    @Text("ui.applyToSubFolders")
    @ToolTipText("ui.applyToSubFoldersToolTip")
    final Action applyToSubFoldersAction = new LambdaAction<JViewExplorer>(() -> {
        // Captured at start so every descendant gets the ordering of the folder that was current
        // when the action began.
        AlbumObject cf = currentFolder;

        // Each VirtualFolder below the current folder receives its ordering and reverse flag and
        // is reordered.
        Work.on(currentFolder.getDescendants().parallelStream())//
                .filter(ao -> ao instanceof VirtualFolder)//
                .titled(Msg.get("ui.applyToSubFolders"))//
                .forEach(ao -> {
                    ao.setReverseOrdering(cf.isReverseOrdering());
                    ao.setOrdering(cf.getOrdering());
                    ((VirtualFolder) ao).reorder();
                });

        configureTree();
    });

    @ToolTipText("ui.imageOrderingBorder")
    @Icon("16x16/ordering.svg")
    JMenuButton orderingButton = new JMenuButton() {
        @Override
        protected void onShowMenu() {
            // The menu is rebuilt on each opening so the radio choice and reverse box match the
            // folder shown at that moment.
            menu.removeAll();

            AlbumObject.Ordering selectedOrdering = currentFolder.getOrdering();

            for(AlbumObject.Ordering o : orderings) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(o.toString());

                // name() and valueOf round trip, so the listener recovers the exact enum constant
                // and keeps the current reverse flag.
                item.setActionCommand(o.name());

                if(o == selectedOrdering) {
                    item.setSelected(true);
                }

                item.addActionListener(ae -> {
                    setOrdering(AlbumObject.Ordering.valueOf(item.getActionCommand()), currentFolder.isReverseOrdering());
                });
                menu.add(item);
            }
            menu.addSeparator();

            JCheckBoxMenuItem reverse = new JCheckBoxMenuItem(Msg.get("edit.reverseOrdering"));
            reverse.setSelected(currentFolder.isReverseOrdering());

            // With milenix ordering the reverse box is shown unchecked and disabled, whatever flag
            // the folder holds.
            if(currentFolder.getOrdering() == AlbumObject.Ordering.milenix) {
                /* MileNix always wins! */
                reverse.setSelected(false);
            }

            // Reversing has no meaning under milenix ordering, so the box cannot be toggled then.
            reverse.setEnabled(currentFolder.getOrdering() != AlbumObject.Ordering.milenix);
            reverse.addActionListener(ae -> {
                // Keeps the ordering and changes only the reverse flag.
                setOrdering(currentFolder.getOrdering(), reverse.isSelected());
            });

            menu.add(reverse);
            menu.addSeparator();

            menu.add(applyToSubFoldersAction);
        }
    };

    @Text("ui.showTarget")
    public Action showTargetAction = new LambdaAction<JViewExplorer>(() -> {
        // Only a single selected LinkAlbumObject with a non-null target leads anywhere; everything
        // else is ignored.
        MileNixObject selected = explorer.selectionModel.getSingleSelected();

        if(selected != null && selected.ao instanceof LinkAlbumObject) {
            LinkAlbumObject link = ((LinkAlbumObject) selected.ao);
            AlbumObject target = link.getTarget();

            if (target != null) {
                /* Bring the album explorer frame to front */
                context.parent.toFront();
                // Brings the main window forward and navigates it to the link target's path.
                context.gotoPath(target.getPathFromRoot());
            }
        }
    });

    /** Escape key closes this frame */
    Action closeAction = new LambdaAction<JViewExplorer>("close", () -> setVisible(false));

    @Text("edit.folderThumbnail")
    @Icon("16x16/folderthumb.svg")
    private ToggleAction useAsFolderThumbnailAction = new ToggleAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Expects exactly one selected object of type AlbumObjectImpl; maybeShowPopup sets the
            // toggle state before the menu appears.
            MileNixObject jao = explorer.selectionModel.getSingleSelected();
            AlbumObjectImpl ao = (AlbumObjectImpl) jao.ao;

            // Checked makes the object the current folder's thumbnail; unchecked clears it.
            currentFolder.setRepresentingAlbumObject(isSelected() ? ao : null);
        }
    };

    @Text("ui.review")
    public Action reviewModeAction = new AbstractAction() {
        {
            // Space triggers ReviewMode over the thumbnail panel.
            putValue(Action.ACCELERATOR_KEY, MileNixExplorer.space);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ReviewMode rm = new ReviewMode(explorer, context);
            rm.setVisible(true);
        }
    };

    /**
     * Retitles the dialog when the view is renamed.
     */
    private PropertyChangeListener nameListener = pce -> updateTitle();

    /**
     * Hides the dialog when the main frame's root folder changes.
     */
    private PropertyChangeListener rootFolderListener = pce -> setVisible(false);

    private PropertyChangeListener representingAlbumObjectListener = evt -> explorer.repaint();

    /**
     * Shows a fading hint with the new ordering over the content pane and updates the title
     * suffix.
     */
    private PropertyChangeListener orderingListener = evt -> {
        JFadingText fadingText = new JFadingText(Msg.get("ui.orderingHint", currentFolder.getOrdering().toString()),
                (JComponent) getContentPane());
        fadingText.install(this);

        updateTitle();
    };

    /**
     * A model change in the view triggers the same rebuild as the reload button.
     */
    private PropertyChangeListener modelChangedListener = evt -> reloadAction.actionPerformed(null);

    /**
     * A null lead path, as when the selection is cleared, is ignored. Every node must be a
     * FolderTreeNode holding a VirtualFolder.
     */
    private TreeSelectionListener treeSelectionListener = e -> {
        TreePath tp = e.getNewLeadSelectionPath();

        if(tp != null) {
            FolderTreeNode selectedNode = (FolderTreeNode) tp.getLastPathComponent();
            viewFolder((VirtualFolder) selectedNode.getAlbumObject());
        }
    };

    /**
     * Set by postInit so the center layout is chosen only after the first completed tree build.
     */
    private boolean initiated;

    private void setOrdering(AlbumObject.Ordering ordering, boolean reverse) {
        try {
            currentFolder.setOrdering(ordering);
            currentFolder.setReverseOrdering(reverse);
            // Reorders at once; on IOException an error dialog appears, and the tree is rebuilt in
            // either case.
            currentFolder.reorder();
        } catch(IOException ex) {
            Debug.showErrorDialog(this, ex);
        }

        configureTree();
    }

    private void updateTitle() {
        // For view name V, view type T and date ordering reversed, the title reads "V (T -
        // <reverse label> date)". With milenix ordering no suffix is added. The "view" property
        // must hold a View.
        String title = viewObject.getName() + " (" + ((View) viewObject.getProperties().get("view")).getName();
        // currentFolder is still null when the constructor calls this, so only "V (T)" appears
        // until a folder is shown.
        if (currentFolder != null && currentFolder.getOrdering() != AlbumObject.Ordering.milenix) {
            title += " - ";
            if (currentFolder.isReverseOrdering())
                title += Msg.get("edit.reverseOrdering") + " ";

            title += currentFolder.getOrdering();
        }
        title += ")";
        setTitle(title);
    }

    public JViewExplorer(MileNixExplorer context, ViewAlbumObject viewObject) {
        // Modeless with the main frame as owner, so the main window stays usable while this dialog
        // is open.
        super(context.parent, ModalityType.MODELESS);
        setAlwaysOnTop(false); // Defeat "main always on top" mode.

        this.context = context;
        this.viewObject = viewObject;

        viewObject.addPropertyChangeListener("name", nameListener);
        viewObject.addPropertyChangeListener("modelChanged", modelChangedListener);
        context.parent.addPropertyChangeListener("rootFolder", rootFolderListener);
        Msg.maintainTranslated(this);

        updateTitle();

        KeyStroke ks = MileNixExplorer.escape;

        JComponent pane = getLayeredPane();
        // Escape hides the dialog from anywhere in the window.
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The panel and address field must exist before configureTree below, because its
        // completion calls viewFolder, which uses both.
        explorer = new JViewObjectsPanel(context);
        peekPanel = new JPeekPanel(explorer);

        JComponent cp = (JComponent) getContentPane();
        cp.setLayout(new BorderLayout());
        cp.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 1));

        contentsScroller = new JScrollPane(explorer);

        // Keeps the vertical unit increment equal to the configured scroll speed.
        Config.getConfig().bind("explorerScrollSpeed",
                pce -> contentsScroller.getVerticalScrollBar().setUnitIncrement(Config.getConfig().getExplorerScrollSpeed()));

        addressField = new JAddressField();
        tree.setBackground(MileNixColor.text);

        /* Set up the splitter */
        splitter.setContinuousLayout(true);

        treeScroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));
        tree.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        rightPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
        contentsScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, MileNixColor.border));

        // Starts the asynchronous build; the center area stays empty until postInit runs on
        // completion.
        configureTree();
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        /* Adjust divider when clicking boxes on the tree */
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                adjustDivider();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                adjustDivider();
            }
        });

        // Rebuilds each thumbnail's view mode when the label type setting changes, but only once a
        // folder is being shown.
        Config.getConfig().addPropertyChangeListener("labelType", (evt) -> {
            /* Setup view format as it may have changed */
            if (currentFolder != null) {
                explorer.objects().forEach(x -> x.setupViewMode());

                validate();
                context.repaint();
            }
        });

        Config.getConfig().addPropertyChangeListener("thumbnailQuality", pce -> {
            explorer.repaint();
        });

        JCleanToolBar tb = new JCleanToolBar(parentFolderAction, reloadAction);
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(tb, BorderLayout.WEST);
        topPanel.add(addressField, BorderLayout.CENTER);

        JCleanToolBar rightToolBar = new JCleanToolBar();
        rightToolBar.add(editAction);
        rightToolBar.add(orderingButton);
        topPanel.add(rightToolBar, BorderLayout.EAST);

        rightPanel.add(topPanel, BorderLayout.NORTH);
        rightPanel.add(contentsScroller, BorderLayout.CENTER);

        /* Fix south panel */
        JPanel southPanel = new JPanel(new RiverLayout2());
        southPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));

        southPanel.add(progressSpinner);

        JLabel sourceLabel = createViewSourceLabel(viewObject);

        if (Platform.isMac()) {
            // On Mac the status font is 2 points smaller and the source label shares it.
            statusBar.setFont(statusBar.getFont().deriveFont(statusBar.getFont().getSize2D() - 2.0f));
            sourceLabel.setFont(statusBar.getFont());
        }

        sourceLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        southPanel.add(statusBar);
        southPanel.add(new JDividerBar());
        southPanel.add(sourceLabel);

        cp.add(southPanel, BorderLayout.SOUTH);

        /* Key handling */
        explorer.configureKeys(contentsScroller);

        // Space, backspace and enter work whenever focus is anywhere inside the thumbnail panel.
        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(MileNixExplorer.space, "reviewModeAction");
        explorer.getActionMap().put("reviewModeAction", reviewModeAction);

        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(MileNixExplorer.backspace, "parentFolderAction");
        explorer.getActionMap().put("parentFolderAction", parentFolderAction);

        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(MileNixExplorer.enter, "openAction");
        explorer.getActionMap().put("openAction", openAction);

        // Starts at 720 by 520 and is placed 20 pixels in from a corner of the main frame.
        setPreferredSize(new Dimension(720, 520));
        pack();

        WindowUtilities.positionChildAtCorner(this, context.parent, 20);
    }

    /**
     * Runs once, after the first tree build, so the folder check sees the loaded view.
     */
    private void postInit() {
        if (!initiated) {
            JComponent cp = (JComponent) getContentPane();

            // A view with no folder children shows the right panel alone. Adding it to the content
            // pane takes it out of the splitter, since a Swing component has one parent.
            if (viewObject.getChildren(Category.folder).isEmpty()) {
                /* No point having a JSplitter only with images... */
                cp.add(rightPanel, BorderLayout.CENTER);
            } else {
                cp.add(splitter, BorderLayout.CENTER);
            }

            validate();
            repaint();

            initiated = true;
        }
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);

        // Deferred until pending events are processed, so the thumbnail panel gets focus once the
        // window is up and its key bindings work.
        SwingUtilities.invokeLater(() -> explorer.requestFocusInWindow());
    }

    private void viewFolder(VirtualFolder folder) {
        // Listeners leave the old folder before joining the new one, so only the shown folder
        // triggers repaints and ordering hints.
        if(currentFolder != null) {
            currentFolder.removePropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);
            currentFolder.removePropertyChangeListener("ordering", orderingListener);
        }

        this.currentFolder = folder;
        currentFolder.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);
        currentFolder.addPropertyChangeListener("ordering", orderingListener);

        addressField.setText(folder.getPathFromRoot());
        explorer.viewFolder(folder);

        // Keeps the tree in step when navigation came from a double-click or a rebuild rather than
        // from the tree.
        selectNode(folder);

        // Same condition as the guard in parentFolderAction: disabled at the view root and outside
        // the view.
        parentFolderAction.setEnabled(currentFolder.isWithin(viewObject) && currentFolder != viewObject);

        updateStatusBar();
        updateTitle();
    }

    /**
     * Expands as well as selects, so the folder's subfolders are visible in the tree.
     */
    public void selectNode(AlbumObject folder) {
        TreePath path = getTreePathFor(folder);
        tree.setSelectionPath(path);
        tree.expandPath(path);
    }

    private void adjustDivider() {
        // Deferred so the tree's preferred width already reflects the expanded or collapsed node.
        SwingUtilities.invokeLater(() -> {
            int newWidth = tree.getPreferredSize().width;

            /* Don't let the box changing swing (collapsing/expanding a node) make the scrollbar reappear */
            newWidth += 12;

            splitter.setDividerLocation(newWidth);
        });
    }

    private TreePath getTreePathFor(AlbumObject folder) {
        // Collects the chain from the folder upward, root first, leaving out the topmost object
        // whose parent is null.
        LinkedList<AlbumObject> ancestors = new LinkedList<>();
        AlbumObject ao = folder;
        while(ao.getParent() != null) {
            ancestors.addFirst(ao);
            ao = ao.getParent();
        }

        TreePath tp = new TreePath(tree.getModel().getRoot());

        // Children are matched by identity. An entry with no match, such as an object above the
        // view, leaves the path unchanged. For the chain Root, V, A, B with the tree root on V,
        // the list is V, A, B: V matches nothing, then A and B match, giving V/A/B.
        for(AlbumObject d : ancestors) {
            FolderTreeNode node = (FolderTreeNode) tp.getLastPathComponent();

            @SuppressWarnings("unchecked")
            Enumeration<TreeNode> tne = node.children();
            while(tne.hasMoreElements()) {
                FolderTreeNode child = (FolderTreeNode) tne.nextElement();
                if(child.getAlbumObject() == d) {
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }
        }
        return tp;
    }

    /**
     * Incremented per build; a finished build is applied only while its number is still the
     * latest.
     */
    private int treeGeneration;

    /** Constructs the tree in the background, sets it on the tree component and shows the resolved current folder. */
    private void configureTree() {
        // Example: builds 1 and 2 start in turn; if build 1 finishes last, 1 differs from 2 and
        // its result is dropped.
        final int generation = ++treeGeneration;

        progressSpinner.workStarted();

        CompletableFuture.supplyAsync(() -> {
            FolderTreeNode rootNode = new FolderTreeNode(viewObject);
            // Enumerates every node's children on the background thread, so that work is done
            // before the model reaches the event thread.
            preload(rootNode);

            return rootNode;
        }).whenComplete((rootNode, error) -> MileNixUtilities.runOnAWT(() -> {
            // The spinner stops for failed and outdated builds too, keeping start and stop calls
            // paired.
            progressSpinner.workDone();

            if(error != null) {
                // On failure the old tree and folder stay in place.
                System.err.println("Error building view " + viewObject + ": " + error);
            } else if (generation == treeGeneration) {
                // The listener is off during the model swap so the change does not reach
                // viewFolder; the resolved folder is then shown explicitly.
                tree.removeTreeSelectionListener(treeSelectionListener);
                tree.setModel(new DefaultTreeModel(rootNode));
                tree.addTreeSelectionListener(treeSelectionListener);

                viewFolder(resolveCurrentFolder());
                postInit();
                adjustDivider();
            }
        }));
    }

    /**
     * Depth-first recursion whose depth equals the folder nesting depth.
     */
    private static void preload(FolderTreeNode node) {
        @SuppressWarnings("unchecked")
        Enumeration<TreeNode> children = node.children();

        while(children.hasMoreElements()) {
            preload((FolderTreeNode) children.nextElement());
        }
    }

    /**
     * Find the folder in a newly loaded tree that is the equivalent of the old
     * "currentFolder", as it is not a actually the same but should represent the
     * same path.
     */
    private VirtualFolder resolveCurrentFolder() {
        // First build, or the view root itself, starts at the view.
        if(currentFolder == null || currentFolder == viewObject) {
            return viewObject;
        }

        LinkedList<String> keys = new LinkedList<>();
        AlbumObject end = currentFolder;

        // Collects keys from the current folder up to the view; a folder outside the view collects
        // keys up to the top, whose first lookup then fails and yields the view.
        while(end != null && end != viewObject) {
            keys.addFirst(end.getKey());
            end = end.getParent();
        }

        VirtualFolder folder = viewObject;

        // Walks down the new tree by key. If a key is not found, the deepest folder reached is
        // returned. Example: with keys A, B and B gone after a reload, the result is A.
        for(String key : keys) {
            AlbumObject child = folder.getChild(key); // Fast lookup mechanism

            if(!(child instanceof VirtualFolder)) {
                /* Lookup failed, check manually*/
                child = null;

                // Falls back to a linear scan of VirtualFolder children with an equal key.
                for(AlbumObject ao : folder.getChildren()) {
                    if(ao instanceof VirtualFolder && key.equals(ao.getKey())) {
                        child = ao;
                        break;
                    }
                }

                if(child == null) {
                    /* Giving up */
                    return folder;
                }
            }

            folder = (VirtualFolder) child;
        }

        return folder;
    }

    private void updateStatusBar() {
        // Counts every child of the folder, folders included.
        statusBar.setText(currentFolder.getChildren().size() + " " + Msg.get("ui.objects"));
    }

    private static JLabel createViewSourceLabel(ViewAlbumObject viewObject) {
        String msg = Msg.get("info.source") + ": /";
        JLabel label = new JLabel();

        // If the view source cannot be resolved and throws IllegalArgumentException, the raw
        // "viewSource" property is shown in red instead.
        try {
            label.setText(msg + viewObject.getViewSource().getPathFromRoot());
        } catch (IllegalArgumentException ex) {
            label.setText(msg + viewObject.getProperties().get("viewSource"));
            label.setForeground(Color.red);
        }

        return label;
    }

    /** The panel where the thumbnails are laid out. */
    private class JViewObjectsPanel extends MileNixObjectsPanel {
        /**
         * Shared by every thumbnail added in viewFolder.
         */
        MouseAdapter mouseOnComponentAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The listener is attached only to MileNixObject components, so this cast holds.
                MileNixObject jao = (MileNixObject) e.getComponent();
                // The peek panel handles the press first; if it consumes the event, selection and
                // popup are skipped.
                peekPanel.mousePressed(e, () -> peekPanel.loadImage(jao.ao));
                if (e.isConsumed()) {
                    return;
                }

                handleSelection(e);
                // Popup triggers are checked on both press and release because platforms differ in
                // which one is the trigger.
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                peekPanel.mouseReleased(e);
                handleSelectionMouseReleased(e);
                maybeShowPopup(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                MileNixObject jao = (MileNixObject) e.getComponent();

                // Focus follows the mouse onto the thumbnail under the pointer.
                if(!jao.isFocusOwner()) {
                    jao.requestFocusInWindow();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                MileNixObject jao = (MileNixObject) e.getComponent();

                // A double left click opens a folder in this dialog, jumps to a link target marked
                // by TagTransformer.isForReview in the main window's editor, or else runs
                // showTargetAction.
                if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    if(jao.ao.isFolder()) {
                        JViewExplorer.this.viewFolder((VirtualFolder) jao.ao);
                    } else if (TagTransformer.isForReview(jao.ao) && jao.ao instanceof LinkAlbumObject
                            && ((LinkAlbumObject) jao.ao).getTarget() != null) {
                        AlbumObject target = ((LinkAlbumObject) jao.ao).getTarget();
                        context.parent.toFront();

                        // Read before gotoPath, so the choice rests on the mode in effect before
                        // navigating.
                        boolean editing = context.isEditMode();

                        context.gotoPath(target.getPathFromRoot());

                        if (!editing) {
                            context.setEditView(target);
                        }

                        SwingUtilities.invokeLater(() -> context.editor.setFaceMode(true));
                    } else {
                        showTargetAction.actionPerformed(null);
                    }
                }
            }

            private void maybeShowPopup(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    MileNixObject jao = (MileNixObject) e.getComponent();

                    JPopupMenu popup = new JPopupMenu();
                    popup.add(showTargetAction);

                    // The checkbox reflects whether the clicked object is the folder's closest
                    // representing object.
                    useAsFolderThumbnailAction.setSelected(((AlbumObjectImpl) jao.ao).isClosestRepObject());
                    popup.add(useAsFolderThumbnailAction.createJCheckBoxMenuItem());
                    popup.add(reviewModeAction);

                    // The menu opens at the click point in the thumbnail's own coordinates.
                    popup.show(jao, e.getPoint().x, e.getPoint().y);
                }
            }
        };

        public JViewObjectsPanel(MileNixExplorer context) {
            super(context);
            // Thumbnails at 0.8 scale, 12 pixel horizontal and 6 pixel vertical gaps, inside a 12
            // pixel margin.
            setIconScale(0.8);

            explorerThumbsLayout.setHgap(12);
            explorerThumbsLayout.setVgap(6);
            setLayout(explorerThumbsLayout);
            setBackground(MileNixColor.text);
            setBorder(new EmptyBorder(12, 12, 12, 12));
        }

        private void viewFolder(AlbumObject folder) {
            // Replaces all thumbnails with one per child of the folder, each wired to the shared
            // mouse adapter.
            removeAll();

            for(AlbumObject ao : folder.getChildren()) {
                MileNixObject jao = new MileNixObject(ao, this);
                jao.addMouseListener(mouseOnComponentAdapter);
                add(jao);
            }

            validate();
            repaint();
        }

        // Follow the viewport width so thumbnails wrap instead of scrolling horizontally
        @Override
        public Dimension getPreferredSize() {
            Dimension pref = super.getPreferredSize();
            Container parent = getParent();

            if (parent instanceof JViewport) {
                int width = ((JViewport) parent).getWidth();

                // The viewport width is 0 before it is laid out; the natural width is kept then.
                // Example: a 600 pixel viewport gives a preferred width of 600, with the layout's
                // height.
                if (width > 0) {
                    pref.width = width;
                }
            }

            return pref;
        }

        @Override
        protected MouseAdapter getMouseOnComponentAdapter() {
            // Hands the shared adapter to the superclass so it uses the same mouse handling.
            return mouseOnComponentAdapter; 
        }
    }

    /** The address field. */
    private class JAddressField extends JNiceTextField {
        public JAddressField() {
            setFont(MileNixFrame.H3_FONT);
            // Read-only; viewFolder sets it to the shown folder's path.
            setEditable(false);
        }
    }
}
