package se.dradedex.explorer;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import net.milenix.undo.EditGroup;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.PathChooser;
import se.dradedex.component.ToggleAction;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.ImageEditor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.MiniConfig;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.WebLocation;
import se.dradedex.milenix.structure.JOrganizeDialog;
import se.dradedex.milenix.videoplayer.VideoPlayer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The panel for MileNix.
 * 
 * The purpose of MileNixExplorer is to be able to browse an album structure.
 * As a secondary feature it can also be used to edit an image,
 * which is known as the edit view.
 */
public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

	public final MileNixFrame parent;

	AlbumObject currentFolder;
	private List<AlbumObject> children;

	ImageCache imageCache;

	@ToolTipText("ui.configure")
	final JPlainButton configureLabelTypeButton;

	private final JPanel showPanel;
	private final JPanel showComboRow;
	private JPanel showButtonRow;
	private JComponent showButtons;

	final JTree tree;
	public final JCleanToolBar toolBar;
	public JExplorerPanel explorer;
	public JEditPanel editor;

	/*
	 * Generic album structure actions.
	 */
	
	@Text("ui.applyToSubFolders") 
	@ToolTipText("ui.applyToSubFoldersToolTip") 
	public Action applyOrderingToSubFoldersAction;
	
	@Text("edit.update") 
	@ActionCommand("browserRefresh") 
	@Shortcut("F5") 
	public Action refreshAction;
	
	@Text("ui.nameOrdering") 
	public ToggleAction orderByNameAction;
	
	@Text("ui.dateOrdering") 
	public ToggleAction orderByLastModifiedDateAction;
	
	@Text("edit.creationDateOrdering") 
	public ToggleAction orderByCreationDateAction;
	
	@Text("edit.addedDateOrdering") 
	public ToggleAction orderByAddedDateAction;

	@Text("edit.cameraDateOrdering") 
	public ToggleAction orderByCameraDateAction;
	
	@Text("edit.ratingOrdering") 
	public ToggleAction orderByRatingAction;
	
	@Text("edit.titleLabel") 
	public ToggleAction orderByTitleAction;
	
	@Text("ui.caption") 
	public ToggleAction orderByCommentAction;
	
	@Text("info.category") 
	public ToggleAction orderByCategoryAction;
	
	@Text("info.type") 
	public ToggleAction orderByExtensionAction;

	@Text("edit.customOrdering") 
	public ToggleAction customOrderingAction;
	
	@Text("edit.milenixOrdering") 
	public ToggleAction useMileNixOrderingAction;
	
	@Text("edit.reverseOrdering") 
	public ToggleAction reverseOrderingAction;
	
	@Text("edit.foldersFirst") 
	public ToggleAction foldersFirstAction;
	
	@Text("ui.nameOrdering") 
	public ToggleAction orderFoldersByNameAction;
	
	@Text("ui.dateOrdering") 
	public ToggleAction orderFoldersByLastModifiedDateAction;
	
	@Text("edit.creationDateOrdering") 
	public ToggleAction orderFoldersByCreationDateAction;
	
	@Text("edit.addedDateOrdering") 
	public ToggleAction orderFoldersByAddedDateAction;
	
	@Text("edit.reverseOrdering") 
	public ToggleAction reverseFolderOrderingAction;

	@Text("edit.shuffleOrdering") 
	public Action shuffleAction;

	private void updateShowPanel() {
		Container top = showPanel.getParent();
		// With no parent or toolbar yet, room is 0 and the combo row is always chosen.
		int room = top != null && toolBar != null ?
				top.getWidth() - toolBar.getPreferredSize().width : 0;

		// Preferred widths plus 12 pixels. For example, buttons 300 and configure button 24 give
		// needed = 336.
		int needed = showButtons.getPreferredSize().width +
				configureLabelTypeButton.getPreferredSize().width + 4 + 2*4;

		JPanel row = room >= needed ? showButtonRow : showComboRow;

		// The rows are swapped only when the chosen row changes, which avoids relayout on every
		// call.
		if (showPanel.getComponentCount() == 0 || showPanel.getComponent(0) != row) {
			// A Swing component has one parent, so adding the button here takes it out of the
			// other row. It goes before the row's last component, and into an empty row index -1
			// appends.
			row.add(configureLabelTypeButton, row.getComponentCount()-1);
			showPanel.removeAll();
			showPanel.add(row);
			showPanel.revalidate();
			showPanel.repaint();
		}
	}

	public void populateViewsSubMenu(JMenu menu) {
		File srcViewsDir = new File(Config.getConfig().progDir, "system/views");
		File viewsDir = new File(MiniConfig.getMiniConfig().configDir, "system/views");
		// On first run the whole views folder is copied. Later runs install only built-in views
		// that are missing and then merge their order.
		if (!viewsDir.exists() && srcViewsDir.exists()) {
			try {
				viewsDir.mkdirs();
				IO.copyFile(srcViewsDir, viewsDir);
			} catch (IOException ex) {
				Debug.showErrorDialog(parent, ex);
			}
		} else if (viewsDir.exists() && srcViewsDir.exists()) {
			// Dot-folders are skipped. A null listing, meaning an I/O error, is treated as no
			// views.
			File[] builtIn = srcViewsDir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
			for (File view : builtIn != null ? builtIn : new File[0]) {
				File dest = new File(viewsDir, view.getName());
				if (!dest.exists()) {
					try {
						dest.mkdirs();
						IO.copyFile(view, dest);
					} catch (IOException ex) {
						// A failed view is logged and skipped so the remaining views still
						// install.
						System.err.println("Could not install view " + view.getName() + ": " + ex);
					}
				}
			}
			orderLikeBuiltIn(srcViewsDir, viewsDir);
		}

		if (viewsDir.exists()) {
			AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
			AlbumObject dummyRoot = factory.createInstance(viewsDir);
			for (AlbumObject ao : dummyRoot.getChildren()) {
				// A translated title is used when one exists, otherwise the file name.
				String name = Msg.isTranslated(ao.getTitle()) ? Msg.get(ao.getTitle()) : ao.getName();			
				Action newViewAction = new LambdaAction<>(name, () -> {
					// A new view object is created on each use, with the folder current at click
					// time as its source.
					ViewAlbumObject viewObject = (ViewAlbumObject)
							factory.createInstance(ao.getFile(), getRootFolder());
					viewObject.setViewSource(currentFolder);
					viewObject.exploreView(this);
				});
				menu.add(newViewAction);				
			}
		}
	}

	/** Keep the user’s saved view order in line with the built-in views, without
	 * disturbing any hand-arranged order: missing views get inserted after their
	 * built-in neighbours, existing entries are never moved. */
	private static void orderLikeBuiltIn(File srcViewsDir, File viewsDir) {
		Path srcOrder = new File(srcViewsDir, ".milenix/albumfiles.txt").toPath();
		Path order = new File(viewsDir, ".milenix/albumfiles.txt").toPath();
		if (!Files.exists(srcOrder) || !Files.exists(order)) {
			return;
		}
		try {
			// ISO-8859-1 maps every byte to exactly one char, so lines in any encoding are written
			// back byte for byte.
			Charset cs = StandardCharsets.ISO_8859_1;
			List<String> builtIn = new ArrayList<>();
			for (String line : Files.readAllLines(srcOrder, cs)) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					builtIn.add(orderedName(line));
				}
			}
			String text = new String(Files.readAllBytes(order), cs);
			// The file's own line ending is kept: CRLF if it appears anywhere, otherwise LF.
			String eol = text.contains("\r\n") ? "\r\n" : "\n";
			// The limit -1 keeps a trailing empty string. It is dropped below so that the file's
			// final newline does not become an extra blank entry.
			List<String> lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
			if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
				lines.remove(lines.size() - 1);
			}
			boolean changed = false;
			for (int i = 0; i < builtIn.size(); i++) {
				String name = builtIn.get(i);
				// Names whose folder is not installed, or that are already listed (a "-" prefix
				// included), are skipped.
				if (!new File(viewsDir, name).isDirectory() || indexOfOrdered(lines, name) >= 0) {
					continue;
				}
				// Place the new view right after the nearest built-in neighbour above it.
				int at = lines.size();
				for (int j = i - 1; j >= 0; j--) {
					int prev = indexOfOrdered(lines, builtIn.get(j));
					if (prev >= 0) {
						at = prev + 1;
						break;
					}
				}
				lines.add(at, name);
				changed = true;
			}
			if (changed) {
				// An end-of-line is always appended, so the rewritten file ends with a newline.
				// The file is written only if a view was inserted.
				Files.write(order, (String.join(eol, lines) + eol).getBytes(cs));
			}
		} catch (IOException ex) {
			System.err.println("Could not update view order: " + ex);
		}
	}

	/** The name a sort-order line refers to, without a leading "-". */
	private static String orderedName(String line) {
		// The name is the text before the first tab, and only one leading "-" is removed. For
		// example, "-Map\tx" gives "Map".
		String name = line.split("\t", 2)[0];
		return name.startsWith("-") ? name.substring(1) : name;
	}

	private static int indexOfOrdered(List<String> lines, String name) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Comment lines never match. The first match wins, and -1 means the name is absent.
			if (!line.startsWith("#") && orderedName(line).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public void populateOrderingSubMenu(JMenu menu) {
		// The ButtonGroup makes the sort keys mutually exclusive. Reverse and shuffle sit outside
		// it.
		ButtonGroup bg = new ButtonGroup();
				
		JRadioButtonMenuItem item = orderByNameAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 
		
		item = orderByLastModifiedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 
		
		item = orderByCreationDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 
		
		item = orderByCameraDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 
		
		item = orderByAddedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = orderByRatingAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = orderByTitleAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = orderByCommentAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = orderByCategoryAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = orderByExtensionAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = customOrderingAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		item = useMileNixOrderingAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item); 

		menu.addSeparator();
		
		menu.add(reverseOrderingAction.createJCheckBoxMenuItem());
		
		menu.add(shuffleAction);

		menu.addSeparator();

		menu.add(applyOrderingToSubFoldersAction);
	}

	public void populateFolderOrderingSubMenu(JMenu menu) {
		menu.add(foldersFirstAction.createJCheckBoxMenuItem());
		
		ButtonGroup bg = new ButtonGroup();
		
		JRadioButtonMenuItem item = orderFoldersByNameAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);

		item = orderFoldersByLastModifiedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		
		item = orderFoldersByCreationDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		
		item = orderFoldersByAddedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);

		menu.add(reverseFolderOrderingAction.createJCheckBoxMenuItem());
		
		// Runs after all items are added.
		handleDisablingOfOrderingMenus();
	}

   /** Returns <code>true</code> if the CONTROL key is pressed, except on the Macintosh platform where
      the META-key is checked instead.
      
   	Only for menu accelerators - Use plain CTRL for other keys.
   */
   public static boolean isPortableControlDown(MouseEvent e) {
	   boolean ret = (e.getModifiersEx() &
			   Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
      return ret;
   }
	
	private interface OrganizeDialogFactory {
		public JOrganizeDialog create(MileNixFrame parent, List<AlbumObject> selected, AlbumObject currentFolder, int initialIndex);
	}

	private interface PropertiesEdit {
		public void apply(AlbumObjectProperties pr) throws IOException;
	}

	private void forSelectedImages(PropertiesEdit edit) {
		// The wait cursor is restored in finally, even when an edit fails.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// The first IOException stops the loop, so later selected objects stay unchanged.
			// Objects without a displayable image are skipped.
			for (MileNixObject jao : explorer.selectionModel.getSelectedObjects()) {
				if (jao.ao.hasDisplayableImage()) {
					edit.apply(jao.ao.getProperties());
					jao.ao.updateRepresentingIcon();				
				}
			}
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}		
	}

	private void setCurrentFolderIncluded(boolean included) {
		try {
			currentFolder.setIncluded(included);
			// The tree is repainted only after a successful change. A failure is only printed.
			tree.repaint();
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	private LambdaAction organizeAction(OrganizeDialogFactory dialog) {
		return new LambdaAction<>(e -> { 
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map(jao -> jao.ao).collect(Collectors.toList());
			dialog.create(parent(), selected, currentFolder, getClosestIndex(selectedJAO)).setVisible(true);
		}).track();
	}

	private static void registerKeys(JComponent comp, int condition, ActionListener action, String command, KeyStroke... keys) {
		// Every keystroke triggers the same action and command.
		for (var key : keys) {
			comp.registerKeyboardAction(action, command, key, condition);
		}
	}

	private void adjustOrientation(boolean right) {
		// The cache is cleared before changing orientation so that stale images are not served.
		imageCache.clear();
		// All orientation changes happen inside one EditGroup, which is closed by
		// try-with-resources even when a rotation throws.
		try (EditGroup group = new EditGroup(Msg.get("edit.rotate"))) {		
			if (isExplorerMode()) {
				List<MileNixObject> list = getSelectMileNixObjects();
				for (MileNixObject jao : list) {
					if (right) {
						jao.ao.rotateRight();
					} else {
						jao.ao.rotateLeft();
					}
				}						
			} else {
				if (right) {
					editor.ao.rotateRight();
				} else {
					editor.ao.rotateLeft();
				}
				// The cache is cleared again after the rotation so that the editor reloads the new
				// orientation.
				imageCache.clear();
				editor.updateImage(false);
			}
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	private void flip() {
		imageCache.clear();
		try (EditGroup group = new EditGroup(Msg.get("edit.rotate"))) {		
			if (isExplorerMode()) {
				List<MileNixObject> list = getSelectMileNixObjects();
				for (MileNixObject jao : list) {
					jao.ao.setOrientation(jao.ao.getOrientation().flipped());
				}						
			} else {
				editor.ao.setOrientation(editor.ao.getOrientation().flipped());
				imageCache.clear();
				editor.updateImage(false);
			}
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	/**
	 * Repair the broken links in a folder and its subfolders whose
	 * targets are found in the given new parent folder.
	 */
	private void repairAllBrokenLinks(AlbumObject folder, File newParent) throws IOException {
		List<AlbumObject> children = folder.getChildren();
		for (AlbumObject ao : children) {
			if (ao.isLink() && !ao.getFile().exists()) {
				LinkFile link = (LinkFile)ao.getFile();
				// Targets are looked up by name directly in newParent only, not in its subfolders.
				File newTarget = new File(newParent, link.getTargetName());
				if (newTarget.exists()) {
					ao.repairLink(newTarget);
				}
			}
			if (ao.isFolder()) {
				repairAllBrokenLinks(ao, newParent);
			}
		}
		folder.setChildren(children);
	}

	void open(MileNixObject jao, int modifiersMask) {
		if (jao == null) {
			return;
		}
		
		// Dynamic links cannot be repaired from here. Other broken links open a chooser to locate
		// the target.
		if (!LinkFile.exists(jao.ao.getFile(), jao.ao.getEngine()) && jao.ao.getFile() instanceof LinkFile) {
			if (((LinkFile)jao.ao.getFile()).isDynamic()) {
				JOptionPane.showMessageDialog(parent, Msg.get("ui.repairDynamicLinkError"), Msg.get("edit.repairLink"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Guess a start directory to present in the file chooser
			LinkFile link = (LinkFile)jao.ao.getFile();
			File closestFile = link.getTarget();
			
			// Walks up to the nearest existing ancestor. It stops at the filesystem root even if
			// the root does not exist.
			while (!closestFile.exists() && closestFile.getParentFile() != null) {
				closestFile = closestFile.getParentFile();
			}
			
			File target = link.getTarget();
			// A dot in the target name is taken to mean a file, otherwise a folder.
			PathChooser chooser = target.getName().indexOf('.') != -1 ? 
				ChooserFactory.createFileChooser(parent) :
				ChooserFactory.createDirectoryChooser(parent);
			chooser.setCurrentDirectory(closestFile);
			chooser.setSelectedFile(new File(closestFile, target.getName()));
			chooser.setDialogTitle(Msg.get("edit.locateTargetFile", link.getTargetName()));
			int returnVal = chooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try {
					File targetFile = chooser.getSelectedFile();
					// Also accept the folder holding a file with the target's name
					if (!targetFile.exists()) {
						File f = new File(chooser.getCurrentDirectory(), link.getTargetName());
						if (f.exists()) {
							targetFile = f;
						}						
					} else if (targetFile.isDirectory()) {
						File f = new File(targetFile, link.getTargetName());
						if (f.exists()) {
							targetFile = f;
						}
					}
					// After a successful repair, other broken links under the current folder are
					// retargeted to the same parent folder.
					if (jao.ao.repairLink(targetFile)) {
						repairAllBrokenLinks(currentFolder, targetFile.getParentFile());						
					}
				} catch (IOException ex) {
					Debug.showErrorDialog(this, ex);
				}
				// The refresh runs even when the repair failed or threw.
				refreshAction.actionPerformed(null);
			}
		} else if (jao.ao.getCategory() == Category.folder) {
			
			/*
			 * If it is an internal link,
			 * open the target folder.
			 */
			if (jao.ao.isInternalLink()) {
				// Internal links navigate to their target folder rather than to the link itself.
				selectNode(((LinkAlbumObject)jao.ao).getTarget());				
			} else {
				selectNode(jao.ao);
			}
			
		} else if (!jao.ao.isDisplayableImage() && !hasCustomUI(jao.ao) &&
				jao.ao.getCategory() != Category.view &&
				jao.ao.getCategory() != Category.webPage) {
			try {
				if (jao.ao.getCategory() == Category.webPage) {
					TextEditor.openDocument(LinkFile.getResolvedTarget(jao.ao));
				} else {
					// Launch external virtual files
					try {
						// Alt skips the built-in player and falls through to the desktop's default
						// application.
						if (jao.ao.getCategory() == Category.video && (modifiersMask & InputEvent.ALT_DOWN_MASK) == 0) {
							new VideoPlayer(jao.ao);
							return;
						} else if (jao.ao.getCategory() == Category.webLocation) {
							WebLocation wl = new WebLocation(jao.ao.getFile());
							Desktop.getDesktop().browse(wl.getURI());
							return;
						}
					} catch (IOException ex) {
						// Could not read the object's data, let the default application do what it wants with it
					}
					
					Desktop.getDesktop().open(jao.ao.getFile());					
				}
			} catch (IOException ex) {
				Debug.showErrorDialog(this, ex);
			}
		} else { 
			/*
			 * With Shift or Alt held, use the image editor's edit action
			 * if there is one; otherwise views are explored and other
			 * objects are opened in the edit view.
			 */
			Action b = ImageEditor.getInstance().getEditAction();
			// Shift or Alt opens the image editor's action only when one exists, otherwise the
			// default behaviour applies.
			if ((modifiersMask & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0 && b != null) {
				b.actionPerformed(null);
			} else {   // Default behaviour
				if (jao.ao instanceof ViewAlbumObject) {
					((ViewAlbumObject)jao.ao).exploreView(this);
				} else {
					setEditView(jao.ao);
				}
			}
		}
	}

	/** Tells whether an album object is a web page containing a ja:ui element.
	 */
	private boolean hasCustomUI(AlbumObject ao) {
		if (ao.getCategory() == Category.webPage) {
			try {
				String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
				Element elem = Elements.getElementByName("ja:ui", doc, false);
				// An unreadable or unparsable page counts as having no custom UI.
				if (elem == null || !"ja:ui".equals(elem.getName())) {
					return false;
				} else {
					return true;
				}
			} catch (IOException | ElementException e) {
				return false;
			}
		}
		return false;
	}
}
