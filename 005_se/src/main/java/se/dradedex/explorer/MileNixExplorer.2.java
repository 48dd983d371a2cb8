package se.dradedex.explorer;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.SmartAction;
import se.dradedex.component.ToggleAction;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.JOrganizeDialog;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {
	public final MileNixFrame parent;
	AlbumObject currentFolder;

	private static final Config.LabelType[] SHOWN_LABEL_TYPES = {Config.LabelType.details, Config.LabelType.fileName,
			Config.LabelType.title, Config.LabelType.caption, Config.LabelType.keywords, Config.LabelType.tags,
			Config.LabelType.people};
	public JExplorerPanel explorer;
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
	@Text("edit.include")
	private Action includeNodeAction;
	@Text("edit.exclude")
	@Shortcut(override = true)
	private Action excludeNodeAction;
	@Text("edit.delete")
	private Action deleteNodeAction;
	@Text("edit.renameFile")
	private Action renameNodeAction;
	@Text("edit.exclude")
	@ToolTipText("edit.excludeToolTip")
	@Icon("16x16/exclude.svg")
	public Action excludeSelectedAction;
	@Text("edit.wrapInFolder")
	public SmartAction wrapInFolderAction;
	@Text(value = "edit.flatten", postfix = "...")
	public SmartAction flattenAction;
	@Text(value = "edit.groupAlpha", postfix = "...")
	public SmartAction groupAlphabeticallyAction;
	@Text(value = "edit.groupByDate", postfix = "...")
	public SmartAction groupByDateAction;
	@Text(value = "edit.groupByPlace", postfix = "...")
	public SmartAction groupByPlaceAction;
	@Text(value = "edit.groupByKeywords", postfix = "...")
	public SmartAction groupByKeywordsAction;
	@Text(value = "edit.writeFaceNames", postfix = "...")
	@ToolTipText("edit.writeFaceNamesToolTip")
	public Action writeFaceNamesAction;
	@Text(value = "edit.groupByTags", postfix = "...")
	public SmartAction groupByTagsAction;
	@Text(value = "edit.groupByCreator", postfix = "...")
	public SmartAction groupByCreatorAction;
	@Text(value = "edit.groupByCalendar", postfix = "...")
	public SmartAction groupByCalendarAction;
	@Text("edit.shuffleOrdering")
	public SmartAction shuffleSelectedAction;
	@Text(value = "print.print", postfix = "...")
	@Icon("16x16/printer.svg")
	@Shortcut("cmd P")
	public SmartAction printAction;
	JFilterBar filterBar;
	public JFolderPropertyPanel folderPropertyPanel;
	JAddressBar addressBar;
	public JSplitPane explorerSplitPane;
	JMenuButton addButton;
	@ToolTipText("ui.newView")
	@Icon("18x18/new-view_18.svg")
	JMenuButton newViewButton;
	@ToolTipText("edit.newPage")
	@Icon("18x18/new-page_18.svg")
	JMenuButton newPageButton;
	private boolean draggingObjects;
	private Transferable clipboardContents;
	private PropertyChangeListener rootNameChangeListener;
	private static final String LAST_LOCATION_KEY = "lastLocation";
	private PropertyChangeListener representingAlbumObjectListener;

	static class ShowComboBox extends JComboBox<Config.LabelType> {
		ShowComboBox() {
			super(SHOWN_LABEL_TYPES);
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Drawing happens on a copy so the antialiasing hint and colour do not leak into the
			// caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(MileNixColor.textHighlight);
			// An arc equal to the height gives the pill shape with round ends; the box is
			// non-opaque, so the superclass draws its content over this background.
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
			g2.dispose();
			super.paintComponent(g);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// The height is the font's line height plus 3, so a 16 pixel line gives a 19 pixel
			// box.
			d.height = getFontMetrics(getFont()).getHeight() + 3;
			return d;
		}

		@Override
		public Dimension getMaximumSize() {
			// Capping the maximum at the preferred size keeps layouts from stretching the box.
			return getPreferredSize();
		}

		void remeasure() {
			// Firing this property makes the combo box UI recompute its cached size, for example
			// after the font or the items' texts change.
			firePropertyChange("prototypeDisplayValue", Boolean.FALSE, Boolean.TRUE);
			revalidate();
			repaint();
		}
	}

	private interface PropertiesEdit {
		void apply(AlbumObjectProperties properties) throws IOException;
	}

	private abstract class RearrangeSelectedAction extends SmartAction {
		protected abstract void rearrange(ActionEvent e, List<MileNixObject> selected);

		public RearrangeSelectedAction() {}

		@Override
		public void actionPerformed(ActionEvent e) {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			// The insert position is taken before rearrange runs, because rearrange sorts the same
			// list in place and the z-order loop below applies whatever order it leaves.
			int insertIndex = getClosestIndex(selectedJAO);
			rearrange(e, selectedJAO);

			// apply new order
			synchronized (explorer.getTreeLock()) {
				// The z-order changes are made under the tree lock so they happen as one step with
				// respect to layout and painting.
				int i = 0;
				for (MileNixObject jao : selectedJAO) {
					// The items get consecutive z-order slots from insertIndex, so they end up
					// side by side in their new order; with insertIndex 4 and three items they
					// take slots 4, 5 and 6.
					explorer.setComponentZOrder(jao, insertIndex + i++);
				}
			}
			// Layout must run before scrolling so the bounds unioned below reflect the new
			// positions.
			explorer.validate();
			explorer.repaint();
			explorer.scrollRectToVisible(selectedJAO.get(0).getBounds().union(selectedJAO.get(selectedJAO.size() - 1).getBounds()));

			// If an IOException occurs it is shown and logged, but the z-order change above stays
			// applied.
			try {
				MileNixContext.getInstance().getFrame().actions.setLastTool(RearrangeSelectedAction.this, Msg.get("edit.orderSelectedBy") + " " + getValue(Action.NAME));
				explorer.fireStructureChanged(new StructureEvent(RearrangeSelectedAction.this, selectedJAO, Msg.get("edit.reorderedNItems", selectedJAO.size(), (String) getValue(Action.NAME))));
				// The manual arrangement is kept by switching the folder to custom ordering, and
				// the toggle and menus are then brought in line with it.
				currentFolder.setOrdering(AlbumObject.Ordering.custom);
				customOrderingAction.setSelected(true);
				handleDisablingOfOrderingMenus();
				parent.statusBar.setText(Msg.get("edit.reorderedNItems", selectedJAO.size(), (String) getValue(Action.NAME)));
			} catch (IOException ex) {
				Debug.showErrorDialog(MileNixExplorer.this, ex);
				Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	private class OrderSelectedAction extends RearrangeSelectedAction {
		private AlbumObject.Ordering ordering;

		public OrderSelectedAction(AlbumObject.Ordering ordering) {
			this.ordering = ordering;
			updateTexts();
			// The name and tooltip are refreshed whenever the language setting changes.
			Config.getConfig().addPropertyChangeListener("language", evt -> updateTexts());
		}

		private void updateTexts() {
			putValue(Action.NAME, ordering.toString());
			putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.orderSelectedByToolTip"));
		}

		@Override
		protected void rearrange(ActionEvent e, List<MileNixObject> selected) {
			// Holding either Shift or Alt passes true to getComparator.
			Comparator<AlbumObject> aoCmp = ordering.getComparator((e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0);
			// The comparator works on AlbumObjects, so each MileNixObject is compared through its
			// ao field.
			Collections.sort(selected, (jao1,jao2) -> aoCmp.compare(jao1.ao,jao2.ao));
		}
	}

	private interface OrganizeDialogFactory {
		JOrganizeDialog create(MileNixFrame parent, List<AlbumObject> ao, AlbumObject folder, int remodelFlags);
	}

}
