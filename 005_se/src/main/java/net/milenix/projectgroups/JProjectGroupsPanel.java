/*
 * Shows the current project group in a header and, while the toggle button is pressed, a tree of
 * all groups. ProjectGroups holds the shared state: the tree's root is its root group, choosing a
 * node sets its current group, and its property changes come back through invokeLater to reload
 * the tree on structure changes and refresh the header. The popup menu, opened from the tree or
 * the header's button, adds, creates, renames, deletes and reveals groups, acting on the tree's
 * selection. Drops on nodes are handled by ProjectGroupsTreeTransferHandler.
 */
package net.milenix.projectgroups;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JPlainButton;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.milenix.RecentProjectFiles;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * The project groups above the project list: the current group's name, and the tree of groups
 * for choosing another one. Projects dropped on a group are moved into it, or listed in it for a
 * virtual group. Groups are made, renamed and deleted from the menu.
 */
@SuppressWarnings("serial")
public class JProjectGroupsPanel extends JPanel {

    /**
     * The tree of project groups; its root is hidden.
     */
    public static class JProjectGroupsTree extends JTree {

        JProjectGroupsTree() {
            // The model's nodes are the groups themselves, which is why select can walk getParent
            // and getSelectedGroup can cast path components.
            super(new DefaultTreeModel(ProjectGroups.getInstance().getRootGroup()));
            setRootVisible(false);
            // With the root hidden, root handles let the top-level groups be expanded.
            setShowsRootHandles(true);
            // Drops land on a node, never between nodes, so a drop always names one target group.
            setDropMode(DropMode.ON);
            setCellRenderer(new DefaultTreeCellRenderer() {
                @Override
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                        boolean leaf, int row, boolean hasFocus) {
                    // The default renderer sets the text and a default icon first; the group's own
                    // icon and tooltip then replace them.
                    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                    if (value instanceof ProjectGroup) {
                        ProjectGroup group = (ProjectGroup) value;
                        setIcon(group.getIcon());
                        setToolTipText(group.getDescription());
                    }
                    return this;
                }
            });
            // Swing shows tooltips only for registered components, and the renderer's tooltips
            // need the tree registered.
            javax.swing.ToolTipManager.sharedInstance().registerComponent(this);
        }

        ProjectGroup getSelectedGroup() {
            TreePath path = getSelectionPath();
            return path != null ? (ProjectGroup) path.getLastPathComponent() : null;
        }

        /**
         * Reads the groups again, keeping the current group selected.
         */
        void reload() {
            // Refreshing the root drops its cached lists so the model reload lists the folders
            // again; the reload also clears the selection, so the current group is selected again.
            ProjectGroups.getInstance().getRootGroup().refresh();
            ((DefaultTreeModel) getModel()).reload();
            select(ProjectGroups.getInstance().getCurrentGroup());
        }

        void select(ProjectGroup group) {
            String path = group.getPathFromRoot();
            ProjectGroup root = ProjectGroups.getInstance().getRootGroup();
            // After a reload the tree holds new group objects, so the group is looked up by its
            // path from the root; the recent projects group is matched as it is.
            ProjectGroup found = group == ProjectGroup.RECENT_PROJECTS_GROUP ? group : root.getChild(path);
            if (found != null) {
                java.util.LinkedList<TreeNode> nodes = new java.util.LinkedList<>();
                // A TreePath needs the whole chain from the root, so parents are prepended while
                // walking up.
                for (TreeNode n = found; n != null; n = n.getParent()) {
                    nodes.addFirst(n);
                }
                TreePath tp = new TreePath(nodes.toArray());
                setSelectionPath(tp);
                scrollPathToVisible(tp);
            }
        }
    }

    private final MileNixExplorer explorer;

    final JProjectGroupsTree tree = new JProjectGroupsTree();

    private final JLabel currentLabel = new JLabel();

    private final JScrollPane treeScrollPane = new JScrollPane(tree);

    private final JToggleButton expandButton = new JToggleButton(Icons.small("project-group"));

    private final JPopupMenu menu = new JPopupMenu();

    public JProjectGroupsPanel(MileNixExplorer explorer) {
        super(new BorderLayout());
        this.explorer = explorer;
        tree.setTransferHandler(new ProjectGroupsTreeTransferHandler(tree, explorer.parent));
        // Selecting before the listener is added means the initial selection does not call
        // setCurrentGroup.
        tree.select(ProjectGroups.getInstance().getCurrentGroup());
        tree.addTreeSelectionListener(e -> {
            ProjectGroup group = tree.getSelectedGroup();
            // Setting the current group fires a change that calls update and select; this check
            // stops that from setting it again.
            if (group != null && group != ProjectGroups.getInstance().getCurrentGroup()) {
                ProjectGroups.getInstance().setCurrentGroup(group);
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            // Platforms raise the popup trigger on press or on release, so both events are
            // checked.
            private void showMenu(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        // Right-clicking a node selects it so the menu acts on it; clicking empty
                        // space keeps the current selection.
                        tree.setSelectionPath(path);
                    }
                    menu.show(tree, e.getX(), e.getY());
                }
            }
        });

        menu.add(new LambdaAction<>(Msg.get("ui.addGroupFolder") + "...", this::addGroupFolder));
        menu.add(new LambdaAction<>(Msg.get("ui.newGroup") + "...", () -> newGroup(false)));
        menu.add(new LambdaAction<>(Msg.get("ui.newVirtualGroup") + "...", () -> newGroup(true)));
        menu.addSeparator();
        menu.add(new LambdaAction<>(Msg.get("ui.renameGroup") + "...", this::renameGroup));
        menu.add(new LambdaAction<>(Msg.get("ui.deleteGroup"), this::deleteGroup));
        menu.add(new LambdaAction<>(Msg.get("edit.showInFilesystem"), () -> {
            ProjectGroup group = tree.getSelectedGroup();
            // Only groups with a folder can be shown in the file system.
            if (group != null && group.getLocation() != null) {
                MyDesktop.getDesktop().browseFileDirectory(group.getLocation());
            }
        }));

        expandButton.setToolTipText(Msg.get("ui.projectGroups"));
        expandButton.setFocusable(false);
        expandButton.addActionListener(e -> {
            // revalidate lays the panel out again so the tree's space opens or closes.
            treeScrollPane.setVisible(expandButton.isSelected());
            revalidate();
        });
        JPlainButton menuButton = new JPlainButton(Icons.small("elipsis"));
        menuButton.addActionListener(e -> menu.show(menuButton, 0, menuButton.getHeight()));

        JPanel header = new JPanel(new BorderLayout(4, 0));
        header.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        buttons.add(menuButton);
        header.add(expandButton, BorderLayout.WEST);
        header.add(currentLabel, BorderLayout.CENTER);
        header.add(buttons, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        treeScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
        treeScrollPane.setPreferredSize(new Dimension(100, 140));
        treeScrollPane.setVisible(false);
        add(treeScrollPane, BorderLayout.CENTER);

        // The change may arrive off the event thread, so the tree and header are touched only
        // through invokeLater; the tree reloads only on structure changes, while the header is
        // refreshed on every change.
        ProjectGroups.getInstance().addPropertyChangeListener(e -> SwingUtilities.invokeLater(() -> {
            if (ProjectGroups.STRUCTURE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
                tree.reload();
            }
            update();
        }));
        update();
    }

    private void update() {
        ProjectGroup group = ProjectGroups.getInstance().getCurrentGroup();
        currentLabel.setText(group.getName());
        currentLabel.setIcon(group.getIcon());
        currentLabel.setToolTipText(group.getDescription());
        // Selecting only when the tree differs avoids a selection event for the group that is
        // already shown.
        if (tree.getSelectedGroup() != group) {
            tree.select(group);
        }
    }

    /**
     * Makes a chosen folder a group at the top.
     */
    private void addGroupFolder() {
        DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(explorer.parent);
        chooser.setDialogTitle(Msg.get("ui.addGroupFolder"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            File dir = chooser.getSelectedFile();
            // The supplier returns the chosen folder, giving a top-level group with no parent.
            create(new FolderProjectGroup(() -> dir));
        }
    }

    /**
     * Makes a group in the folder of the selected group, or at the top in the user's albums.
     */
    private void newGroup(boolean virtual) {
        String name = JOptionPane.showInputDialog(this, Msg.get("ui.groupName"), Msg.get(virtual ? "ui.newVirtualGroup" : "ui.newGroup"),
                JOptionPane.QUESTION_MESSAGE);
        // A cancelled dialog returns null; blank names are refused and others are trimmed.
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        ProjectGroup selected = tree.getSelectedGroup();
        // A new group goes inside a selected folder group that is not virtual; with a virtual
        // group or no selection it goes under the recent projects group.
        ProjectGroup parent = selected instanceof FolderProjectGroup && !(selected instanceof VirtualProjectGroup)
                ? selected : ProjectGroup.RECENT_PROJECTS_GROUP;
        create(virtual ? new VirtualProjectGroup(parent, name.trim()) : new FolderProjectGroup(parent, name.trim()));
    }

    private void create(ProjectGroup group) {
        try {
            group.createBackingFiles();
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
            return;
        }
        tree.reload();
        // After the reload, the tree's own object for the new group's path is made current when
        // found, so select matches it; otherwise the created object is used.
        ProjectGroups.getInstance().setCurrentGroup(ProjectGroups.getInstance().getRootGroup().getChild(group.getPathFromRoot()) != null
                ? ProjectGroups.getInstance().getRootGroup().getChild(group.getPathFromRoot()) : group);
    }

    private void renameGroup() {
        ProjectGroup group = tree.getSelectedGroup();
        if (!(group instanceof FolderProjectGroup)) {
            return;
        }
        String name = (String) JOptionPane.showInputDialog(this, Msg.get("ui.groupName"), Msg.get("ui.renameGroup"),
                JOptionPane.QUESTION_MESSAGE, null, null, group.getName());
        if (name != null && !name.trim().isEmpty() && !name.trim().equals(group.getName())) {
            // Read before renaming, since the rename may make ProjectGroups replace or compare
            // group objects.
            boolean current = group == ProjectGroups.getInstance().getCurrentGroup();
            // An open project in the group's folder is closed while the folder moves, and opened
            // again from its new place, as when a project is moved to another group
            File oldLocation = group.getLocation();
            AlbumProject open = explorer.parent.getCurrentProject();
            // Only an open project inside the old folder, at any depth, is affected; if the user
            // declines to close it, nothing is renamed.
            File projectFile = open != null && IO.isSubdirectoryOf(open.getProjectFile(), oldLocation) ? open.getProjectFile() : null;
            if (projectFile != null && !explorer.parent.closeProject()) {
                return;
            }
            try {
                ((FolderProjectGroup) group).rename(name.trim());
                if (current) {
                    ProjectGroups.getInstance().setCurrentGroup(group);
                }
                if (projectFile != null) {
                    // The project's path is carried over: old folder /a/G with project
                    // /a/G/P/p.jap, renamed to H, gives /a/H/P/p.jap, and the recent-projects list
                    // is updated to that path.
                    File moved = group.getLocation().toPath().resolve(oldLocation.toPath().relativize(projectFile.toPath())).toFile();
                    RecentProjectFiles.getInstance().replaceFile(projectFile, moved);
                    projectFile = moved;
                }
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
            // The closed project is opened again even when the rename failed, then from its old
            // path, so it is not left closed.
            if (projectFile != null) {
                explorer.parent.loadProject(projectFile);
            }
        }
    }

    private void deleteGroup() {
        ProjectGroup group = tree.getSelectedGroup();
        // The recent projects group cannot be deleted, nor can anything be deleted with no
        // selection.
        if (group == null || group == ProjectGroup.RECENT_PROJECTS_GROUP) {
            return;
        }
        try {
            group.delete();
            // Once the group is gone the recent projects group becomes current, and the tree is
            // reloaded without it; a group that is not empty only shows its message.
            ProjectGroups.getInstance().setCurrentGroup(ProjectGroup.RECENT_PROJECTS_GROUP);
            tree.reload();
        } catch (GroupNotEmptyException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), Msg.get("ui.deleteGroup"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
