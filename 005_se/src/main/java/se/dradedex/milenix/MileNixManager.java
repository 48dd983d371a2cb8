package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.milenix.projectgroups.ProjectGroup;
import net.milenix.projectgroups.ProjectGroups;
import net.milenix.projectgroups.VirtualGroup;

import se.dradedex.component.VerticalLayout;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.NamedThreadFactory;

/**
 * The projects of the current project group. A click opens a project; the open project shows its
 * folder tree below its name. Projects can be dragged onto project groups.
 * <p>
 * Fires "projectAdded" and "projectRemoved" with the project as the new or old value.
 */
@SuppressWarnings("serial")
public class MileNixManager extends JPanel implements Scrollable {

	/** The size of the projects' icons, made from their folder thumbnails */
	static final Dimension iconSize = new Dimension(40, 40);

	private static final ExecutorService iconLoader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Project icons"));

	private final MileNixContext context;

	private final JTree tree;

	/** The row of the open project, which its folder tree follows */
	private final JLabel albumRoot = new JLabel();

	private List<AlbumProject> projects = new ArrayList<>();

	private AlbumProject currentProject;

	public MileNixManager(MileNixContext context, JTree tree) {
		super(new VerticalLayout());
		this.context = context;
		this.tree = tree;
		albumRoot.setOpaque(true);
		albumRoot.setBackground(MileNixColor.albumHighlight);
		albumRoot.setIcon(Icons.small("book"));
		albumRoot.setFont(albumRoot.getFont().deriveFont(Font.BOLD));
		albumRoot.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		albumRoot.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (context.getExplorer() != null && currentProject != null) {
					context.getExplorer().selectRootFolderInTreeView();
				}
			}
		});
		PropertyChangeListener groupListener = e -> SwingUtilities.invokeLater(this::reload);
		ProjectGroups.getInstance().addPropertyChangeListener(groupListener);
		reload();
	}

	/**
	 * Where album objects and files dropped go into the root folder of the open project.
	 */
	public JComponent getAlbumRootComponent() {
		return albumRoot;
	}

	public List<AlbumProject> getProjects() {
		return new ArrayList<>(projects);
	}

	/**
	 * Shows a project as the open one. A project without image folder means none is open.
	 */
	public void setCurrentProject(AlbumProject ap) {
		boolean open = ap != null && ap.getRootFolder() != null && ap.getRootFolder().getFile().toString().length() > 0;
		currentProject = open ? ap : null;
		if (open) {
			ProjectGroups groups = ProjectGroups.getInstance();
			groups.showGroupOf(ap.getProjectFile());
			if (groups.getCurrentGroup() == ProjectGroup.RECENT_PROJECTS_GROUP && !projects.contains(ap)) {
				projects.add(0, ap);
				firePropertyChange("projectAdded", null, ap);
			}
		}
		layoutRows();
	}

	/**
	 * Reads the projects of the current group again.
	 */
	public void reload() {
		ProjectGroup group = ProjectGroups.getInstance().getCurrentGroup();
		group.refresh();
		List<AlbumProject> old = projects;
		projects = new ArrayList<>(group.getProjects());
		for (AlbumProject ap : old) {
			if (!projects.contains(ap)) {
				firePropertyChange("projectRemoved", ap, null);
			}
		}
		for (AlbumProject ap : projects) {
			if (!old.contains(ap)) {
				firePropertyChange("projectAdded", null, ap);
			}
		}
		layoutRows();
	}

	private void layoutRows() {
		removeAll();
		if (currentProject != null && !projects.contains(currentProject)) {
			addCurrent(currentProject);
		}
		for (AlbumProject ap : projects) {
			if (ap.equals(currentProject)) {
				addCurrent(ap);
			} else {
				add(createRow(ap));
			}
		}
		revalidate();
		repaint();
	}

	private void addCurrent(AlbumProject ap) {
		albumRoot.setText(ap.getName());
		albumRoot.setToolTipText(ap.getLongName());
		add(albumRoot);
		add(tree);
	}

	private JLabel createRow(AlbumProject ap) {
		JLabel row = new JLabel(ap.getName(), ap.icon != null ? ap.icon : Icons.get("big.newAlbumProject", iconSize.height), SwingConstants.LEADING);
		if (ap.icon == null) {
			iconLoader.submit(() -> {
				try {
					ImageIcon icon = ap.getRootFolder().getRepresentingIcon(iconSize, true);
					Dimension d = GraphicsUtilities.fitWithinBounds(icon.getIconWidth(), icon.getIconHeight(), iconSize);
					ap.icon = new ImageIcon(icon.getImage().getScaledInstance(Math.max(1, d.width), Math.max(1, d.height), Image.SCALE_SMOOTH));
					SwingUtilities.invokeLater(() -> row.setIcon(ap.icon));
				} catch (IOException | RuntimeException ex) {
					// The project keeps the plain icon
				}
			});
		}
		row.setToolTipText(ap.getLongName());
		row.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		row.setOpaque(false);
		JPopupMenu popup = new JPopupMenu();
		popup.add(new LambdaAction<>(Msg.get("ui.openProject"), () -> open(ap)));
		popup.add(new LambdaAction<>(Msg.get("edit.showInFilesystem"), () -> MyDesktop.getDesktop().browseFileDirectory(ap.getProjectFile())));
		popup.add(new LambdaAction<>(Msg.get("ui.removeFromList"), () -> remove(ap)));
		row.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				row.setForeground(MileNixColor.linkText);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				row.setForeground(null);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup.show(row, e.getX(), e.getY());
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					open(ap);
				}
			}
		});
		int actions = ProjectGroups.getInstance().getCurrentGroup().getSourceActions();
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(row, actions,
				dge -> dge.startDrag(null, new ProjectTransferable(ap)));
		return row;
	}

	private void open(AlbumProject ap) {
		MileNixFrame frame = context.getFrame();
		if (frame != null) {
			frame.loadProject(ap.getProjectFile());
		}
	}

	/**
	 * Takes a project off the list: off the recent projects, or out of a virtual group. The
	 * project itself stays.
	 */
	private void remove(AlbumProject ap) {
		ProjectGroup group = ProjectGroups.getInstance().getCurrentGroup();
		if (group == ProjectGroup.RECENT_PROJECTS_GROUP) {
			RecentProjectFiles.getInstance().remove(ap.getProjectFile());
		} else if (group instanceof VirtualGroup) {
			((VirtualGroup) group).removeProject(ap);
		} else {
			return;
		}
		projects.remove(ap);
		firePropertyChange("projectRemoved", ap, null);
		layoutRows();
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return visibleRect.height;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * A project dragged within the program.
	 */
	private static class ProjectTransferable implements Transferable {
		private final AlbumProject ap;

		ProjectTransferable(AlbumProject ap) {
			this.ap = ap;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {AlbumProject.ALBUM_PROJECT_FLAVOR};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return AlbumProject.ALBUM_PROJECT_FLAVOR.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (AlbumProject.ALBUM_PROJECT_FLAVOR.equals(flavor)) {
				return ap;
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
