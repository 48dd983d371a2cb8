/*
 * Serves the folder tree and the project's root row; the constructor installs itself as the
 * handler of both. Only the tree starts drags, exporting its selected non-root folder as an
 * AlbumObjectTransferable. targetOf picks the folder a drop goes to, canImport refuses album
 * objects that would land in themselves or where they already are, and importData moves them or
 * passes files to the explorer's add path, then rebuilds the tree and view.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.Debug;

/**
 * Drag and drop of the explorer's folder tree, and of the row of the open project, which stands
 * for its root folder. Folders dragged in the tree and objects dragged from the thumbnails are
 * moved into the folder they are dropped on; files from elsewhere are added to it.
 */
@SuppressWarnings("serial")
class ExplorerTreeTransferHandler extends TransferHandler {

    private final JTree tree;

    private final Component albumRoot;

    private final MileNixExplorer explorer;

    ExplorerTreeTransferHandler(JTree tree, Component albumRoot, MileNixExplorer explorer) {
        this.tree = tree;
        this.albumRoot = albumRoot;
        this.explorer = explorer;
        tree.setDragEnabled(true);
        // DropMode.ON makes a drop location a node rather than a gap between nodes, so targetOf
        // can read the folder from its path.
        tree.setDropMode(javax.swing.DropMode.ON);
        tree.setTransferHandler(this);
        if (albumRoot instanceof JComponent) {
            ((JComponent) albumRoot).setTransferHandler(this);
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        // The root row only receives drops; it never starts a drag.
        return c == tree ? MOVE : NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TreePath path = tree.getSelectionPath();
        // The root is not moved
        if (c != tree || path == null || path.getPathCount() < 2) {
            return null;
        }
        return new AlbumObjectTransferable(List.of(((FolderTreeNode) path.getLastPathComponent()).getAlbumObject()));
    }

    /**
     * The folder a drop goes to, or null where nothing can be dropped.
     */
    private AlbumObject targetOf(TransferSupport support) {
        // With no project loaded there is no folder to drop into.
        if (!explorer.isProjectLoaded()) {
            return null;
        }
        // A drop on the root row always goes to the root folder, whatever the drop location.
        if (support.getComponent() == albumRoot) {
            return explorer.getRootFolder();
        }
        if (support.isDrop() && support.getDropLocation() instanceof JTree.DropLocation) {
            TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
            return path != null ? ((FolderTreeNode) path.getLastPathComponent()).getAlbumObject() : null;
        }
        return null;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        AlbumObject target = targetOf(support);
        if (target == null) {
            return false;
        }
        if (support.isDataFlavorSupported(AlbumObjectTransferable.albumObjectsFlavor)) {
            try {
                @SuppressWarnings("unchecked")
                List<AlbumObject> objects = (List<AlbumObject>) support.getTransferable().getTransferData(AlbumObjectTransferable.albumObjectsFlavor);
                for (AlbumObject ao : objects) {
                    // Nothing goes into itself or its own folder
                    if (ao == target || target.isWithin(ao) || ao.getParent() == target) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                // Data that cannot be read refuses the drop instead of throwing.
                return false;
            }
            if (support.isDrop()) {
                // A drop is forced to MOVE; a transfer that is not a drop keeps its action.
                support.setDropAction(MOVE);
            }
            return true;
        }
        // Any other data is accepted only as a list of files.
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        // The same checks run again before anything is changed.
        if (!canImport(support)) {
            return false;
        }
        AlbumObject target = targetOf(support);
        // The folder shown is taken before the moves, to tell whether it was one of the objects
        // moved.
        AlbumObject current = explorer.getCurrentFolder();
        try {
            if (support.isDataFlavorSupported(AlbumObjectTransferable.albumObjectsFlavor)) {
                List<AlbumObject> objects = (List<AlbumObject>) support.getTransferable().getTransferData(AlbumObjectTransferable.albumObjectsFlavor);
                for (AlbumObject ao : objects) {
                    // Each old parent is invalidated after its child leaves, and the target once
                    // after all moves.
                    AlbumObject from = ao.getParent();
                    ao.moveTo(target);
                    if (from != null) {
                        from.invalidate();
                    }
                }
                target.invalidate();
                // The tree is rebuilt from its root so every invalidated folder shows its new
                // children.
                explorer.refreshFrom((FolderTreeNode) tree.getModel().getRoot());
                // A moved folder that was shown leaves its parent shown
                explorer.selectNode(objects.contains(current) ? target : current);
                // The folder now current is viewed again so the thumbnails match the moved
                // contents.
                explorer.viewFolder(explorer.getCurrentFolder());
            } else {
                List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                // The target is selected and closestObject reset to null before the files go to
                // handleFileAdd.
                explorer.selectNode(target);
                explorer.explorer.closestObject = null;
                explorer.explorer.handleFileAdd(files);
            }
            return true;
        } catch (IOException | java.awt.datatransfer.UnsupportedFlavorException ex) {
            // A failed move or unreadable data is shown in a dialog, and the import reports false.
            Debug.showErrorDialog(explorer, ex);
            return false;
        }
    }
}
