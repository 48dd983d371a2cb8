package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import se.dradedex.component.JToolBarButton;
import se.dradedex.explorer.ExplorerSelectionModel;
import se.dradedex.util.Platform;

/**
 * Public API for plugins
 *
 */
public class PluginContext {

	private MileNixContext context;
	private int addedToolsMenuItems = 0;
	private int addedContextMenuItems = 0;
	private List<Action> importActions = new ArrayList<Action>();

	PluginContext(MileNixContext context) {
		// Every method dereferences the context, so null is rejected up front.
		if (context == null) {
			throw new IllegalArgumentException("Passing null MileNixContext to PluginContext");
		}
		this.context = context;
	}

	/**
	 * Add a menu item to the Tools menu.<br>
	 * The menu item's action is wrapped in an ActionTracker.
	 * A separator is inserted before the first added item.
	 */
	public void addToolsMenuItem(JMenuItem item) {
		if (item.getAction() != null) {
			item.setAction(new ActionTracker(item.getAction()));
		}
		JMenu toolsMenu = context.getFrame().frameMenus.toolsMenu;
		// On platforms other than Mac, the last two Tools items stay at the bottom, and new items
		// are inserted above them.
		int itemsKeptLast = Platform.isMac() ? 0 : 2;
		// The counter belongs to this PluginContext, so each context adds its own separator once.
		if (addedToolsMenuItems++ == 0) {
			toolsMenu.add(new JSeparator(), toolsMenu.getItemCount() - itemsKeptLast);
		}
		toolsMenu.add(item, toolsMenu.getItemCount() - itemsKeptLast);
	}

	/**
	 * Add a menu item to the explorer's extensions (context) menu<br>
	 * The menu item's action is wrapped in an ActionTracker.
	 */
	public void addContextMenuItem(JMenuItem item) {
		if (item.getAction() != null) {
			item.setAction(new ActionTracker(item.getAction()));
		}
		JMenu menu = context.getExplorer().extensionsMenu;
		// Items are appended after any existing extension items.
		menu.add(item);
	}

	/**
	 * Add a menu item to the Import menu<br>
	 * The menu item's action is wrapped in an ActionTracker.
	 */
	public void addImportMenuItem(JMenuItem item) {
		if (item.getAction() != null) {
			item.setAction(new ActionTracker(item.getAction()));
		}
		JMenu importMenu = context.getFrame().frameMenus.importMenu;
		importMenu.add(item, importMenu.getItemCount());
	}

	/**
	 * Add an Action to the Import menu<br>
	 * The Action is also kept, wrapped in an ActionTracker, in the list of
	 * import actions.
	 *
	 */
	public void addImportAction(Action a) {
		// Only the list holds the ActionTracker wrapper. The menu item below is built from the
		// action as passed in.
		importActions.add(new ActionTracker(a));
		JMenu importMenu = context.getFrame().frameMenus.importMenu;
		JMenuItem item = new JMenuItem(a);
		importMenu.add(item, importMenu.getItemCount());
	}
	
	/**
	 * Add a tool bar item with a label<br>
	 * The action is wrapped in an ActionTracker.
	 */
	public void addToolBarAction(Action action) {
		// This variant always shows the label.
		addToolBarAction(action, true);
	}
	
	/**
	 * Add a tool bar item<br>
	 * The action is wrapped in an ActionTracker.
	 */
	public void addToolBarAction(Action action, boolean showLabel) {
		JComponent bar = context.getExplorer().toolBar;
		bar.add(new JToolBarButton(new ActionTracker(action), showLabel));
		// The bar is validated so the new button is laid out at once.
		bar.validate();
	}

	/**
	 * Get the edit panel
	 */
	public EditPanel getEditPanel() {
		return getMileNixContext().getExplorer().editor;
	}

	/**
	 * Get the selected Album Objects from the explorer view
	 */
	public AlbumObject[] getSelectedAlbumObjects() {
		return context.getExplorer().explorer.getSelectedAlbumObjects();
	}

	/**
	 * Get the selection model to register selection listeners
	 */
	public ExplorerSelectionModel getSelectionModel() {
		return context.getExplorer().explorer.selectionModel;
	}

	public AlbumObject getRootFolder() {
		return context.getExplorer().getRootFolder();
	}

	public AlbumObject getCurrentFolder() {
		return context.getExplorer().getCurrentFolder();
	}

	public MileNixContext getMileNixContext() {
		return context;
	}

	public List<Action> getImportActions() {
		// This is the live list, so later addImportAction calls show up in it.
		return importActions;
	}
}
