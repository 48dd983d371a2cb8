/*
 * isCellEditable refuses the root on its own, before it defers to DefaultTreeCellEditor's rules.
 * getTreeCellEditorComponent lets the superclass build the editor and then queues a select-all on
 * its text field.
 */
package se.dradedex.component;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree cell editor that selects the whole text when editing starts, so typing replaces it. The
 * root node is editable only when rootEditable is set.
 */
public class AutoSelectingTreeCellEditor extends DefaultTreeCellEditor {
    public boolean rootEditable;

    public AutoSelectingTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
        super(tree, renderer);
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        if (!rootEditable) {
            // lastPath is the path the superclass last recorded; without one, the tree's current
            // selection is checked. A path with a count of 1 is the root.
            TreePath path = lastPath != null ? lastPath : tree.getSelectionPath();
            if (path != null && path.getPathCount() == 1) return false;
        }
        return super.isCellEditable(event);
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
            boolean expanded, boolean leaf, int row) {
        Component c = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
        if (editingComponent instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) editingComponent;
            // Deferred until the current event is done, when the editing field is in place, so its
            // text ends up fully selected.
            SwingUtilities.invokeLater(text::selectAll);
        }
        return c;
    }
}
