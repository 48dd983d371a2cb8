package se.dradedex.explorer;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;

/**
 * A folder of the album in the explorer's tree. The user object is the folder's name, which the
 * tree edits in place. The child nodes, one per sub folder, are made when first asked for and
 * again after invalidate.
 */
@SuppressWarnings("serial")
public class FolderTreeNode extends DefaultMutableTreeNode {

    private final AlbumObject ao;

    private boolean loaded;

    public FolderTreeNode(AlbumObject ao) {
        super(ao.getName());
        this.ao = ao;
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }

    /**
     * The child nodes are made again when next asked for.
     */
    public void invalidate() {
        loaded = false;
        setUserObject(ao.getName());
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        super.removeAllChildren();
        if (ao.getFile().toString().isEmpty()) {
            return;
        }
        for (AlbumObject child : ao.getChildren()) {
            if (child.isFolder() && child.getCategory() == Category.folder && !child.isInternalLink()) {
                super.add(new FolderTreeNode(child));
            }
        }
    }

    @Override
    public int getChildCount() {
        load();
        return super.getChildCount();
    }

    @Override
    public TreeNode getChildAt(int index) {
        load();
        return super.getChildAt(index);
    }

    @Override
    public int getIndex(TreeNode child) {
        load();
        return super.getIndex(child);
    }

    @Override
    public Enumeration<TreeNode> children() {
        load();
        return super.children();
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }
}
