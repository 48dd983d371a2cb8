package se.dradedex.explorer;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.SmartAction;
import se.dradedex.component.ToggleAction;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

    /**
     * Plain space with no modifiers.
     */
    static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
    /**
     * Reference to the {@link MileNixFrame} that contains this explorer
     */
    public final MileNixFrame parent;
    /**
     * The currently displayed folder
     */
    AlbumObject currentFolder;
    /**
     * Cache for preview images
     */
    ImageCache imageCache;
    /**
     * Listener for all mouse actions on the component objects (but not on the
     * scroll bar)
     */
    MouseAdapter mouseOnComponentAdapter;
    /**
     * Listens to focus events on the album object components
     */
    private FocusListener componentFocusListener;
    private MouseMotionListener mouseMotionOnComponentListener;
    /**
     * Listener for external elements adding elements to the context menu
     */
    Consumer<JMenu> contextMenuListener;
    /**
     * Listener for new page events
     */
    private final ActionListener templateListener;
    @Text("ui.rawSettings")
    private JMenu rawSettingsMenu;
    @Text("edit.rating")
    private JMenu ratingSubMenu;
    @Text("edit.flag")
    private JMenu flagSubMenu;
    public JCardPanel viewPanel;
    private JPreviewWindow previewWindow;
    public BrowserPanel browserPanel;
    public final JCleanToolBar toolBar;
    public JExplorerPanel explorer;
    final JPeekPanel peekPanel;
    public JEditPanel editor;
    JPopupMenu explorerPopup;
    JPopupMenu componentPopup;
    JPopupMenu brokenLinkPopup;
    @Text("edit.newPage")
    JMenu templatesMenu;
    @Text("ui.effectsPanel")
    private JEffectsMenu effectsMenu;
    @Text("edit.orderSelectedBy")
    private JMenu orderSelectedByMenu;
    public final JMenu skinContextMenu;
    final RenderThread renderThread;
    
    private JMenuItem showTargetMenuItem;
    @Text("edit.folderThumbnail")
    @Icon("16x16/folderthumb.svg")
    private ToggleAction useAsFolderThumbnailAction;
    @Text("edit.emptyPage")
    public Action newEmptyPageAction;
    @Text("edit.webLocation")
    @Icon("16x16/view-earth.svg")
    public Action newWebLocationAction;
    @Text("edit.newFolder")
    @Icon("18x18/new-folder_18.svg")
    public Action newFolderAction;
    @Text("edit.useOriginal")
    @ToolTipText("edit.useOriginalToolTip")
    public ToggleAction useOriginalAction;
    @Text("edit.rotateLeftToolTip")
    @ToolTipText("edit.rotateLeftToolTip")
    @Icon("16x16/rotate-left.svg")
    public Action rotateLeftAction;
    @Text("edit.rotateRightToolTip")
    @ToolTipText("edit.rotateRightToolTip")
    @Icon("16x16/rotate-right.svg")
    public Action rotateRightAction;
    @Text("edit.flipCameraToolTip")
    @ToolTipText("edit.flipCameraToolTip")
    @Icon("16x16/camera-flip.svg")
    public Action flipAction;
    @Text("edit.copy")
    @Shortcut(override = true)
    Action copyRAWSettingsAction;
    private final JToggleButton previewButton;
    @Text("edit.renameFile")
    private Action renameAction;

    /**
     * The reviewModeAction initiates review mode. It is bound to the space key
     * on each MileNixObject.
     */
    @Text("ui.review")
    public Action reviewModeAction;
    @Text("edit.includeOriginal")
    @ToolTipText("edit.includeOriginalToolTip")
    public ToggleAction includeOriginalAction;
    @Text("edit.hide")
    @ToolTipText("edit.hideToolTip")
    public ToggleAction hideAction;
    @Text("edit.exclude")
    @ToolTipText("edit.excludeToolTip")
    @Icon("16x16/exclude.svg")
    public Action excludeSelectedAction;
    @Text("edit.wrapInFolder")
    public SmartAction wrapInFolderAction;
    @Text(value="edit.flatten", postfix="...")
    public SmartAction flattenAction;
    @Text(value="edit.groupAlpha", postfix="...")
    public SmartAction groupAlphabeticallyAction;
    @Text(value="edit.groupByDate", postfix="...")
    public SmartAction groupByDateAction;
    @Text(value="edit.groupByPlace", postfix="...")
    public SmartAction groupByPlaceAction;
    @Text(value="edit.groupByKeywords", postfix="...")
    public SmartAction groupByKeywordsAction;
    @Text(value="edit.groupByTags", postfix="...")
    public SmartAction groupByTagsAction;
    @Text(value="edit.groupByCreator", postfix="...")
    public SmartAction groupByCreatorAction;
    @Text(value="edit.groupByCalendar", postfix="...")
    public SmartAction groupByCalendarAction;
    JMenuButton addButton;
    @ToolTipText("ui.newView")
    @Icon("18x18/new-view_18.svg")
    JMenuButton newViewButton;
    @ToolTipText("edit.newPage")
    @Icon("18x18/new-page_18.svg")
    JMenuButton newPageButton;

    /**
     * Integrated mode switches to the browser card. Windowed mode shows the window, restores it if
     * minimized, and brings it to the front. Any other mode does nothing.
     */
    public void showPreview() {
        Tracer.getInstance().trace("preview album", "previewMode:" + Config.getConfig().getPreviewMode().name());
        switch (Config.getConfig().getPreviewMode()) {
            case integrated:
                previewButton.setSelected(true);
                viewPanel.setSelectedCard(browserPanel);
                break;
            case windowed:
                if (!previewWindow.isVisible()) {
                    previewWindow.setVisible(true);
                }
                if (previewWindow.getState() == JFrame.ICONIFIED) {
                    previewWindow.setState(JFrame.NORMAL);//Restore minimized window
                }
                SwingUtilities.invokeLater(previewWindow::toFront);//Ensure appears at front of other windows
                break;
        }
    }

    /**
     * Appends at the end of the explorer.
     */
    private MileNixObject addJAO(AlbumObject ao) {
        return addJAO(explorer.getComponentCount(), ao);
    }

    /**
     * The filter is applied before the component is added, so it is never shown unfiltered.
     */
    private MileNixObject addJAO(int index, AlbumObject ao) {
        MileNixObject jao = new MileNixObject(ao, explorer);
        applyFilter(jao);
        prepareJAO(jao);
        explorer.add(jao, index);
        return jao;
    }

    /**
     * This wires one object component into the explorer: focus, keys, drag and drop, mouse and
     * name changes. Calling it twice on the same component registers every listener twice.
     */
    void prepareJAO(MileNixObject jao) {
        jao.addFocusListener(componentFocusListener);
        // Space on a focused component starts review mode through reviewModeAction.
        jao.getInputMap().put(space, "slideShowAction");
        jao.getActionMap().put("slideShowAction", reviewModeAction);
        jao.addKeyListener(explorer.typeNavigator);

        DragSource ds = DragSource.getDefaultDragSource();
        // Drags may copy, move or link. The gesture listener is chained through the peek panel.
        ds.createDefaultDragGestureRecognizer(jao, DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE | DnDConstants.ACTION_LINK,
                peekPanel.chainListeners(new DragGestureButtonFilter(explorer)));

        jao.addMouseListener(mouseOnComponentAdapter);
        jao.addMouseMotionListener(mouseMotionOnComponentListener);

        // Name changes reach propertyChange below, which refreshes the view only for folders.
        jao.ao.addPropertyChangeListener("name", this);//Listen to property changes while we're at it
    }

    /**
     * Rotate and flip are enabled only for non-folders that have a displayable image.
     */
    void updateRotateActions(AlbumObject ao) {
        rotateLeftAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        rotateRightAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        flipAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
    }

    /**
     * Computes a reversible rectangle between two points
     *
     * @param p1 The start point
     * @param p2 The end point
     * @param r Receives the resulting rectangle
     */
    private static void points2rect(Point p1, Point p2, Rectangle r) {
        // The result does not depend on which point comes first. For p1 = (10, 20) and p2 = (4,
        // 30), r is x = 4, y = 20, width = 6, height = 10.
        if (p1 == null) {
            throw new NullPointerException("p1 is null");
        }
        if (p2 == null) {
            throw new NullPointerException("p2 is null");
        }
        if (r == null) {
            throw new NullPointerException("r is null");
        }
        r.x = Math.min(p1.x, p2.x);
        r.y = Math.min(p1.y, p2.y);
        r.width = p2.x - p1.x;
        if (r.width < 0) {
            r.width = -r.width;
        }
        r.height = p2.y - p1.y;
        if (r.height < 0) {
            r.height = -r.height;
        }
    }

    private boolean maybeShowPopup(MouseEvent e, JPopupMenu popup) {
        if (e.isPopupTrigger()) {
            if (popup == componentPopup) {
                //Enable/disable menu
                MileNixObject jao = (MileNixObject) e.getComponent();
                try {
                    FileFilters.BasicImageInfo imageInfo = jao.ao.getImageInfo();
                    // The RAW menu shows only for images whose info is present and marked raw. If
                    // getImageInfo throws, this and the copy action keep their previous state.
                    rawSettingsMenu.setVisible(jao.ao.getCategory() == Category.image && imageInfo != null ? imageInfo.isRaw() : false);
                    copyRAWSettingsAction.setEnabled(explorer.selectionModel.getSingleSelected() != null);
                } catch (IOException ioe) {
                }
                // A broken link swaps in brokenLinkPopup. The component popup items below are
                // still updated, even though that popup is not shown this time.
                if (!LinkFile.exists(jao.ao.getFile(), jao.ao.getEngine())) {
                    popup = brokenLinkPopup;
                }
                Category cat = jao.ao.getCategory();
                includeOriginalAction.setEnabled(cat == Category.image || cat == Category.video);
                includeOriginalAction.setSelected(jao.ao.isIncludeOriginal());
                // Rating items are indexed by rating value, and a negative rating selects item 0.
                // Flag items must stay in the same order as the flag enum ordinals.
                ratingSubMenu.getItem(Math.max(jao.ao.getRating(), 0)).setSelected(true);
                flagSubMenu.getItem(jao.ao.getFlag().ordinal()).setSelected(true);
                useOriginalAction.setSelected(jao.ao.isUseOriginal());
                if (cat == Category.video) {
                    // Videos use the same action under a different label.
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.doNotReEncode"));
                } else {
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
                }
                hideAction.setEnabled(jao.ao.getCategory() == Category.folder
                        || jao.ao.getCategory() == Category.webPage);
                hideAction.setSelected(jao.ao.isHidden());
                // This cast assumes every object shown here is an AlbumObjectImpl.
                useAsFolderThumbnailAction.setSelected(((AlbumObjectImpl) jao.ao).isClosestRepObject());
                effectsMenu.updateMenuState(jao.ao);
                // Ordering the selection only makes sense with at least two selected objects.
                orderSelectedByMenu.setEnabled(explorer.selectionModel.getSelectionCount() > 1);
                int nSelected = explorer.selectionModel.getSelectedObjects().size();
                // With several items selected, the label shows the count, for example the
                // renameNItems text for 3 followed by "...".
                renameAction.putValue(Action.NAME, nSelected>1 ? Msg.get("rename.renameNItems", nSelected) +"..." : Msg.get("edit.renameFile"));
                //Invoke skin context menu hooks
                if (contextMenuListener != null) {
                    // The skin menu is emptied and rebuilt on every popup. Anything thrown by the
                    // hook is printed, so the popup still opens.
                    skinContextMenu.removeAll();
                    try {
                        contextMenuListener.accept(skinContextMenu);
                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    }
                }
                //Show/hide link to "target"
                showTargetMenuItem.setVisible(jao.ao.isInternalLink());
            } else if (popup == explorerPopup) {
                //Build the new page sub menu
                File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
                File templatesDir = new File(skinDir, "templates");
                templatesMenu.removeAll();
                templatesMenu.add(newWebLocationAction);
                // A new empty page is allowed only when the skin has a templates folder or
                // declares full site support.
                newEmptyPageAction.setEnabled(isFullSiteSupport());
                templatesMenu.add(newEmptyPageAction);
                if (templatesDir.exists()) {
                    templatesMenu.addSeparator();
                    for (File f : templatesDir.listFiles(new TemplateFilter())) {
                        JMenuItem item = new JMenuItem(f.getName());
                        item.setName(f.getName());
                        item.addActionListener(templateListener);
                        templatesMenu.add(item);
                    }
                }
            }
            // The popup opens at the mouse position, relative to the clicked component.
            popup.show(e.getComponent(), e.getX(), e.getY());
            return true;
        }
        return false;
    }

    private boolean isFullSiteSupport() {
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");
        return templatesDir.exists() || parent.engine.getSkinProperties().isFullSiteSupport();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("name".equals(evt.getPropertyName())) {
            //Refresh if one of the displayed files change name
            AlbumObject source = (AlbumObject) evt.getSource();
            if (source.isFolder()) {//Only for folders to avoid loops (rename event when sorting)
                // The refresh is deferred to a later event-thread pass instead of running inside
                // the change notification.
                SwingUtilities.invokeLater(MileNixExplorer.this::refreshCurrentNode);
            }
        }
    }

    private void initToolBar() {
        toolBar.add(addButton);
        toolBar.add(newFolderAction, true);
        toolBar.add(newViewButton, true);
        toolBar.add(newPageButton, true);
        toolBar.add(excludeSelectedAction);
        toolBar.addGroup(rotateLeftAction, rotateRightAction);
        toolBar.add(Box.createHorizontalStrut(4));
        toolBar.addSeparator();
        toolBar.addGroup(UndoHandler.getInstance().getUndoAction(), UndoHandler.getInstance().getRedoAction());
        toolBar.add(Box.createHorizontalStrut(4));
    }

    public void populateOrganizeMenu(JMenu menu) {
        menu.add(wrapInFolderAction);
        menu.add(flattenAction);
        menu.add(groupAlphabeticallyAction);
        menu.add(groupByDateAction);
        menu.add(groupByCalendarAction);
        menu.add(groupByPlaceAction);
        menu.add(groupByKeywordsAction);
        menu.add(groupByTagsAction);
        menu.add(groupByCreatorAction);
    }

    /**
     * Clipboard selection no longer owned notification.
     *
     * @param clipboard Clipboard
     * @param contents Transferable
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    public boolean isPreviewTabShowing() {
        return viewPanel.getSelectedCard() == browserPanel;
    }

    /**
     * Turning refresh off only skips the folder checks. The render thread keeps ticking.
     */
    public void setEnableRefresh(boolean enable) {
        renderThread.setEnableRefresh(enable);
    }

    class RenderThread extends Thread {

        private int nErrors = 0;
        private int counter = 0;
        private boolean enableRefresh = true;

        public boolean isEnableRefresh() {
            return enableRefresh;
        }

        public void setEnableRefresh(boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
        }        

        /**
         * Daemon, so this endless loop never keeps the JVM running on exit.
         */
        public RenderThread() {
            super("MileNixExplorer.RenderThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            // Two nested loops keep the thread alive. The inner loop polls forever. An
            // InvocationTargetException from invokeAndWait leaves the inner loop, is reported by
            // the outer catch, and polling then resumes.
            while (true) {
                try {
                    while (true) {
                        try {
                            // Each tick is 200 ms, and the folder check runs only when counter % 5
                            // == 0, so the check happens once a second (5 × 200 ms). An interrupt
                            // only cuts one sleep short, and the counter still advances.
                            Thread.sleep(200);
                            // The field is read once, so the checks below all apply to the same
                            // folder even if currentFolder is replaced during the pass.
                            AlbumObject cf = currentFolder;
                            if ((isExplorerMode() || isEditMode())
                                    && enableRefresh
                                    && counter % 5 == 0 && cf != null) {
                                //Check folder modifications every second if the explorer is in explorer or edit mode
                                long lastModified = cf.getFile().lastModified();
                                long lastRefreshed = ((AlbumObjectImpl) cf).getLastRefreshed();
                                //If folder deleted, we have to back up along the path and find first existing folder
                                if (lastModified == 0 && !cf.getFile().exists()) {
                                    //Folder removed from file system
                                    cf = cf.getParent();
                                    while (cf != null) {
                                        if (cf.getLastModified() != 0) {
                                            //Found parent
                                            selectNode(cf);
                                            break;
                                        }
                                        cf = cf.getParent();
                                    }
                                } //Re-render folder if modified after latest refreshed and time since modification is longer than 1 second,
                                //so that we don't refresh while the modification is still in progress
                                else if (lastModified > lastRefreshed && System.currentTimeMillis() - lastModified > 1000) {
                                    //Folder has been modified
                                    Debug.log("Refreshing current folder due to external file system changes");
                                    // This runs on the event thread and blocks the render thread
                                    // until it finishes. currentFolder is read again inside
                                    // because it may have changed since the check.
                                    SwingUtilities.invokeAndWait(() -> {
                                        AlbumObject cf1 = currentFolder;
                                        if (cf1 != null) {
                                            cf1.invalidate();
                                            imageCache.clear();
                                            refreshCurrentNode();
                                            if (isExplorerMode()) {
                                                viewFolder(cf1);
                                            } else if (isEditMode() && editor.customUI == null) {
                                                try {
                                                    //Force update of editor image
                                                    File f = editor.ao.getFile();
                                                    if (f instanceof CachedFile) {
                                                        ((CachedFile) f).clear();
                                                    }
                                                    editor.ao.updateRepresentingIcon();
                                                    editor.updateImage(true);
                                                } catch (IOException ex) {
                                                    Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (InterruptedException e) {
                        }
                        counter++;
                    }
                } catch (InvocationTargetException t) {
                    // Only the first failure opens a dialog. Later failures only go to stderr,
                    // followed by a 500 ms pause before polling resumes.
                    if (++nErrors == 1) {
                        Debug.showErrorDialog(MileNixExplorer.this, t.getCause());
                    }
                    System.err.println("Render thread reported error: " + t.getCause());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    private static class TemplateFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName().toLowerCase();
            // The template list leaves out empty-page.htt and offers only .htt, .htm and .html
            // files, matched case-insensitively.
            if (name.equals("empty-page.htt")) {
                return false;
            }
            return name.endsWith(".htt") || name.endsWith(".htm") || name.endsWith(".html");
        }
    }
}
