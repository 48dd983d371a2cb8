package se.dradedex.explorer;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.datatransfer.ClipboardOwner;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoableEdit;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableNamedEdit;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.WaitCursor;
import se.dradedex.component.WordList;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

	public final MileNixFrame parent;

	AlbumObject rootFolder;
	AlbumObject currentFolder;

	private List<AlbumObject> children;

	private ScheduledFuture delayedRedraw;

	private HistoryNavigator historyNavigator;

	private final PropertyChangeListener orderingListener;

	private final PropertyChangeListener modelChangedListener;

	private final JScrollPane explorerScrollPane;

	final JTree tree;

	public final MileNixManager albumManager;

	public JCardPanel viewPanel;

	private JTabButtonBar viewModeBar;

	public JPanel explorerCard;

	private JPreviewWindow previewWindow;

	public BrowserPanel browserPanel;

	public final WordList knownKeywords;

	private final JWelcomePanel welcomePanel;

	public JExplorerPanel explorer;

	public JEditPanel editor;

	@Text("edit.newPage")
	JMenu templatesMenu;

	public JCheckBoxMenuItem hideExcludedMenuItem;

	@Text("ui.up")
	@Icon("16x16/folder-up.svg")
	public Action parentFolderAction;

	@Icon("16x16/filter.svg")
	@Text("edit.filterBar")
	public Action filterBarAction;

	@Text("ui.explore")
	@Icon("16x16/view-explore.svg")
	public Action explorerAction;

	@Text("ui.edit")
	@Icon("16x16/view-edit.svg")
	public Action editModeAction;

	@Text("ui.preview")
	@Shortcut(override = true)
	public Action previewAction;

	@Text("ui.edit")
	@Icon("16x16/view-edit.svg")
	public Action propertiesAction;

	@Text("edit.emptyPage")
	public Action newEmptyPageAction;

	@Text("edit.webLocation")
	@Icon("16x16/view-earth.svg")
	public Action newWebLocationAction;

	@Text("edit.newFolder")
	@Icon("18x18/new-folder_18.svg")
	public Action newFolderAction;

	private final JToggleButton previewButton;

	JFilterBar filterBar;

	public JFolderPropertyPanel folderPropertyPanel;

	JAddressBar addressBar;

	@ToolTipText("ui.newView")
	@Icon("18x18/new-view_18.svg")
	JMenuButton newViewButton;

	@ToolTipText("edit.newPage")
	@Icon("18x18/new-page_18.svg")
	JMenuButton newPageButton;
	private PropertyChangeListener rootNameChangeListener;

	private PropertyChangeListener representingAlbumObjectListener;

	public void refreshCurrentNode() {
		FolderTreeNode node = (FolderTreeNode) tree.getLastSelectedPathComponent();
		// With nothing selected, the current folder is selected first so that there is a node to
		// refresh.
		if (node == null) {
			selectNode(currentFolder);
			node = (FolderTreeNode) tree.getLastSelectedPathComponent();
		}
		refreshFrom(node);
		// The reload can drop the selection, so the node is selected again.
		TreePath selTP = new TreePath(node.getPath());
		tree.setSelectionPath(selTP);
	}

	void refreshFrom(FolderTreeNode node) {
		// DefaultTreeModel.reload collapses the reloaded subtree, so the expanded paths under the
		// root are captured first and expanded again afterwards.
		Enumeration<TreePath> expandedPaths = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
		node.invalidate();
		((DefaultTreeModel) tree.getModel()).reload(node);
		while (expandedPaths != null && expandedPaths.hasMoreElements()) {
			TreePath tp = expandedPaths.nextElement();
			tree.expandPath(tp);
		}
	}

	/**
	 * Sync model with the order of components in the view. This will update the
	 * model with edits done in GUI.
	 */
	public void syncModel() {
		syncModel(null);
	}

	private void syncModel(String namedOperation) {
		List<AlbumObject> children = new ArrayList<>();
		Component[] comps = explorer.getComponents();
		for (Component element : comps) {
			// Every component of the explorer is expected to be a MileNixObject. The list follows
			// the on-screen order.
			MileNixObject jao = (MileNixObject) element;
			children.add(jao.ao);
		}
		try {
			// with no root folder we should not do this check
			if (currentFolder != null) {
				UndoableEdit structureEdit = null;
				if (namedOperation != null) {
					structureEdit = new UndoableNamedEdit(namedOperation) {
						// These field initializers run when the edit is created, before
						// setChildren below, so oldState holds the order from before the GUI edit.
						// Undo and redo act on whichever folder is current when they run.
						List<AlbumObject> oldState = MileNixExplorer.this.currentFolder.getChildren();
						List<AlbumObject> newState = children;

						@Override
						public void doUndo() throws Exception {
							MileNixExplorer.this.currentFolder.setChildren(oldState);
							MileNixExplorer.this.currentFolder.fireModelChanged();
						}

						@Override
						public void doRedo() throws Exception {
							MileNixExplorer.this.currentFolder.setChildren(newState);
							MileNixExplorer.this.currentFolder.fireModelChanged();
						}
					};
				}
				currentFolder.setChildren(children);
				// An undo entry is recorded only for named operations. The unnamed syncModel()
				// records none.
				if (structureEdit != null) {
					UndoHandler.getInstance().undoableEditHappened(this, structureEdit);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Collects the ancestors below the root, then walks the tree nodes by identity. For the root
	 * folder the path is the root node alone. An ancestor with no matching node ends the descent
	 * at the deepest match.
	 */
	private TreePath getTreePathFor(AlbumObject folder) {
		LinkedList<AlbumObject> ancestors = new LinkedList<>();
		for (AlbumObject ao = folder; ao.getParent() != null; ao = ao.getParent()) {
			ancestors.addFirst(ao);
		}
		TreePath tp = new TreePath(tree.getModel().getRoot());
		for (AlbumObject ao : ancestors) {
			FolderTreeNode node = (FolderTreeNode) tp.getLastPathComponent();
			Enumeration<TreeNode> tne = node.children();
			while (tne.hasMoreElements()) {
				FolderTreeNode child = (FolderTreeNode) tne.nextElement();
				if (child.getAlbumObject() == ao) {
					tp = tp.pathByAddingChild(child);
					break;
				}
			}
		}
		return tp;
	}

	public void selectNode(AlbumObject folder) {
		TreePath path = getTreePathFor(folder);
		tree.setSelectionPath(path);
		tree.expandPath(path);
	}

	/**
	 * The path is slash-separated from the root. All parts but the last name folders. The last
	 * part names an item in the folder reached. For "Trips/Paris/img.jpg" the tree goes to
	 * Trips/Paris and img.jpg is selected. A name with no matching child is skipped, and the path
	 * stays at the deepest match.
	 */
	public void gotoPath(String path) {
		TreePath tp = new TreePath(tree.getModel().getRoot());
		String[] allPathParts = path.split("/");
		String[] pathParts = Arrays.copyOf(allPathParts, allPathParts.length - 1);
		for (String name : pathParts) {
			FolderTreeNode node = (FolderTreeNode) tp.getLastPathComponent();
			Enumeration<TreeNode> tne = node.children();
			while (tne.hasMoreElements()) {
				FolderTreeNode child = (FolderTreeNode) tne.nextElement();
				if (child.getAlbumObject().getName().equals(name)) {
					tp = tp.pathByAddingChild(child);
					break;
				}
			}
		}
		tree.setSelectionPath(tp);
		tree.expandPath(tp);
		// The item is looked up in getCurrentFolder() only after the tree selection has been set.
		AlbumObject selected = getCurrentFolder().getChild(allPathParts[allPathParts.length - 1]);
		if (selected != null && isEditMode() && !selected.isFolder()) {
			setEditView(selected);
		} else if (selected != null) {
			MileNixObject jao = explorer.getMileNixObject(selected);
			if (jao != null) {
				explorer.scrollRectToVisible(jao.getBounds());
				explorer.selectionModel.selectSingle(jao);
				// The focus request is deferred so that it runs after the pending scroll and
				// selection events.
				SwingUtilities.invokeLater(() -> jao.requestFocusInWindow());
			}
		}
	}

	public void show(AlbumObject ao) {
		gotoPath(ao.getPathFromRoot());
	}

	public AlbumObject getRootFolder() {
		return rootFolder;
	}

	public AlbumObject getCurrentFolder() {
		return currentFolder;
	}

	public void rememberLastLocation() {
		Preferences node = Preferences.userNodeForPackage(MileNixExplorer.class).node("lastLocation");
		// The key is cut to 70 characters to stay under the Preferences key length limit of 80.
		String key = StringUtil.limit(rootFolder.getName(), 70);
		if (Config.getConfig().isRememberLastSelectedItem()) {
			// The focused item is preferred to the folder. The root folder itself is never stored.
			// With the option off, any stored entry is removed.
			MileNixObject focused = explorer.selectionModel.getFocusedObject();
			if (focused != null) {
				node.put(key, focused.ao.getPathFromRoot());
			} else if (currentFolder != null && currentFolder.getParent() != null) {
				node.put(key, currentFolder.getPathFromRoot());
			}
		} else {
			node.remove(key);
		}
	}

	private void gotoLastLocation() {
		if (Config.getConfig().isRememberLastSelectedItem()) {
			Preferences node = Preferences.userNodeForPackage(MileNixExplorer.class).node("lastLocation");
			String path = node.get(rootFolder.getName(), null);
			if (path != null) {
				gotoPath(path);
			}
		}
	}

	/**
	 * Install a new root folder
	 *
	 * @param root
	 *            AlbumObject representing the project
	 */
	public void setRootFolder(AlbumObject root) {
		// This has to run before rootFolder is replaced, because rememberLastLocation reads the
		// old root's name.
		if (rootFolder != null) {
			rootFolder.removePropertyChangeListener(rootNameChangeListener);
			rememberLastLocation();
		}

		if (!isPreviewTabShowing()) {
			setExplorerView();
		}
		root.addPropertyChangeListener("name", rootNameChangeListener);

		parent.settingsWindow.setAlbumObject(root);

		rootFolder = root;

		knownKeywords.clear();

		// set last opened for this project
		AlbumObjectProperties props = root.getProperties();
		// lastOpenedDate is written only for projects that already have lastFetchedDate.
		if (props.containsKey("lastFetchedDate")) {
			props.put("lastOpenedDate", new Date().getTime());
			props.save();
		}

		albumManager.setCurrentProject(new AlbumProject(parent.projectChooser.getSelectedFile(), rootFolder));

		// Make sure explorer is empty
		explorer.removeAll();

		DefaultMutableTreeNode rootNode = new FolderTreeNode(root);
		TreeModel treeModel = new DefaultTreeModel(rootNode);
		tree.setModel(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setEditable(true);
		tree.setInvokesStopCellEditing(true);
		// The tree is editable, so an in-place rename arrives here. The name is trimmed before
		// being applied. Only a successful setName refreshes the view, and renaming the root also
		// renames the image directory.
		treeModel.addTreeModelListener(new TreeModelListener() {

			@Override
			public void treeNodesChanged(TreeModelEvent e) {
				FolderTreeNode node = (FolderTreeNode) tree.getLastSelectedPathComponent();
				if (node != null) {
					String newName = node.getUserObject().toString().trim();
					node.setUserObject(newName);
					AlbumObject ao = node.getAlbumObject();
					if (ao.setName(newName)) {
						refreshCurrentNode();
						viewFolder(currentFolder);
						if (node.isRoot()) {
							try {
								parent.renameImageDirectory(newName);
							} catch (IOException ex) {
								Debug.showErrorDialog(parent, ex);
							}
						}
					}
				}
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e) {
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e) {
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e) {
			}
		});
		// Deferred so the new tree model and explorer are in place before the saved location is
		// selected.
		SwingUtilities.invokeLater(() -> {
			gotoLastLocation();
		});
	}

	private boolean isExplorerMode() {
		for (Component panel : viewPanel.getComponents()) {
			if (panel.isVisible() && "explorerPanel".equals(panel.getName())) {
				return true;
			}
		}
		return false;
	}

	boolean isEditMode() {
		return viewPanel.getSelectedCard() == editor;
	}

	public boolean isPreviewMode() {
		return viewPanel.getSelectedCard() == browserPanel;
	}

	public boolean isProjectLoaded() {
		// this is not very good way to do it, may be some other properties
		// should be checked to also determine if we have Project or not.
		return rootFolder != null && rootFolder.getFile().toString().length() > 0;
	}

	public void setExplorerView() {
		if (!isProjectLoaded()) {
			viewPanel.setSelectedCard(welcomePanel);
			return;
		}
		if (isExplorerMode()) {
			return; /* Panel was already visible */
		}
		viewPanel.setSelectedCard(explorerCard);
		JToggleButton tb = (JToggleButton) explorerAction.getValue("toggleButton");
		if (tb != null) {
			tb.setSelected(true);
		}
		editor.cleanFilterListeners();
		// The edited object is taken before the editor is cleared, so it can be selected and
		// scrolled to in the explorer.
		AlbumObject lastEdited = editor.getAO();
		editor.setAO(null);
		updateStatusBar();
		MileNixObject jao = explorer.getMileNixObject(lastEdited);
		if (jao != null) {
			explorer.selectionModel.selectSingle(jao);
			explorer.scrollRectToVisible(jao.getBounds());
			jao.requestFocusInWindow();
		}
		parent.setTitle();
	}

	/**
	 * This will take focus away from explorer view and into editor pane
	 *
	 * @param ao
	 *            AlbumObject to be edited
	 */
	void setEditView(AlbumObject ao) {
		Tracer.getInstance().trace("open edit view");

		// The panel is validated before the card switch. The editor gets its object on a later
		// event, after the switch has been laid out.
		viewPanel.validate();
		viewPanel.setSelectedCard(editor);

		JToggleButton tb = (JToggleButton) editModeAction.getValue("toggleButton");
		if (tb != null) {
			tb.setSelected(true);
		}

		SwingUtilities.invokeLater(() -> {
			// set the new object
			editor.setAO(ao);
			editor.setFiltersViewMode();
			parent.setTitle();

			propertiesAction.setEnabled(false);
			editor.requestFocusInWindow();
			TipOfTheDay.interruptPendingNotification();
		});

	}

	public void selectRootFolderInTreeView() {
		selectNode(rootFolder);
	}

	void applyFilter(MileNixObject jao) {
		boolean hideExcluded = hideExcludedMenuItem.isSelected();
		// An object is shown only if it passes both tests. The filter bar applies only while it is
		// visible.
		jao.setVisible((!hideExcluded || jao.ao.isIncluded()) && (!filterBar.isVisible() || filterBar.test(jao.ao)));
	}

	void applyFilters() {
		for (Component c : explorer.getComponents()) {
			applyFilter((MileNixObject) c);
		}
	}

	/**
	 * Debounces redraws. Each call cancels the pending one without interrupting a run in progress.
	 * Calls less than 200 ms apart collapse into one redrawNow.
	 */
	public void redraw() {
		if (delayedRedraw != null) {
			delayedRedraw.cancel(false);
		}
		delayedRedraw = MileNixUtilities.schedule(this::redrawNow, 200L, TimeUnit.MILLISECONDS);
	}

	public void redrawNow() {
		MileNix.logger.fine("Redrawing");
		// redraw folders and children (original views)
		MileNixUtilities.runOnAWT(() -> {
			refreshFrom((FolderTreeNode) tree.getModel().getRoot());
			selectNode(currentFolder);
			viewFolder(currentFolder);
		});
	}

	public void refreshView() {
		// The scroll position is kept across the rebuild of the view.
		Point pos = explorerScrollPane.getViewport().getViewPosition();
		viewFolder(currentFolder);
		explorerScrollPane.getViewport().setViewPosition(pos);
	}

	/**
	 * doViewFolder alone skips history tracking.
	 */
	public void viewFolder(AlbumObject folder) {
		doViewFolder(folder);
		historyNavigator.track(folder);
	}

	public void doViewFolder(AlbumObject folder) {
		// The wait cursor token is released on every exit, including the early returns.
		try (WaitCursor.WaitToken _wt = parent.waitCursor.getToken()) {
			explorer.closestObject = null;
			Stopwatch sw = new Stopwatch("View folder");
			sw.start();

			boolean projectLoaded = isProjectLoaded();

			// commit possible label edit
			Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (focusOwner != null) {
				MileNixObject.LabelEditor editor = (MileNixObject.LabelEditor) SwingUtilities.getAncestorOfClass(MileNixObject.LabelEditor.class,
						focusOwner);
				if (editor != null) {
					editor.setEditing(false);
				}
			}

			templatesMenu.setEnabled(projectLoaded);
			newViewButton.setEnabled(projectLoaded);
			newPageButton.setEnabled(projectLoaded);
			newEmptyPageAction.setEnabled(projectLoaded);
			newWebLocationAction.setEnabled(projectLoaded);
			newFolderAction.setEnabled(projectLoaded);
			explorerAction.setEnabled(projectLoaded);
			propertiesAction.setEnabled(projectLoaded);
			previewAction.setEnabled(projectLoaded);
			filterBarAction.setEnabled(projectLoaded);

			// Listeners move from the previous folder to the new one so that only the current
			// folder drives this view.
			if (currentFolder != null) {
				currentFolder.removePropertyChangeListener(orderingListener);
				currentFolder.removePropertyChangeListener(modelChangedListener);
			}
			AlbumObject previousFolder = currentFolder;
			currentFolder = folder;
			// folder must be non-null; it is dereferenced here.
			currentFolder.addPropertyChangeListener("ordering", orderingListener);
			currentFolder.addPropertyChangeListener("modelChanged", modelChangedListener);
			currentFolder.addPropertyChangeListener("moved", modelChangedListener);
			addressBar.setFolder(folder);

			// if project is not even loaded we can stop here
			if (!projectLoaded) {
				viewPanel.setSelectedCard(welcomePanel);
				folderPropertyPanel.reset();
				return;
			}

			parentFolderAction.setEnabled(folder != null && folder.getParent() != null);
			if (!isPreviewTabShowing()) {
				setExplorerView();
			}

			explorer.removeAll();
			children = folder.getChildren();
			// A null child list leaves the view empty and skips the menu, status bar and focus
			// updates.
			if (children == null) {
				// view model is null
				return;
			}

			for (AlbumObject ao : children) {
				addJAO(ao);
			}
			if (Config.getConfig().isScrollToTop()) {
				explorerScrollPane.getViewport().setViewPosition(new Point(0, 0));
			}
			validate();
			repaint();

			updateOrderingMenus();
			handleDisablingOfOrderingMenus();
			updateStatusBar();

			representingAlbumObjectListener = evt -> {
				explorer.repaint();
			};
			currentFolder.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);

			KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			// When the user moves up to a parent folder, focus goes to the folder just left. For
			// example, going from A/B up to A focuses B in A's view.
			if (mgr.getCurrentFocusCycleRoot() == explorerCard) {
				// restore focus in explorer (if folder switch was due to user navigating)
				MileNixObject jao = explorer.getMileNixObject(previousFolder);
				if (jao != null && currentFolder.equals(previousFolder.getParent())) {
					jao.requestFocusInWindow();
				} else if (mgr.getFocusOwner() instanceof MileNixObject) {
					explorer.requestFocusInWindow();
				}
			}
			// The old value is null so the event fires even when the same folder is viewed again.
			firePropertyChange("currentFolder", null, currentFolder);

			if (MileNix.logger.isLoggable(Level.FINER)) {
				sw.print();
			}
		}
	}

	private void setPreviewMode(Config.PreviewMode mode) {
		// Taken before the panel is moved, so a preview that was showing is reopened after the
		// switch.
		boolean previewWasShowing = browserPanel.isShowing();
		if (mode == Config.PreviewMode.integrated) {
			if (!viewModeBar.contains(previewButton)) {
				// In integrated mode the browser panel moves from the window into the card panel,
				// and the button goes in at index 2 of the bar.
				viewModeBar.add(previewButton, 2);
				if (previewWindow.isVisible()) {
					previewWindow.setVisible(false);
				}
				previewWindow.remove(browserPanel);
				viewPanel.add(browserPanel, "browserPanel");
				validate();
			}
		} else {
			if (viewModeBar.contains(previewButton)) {
				viewModeBar.remove(previewButton);
				previewButton.setSelected(false);
				viewPanel.remove(browserPanel);
				// Made visible again so it shows once it is moved into the preview window.
				browserPanel.setVisible(true);
				validate();
				setExplorerView();
			}
			previewWindow.installBrowserPanel(browserPanel);
		}
		if (previewWasShowing) {
			SwingUtilities.invokeLater(this::showPreview);
		}
	}

}
