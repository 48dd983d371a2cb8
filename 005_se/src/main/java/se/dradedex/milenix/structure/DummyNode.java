package se.dradedex.milenix.structure;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder of the example trees that show how a structure turns out. It shows as a folder even
 * when it holds nothing.
 */
public class DummyNode extends DefaultMutableTreeNode {

    /**
     * The unnamed top of an example.
     */
    public DummyNode() {
    }

    public DummyNode(String name) {
        super(name);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }
}
