/*
 * Handles drops of album projects onto a node of the project groups tree. canImport accepts only
 * drops that carry the album project flavor, land on a group other than the current one, and allow
 * the group's own drop action, which it then sets. importData adds a project to a virtual group as
 * a link, and moves the project folder on disk when the target is a folder group. Any error is
 * shown in a dialog posted to the Swing event thread.
 */
package net.milenix.projectgroups;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.RecentProjectFiles;

public class ProjectGroupsTreeTransferHandler extends TransferHandler {

    JProjectGroupsPanel.JProjectGroupsTree tree;
    MileNixFrame window;

    public ProjectGroupsTreeTransferHandler(JProjectGroupsPanel.JProjectGroupsTree tree, MileNixFrame window) {
        this.tree = tree;
        this.window = window;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        super.canImport(support);
        if (!support.isDrop() || !support.isDataFlavorSupported(AlbumProject.ALBUM_PROJECT_FLAVOR)) {
            return false;
        }
        JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
        ProjectGroup group = dl.getPath() != null
                ? (ProjectGroup) dl.getPath().getLastPathComponent()
                : null;
        if (group != null) {
            // Can't drop in the same group as the current one.
            if (group.getLocation().equals(ProjectGroups.getInstance().getCurrentGroup().getLocation())) {
                return false;
            }
            // Virtual groups return LINK and folder groups return their own action, so the drag
            // source must offer that action or the drop is refused.
            boolean ok = (support.getSourceDropActions() & group.getDropAction()) != 0;
            if (ok) {
                support.setDropAction(group.getDropAction());
            }
            return ok;
        }
        return false;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        // canImport is run again because a drop can end here without a fresh check.
        super.importData(support);
        if (!canImport(support)) {
            return false;
        }
        JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
        try {
            ProjectGroup target = (ProjectGroup) dl.getPath().getLastPathComponent();
            AlbumProject ap = (AlbumProject) support.getTransferable().getTransferData(AlbumProject.ALBUM_PROJECT_FLAVOR);
            // VirtualProjectGroup extends FolderProjectGroup, so it must be tested first or links
            // would be turned into folder moves.
            if (target instanceof VirtualProjectGroup) {
                ((VirtualProjectGroup) target).addProject(ap);
                return true;
            } else if (target instanceof FolderProjectGroup) {
                return moveProject(ap, (FolderProjectGroup) target);
            }
        } catch (UnsupportedFlavorException | IOException | RuntimeException ex) {
            Logger.getLogger(ProjectGroupsTreeTransferHandler.class.getName()).log(Level.WARNING, "Project not dropped", ex);
            return false;
        }
        return false;
    }

    private boolean moveProject(AlbumProject ap, FolderProjectGroup target) {
        File fromProjectFile = ap.getProjectFile();
        File from = fromProjectFile.getParentFile();
        // Example: project file /g1/P/p with target /g2 gives from /g1/P and to /g2/P.
        File to = new File(target.getLocation(), from.getName());

        if (to.equals(from)) {
            // Project already there.
            return false;
        }

        File sourceLocation = ProjectGroups.getInstance().getCurrentGroup().getLocation();
        // Only a project folder that sits directly inside the current group's folder is moved; any
        // other layout is reported as a move error.
        if (sourceLocation != null
                && sourceLocation.equals(from.getParentFile())) {
            if (to.exists()) {
                showError(ap, Msg.get("edit.objectAlreadyExists", from.getName()));
                return false;
            }
            if (window.isWorkingOn(ap)) {
                showError(ap, Msg.get("ui.cantMoveBusyProject", ap.getName()));
                return false;
            }
            AlbumProject current = window.getCurrentProject();
            boolean open = current != null && fromProjectFile.equals(current.getProjectFile());
            // An open project is closed before its folder moves, and the move is abandoned if
            // closing is declined.
            if (open && ! window.closeProject()) {
                return false;
            }
            try {
                // Files.move without options fails when the target exists, so the exists check
                // above just gives a clearer message first.
                Files.move(from.toPath(), to.toPath());
            } catch (IOException | RuntimeException ex) {
                showError(ap, Msg.get("edit.moveError", from, target.getLocation()) + "\n" + ex.getMessage());
                if (open) {
                    // The project is reopened from its old place so a failed move leaves the
                    // window as it was.
                    window.loadProject(fromProjectFile);
                }
                return false;
            }
            // The project file keeps its name inside the moved folder, so the recent list and the
            // window are pointed at the new path.
            File toProjectFile = new File(to, fromProjectFile.getName());
            RecentProjectFiles.getInstance().replaceFile(fromProjectFile, toProjectFile);
            if (open) {
                window.loadProject(toProjectFile);
            }
            return true;
        }
        // Project folder is not directly inside the current group's location.
        showError(ap, Msg.get("edit.moveError", from, target.getLocation()));
        return false;
    }

    /**
     * The dialog is posted for later so it opens on the Swing event thread, after the drop handler
     * has returned.
     */
    private void showError(AlbumProject ap, String message) {
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(window, message, ap.getName(), JOptionPane.ERROR_MESSAGE));
    }
}
