/*
 * A JTree whose will-expand listener vetoes every collapse, while expanding goes ahead as usual.
 */
package se.dradedex.component;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes can be expanded but not collapsed.
 */
public class NonCollapsableJTree extends JTree {

    public NonCollapsableJTree(TreeModel model) {
        super(model);
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // The veto stops a collapse before it happens, whether it comes from the user or
                // from a call such as collapsePath.
                throw new ExpandVetoException(event);
            }
        });
    }
}
