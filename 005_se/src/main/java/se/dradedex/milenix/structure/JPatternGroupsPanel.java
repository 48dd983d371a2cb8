package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Msg;

/**
 * Edits a list of patterns, one for each folder level, in editable combo boxes. An empty box is
 * always offered last for one more level, and a box left empty goes away. A change fires
 * "patternGroups", and the tree given shows an example of the folders that some samples end up
 * in.
 *
 * @param <S> the kind of sample the patterns format
 */
abstract class JPatternGroupsPanel<S> extends ControlPanel {

    private final JTree tree;
    private final String[] choices;
    private final String toolTip;
    private final List<JComboBox<String>> boxes = new ArrayList<>();
    private List<String> patternGroups;

    JPatternGroupsPanel(JTree tree, String[] choices, List<String> patternGroups, String toolTip) {
        this.tree = tree;
        this.choices = choices;
        this.toolTip = toolTip;
        this.patternGroups = new ArrayList<>(patternGroups);
        rebuild();
    }

    /**
     * @return the non-empty patterns, the first for the top level
     */
    public List<String> getPatternGroups() {
        return new ArrayList<>(patternGroups);
    }

    public void setPatternGroups(List<String> patternGroups) {
        List<String> old = this.patternGroups;
        this.patternGroups = new ArrayList<>();
        for (String pattern : patternGroups) {
            if (!pattern.trim().isEmpty()) {
                this.patternGroups.add(pattern.trim());
            }
        }
        rebuild();
        firePropertyChange("patternGroups", old, getPatternGroups());
    }

    private void rebuild() {
        removeAll();
        boxes.clear();
        for (String pattern : patternGroups) {
            addBox(pattern);
        }
        addBox("");
        revalidate();
        repaint();
        updateSample();
    }

    private void addBox(String pattern) {
        JComboBox<String> box = new JComboBox<>(choices);
        box.setEditable(true);
        box.setSelectedItem(pattern);
        box.setToolTipText(toolTip);
        box.setEnabled(isEnabled());
        // Called when a choice is picked, on Enter and when the field is left
        box.addActionListener(e -> edited());
        JLabel label = new JLabel(Msg.get("structure.level", boxes.size() + 1));
        label.setEnabled(isEnabled());
        add(boxes.isEmpty() ? "" : "br", label);
        add("tab hfill", box);
        boxes.add(box);
    }

    private void edited() {
        List<String> patterns = new ArrayList<>();
        for (JComboBox<String> box : boxes) {
            Object item = box.getSelectedItem();
            String pattern = item != null ? item.toString().trim() : "";
            if (!pattern.isEmpty() && accepts(pattern)) {
                patterns.add(pattern);
            }
        }
        if (!patterns.equals(patternGroups)) {
            // Later, as the box telling of the change is replaced
            SwingUtilities.invokeLater(() -> setPatternGroups(patterns));
        }
    }

    /**
     * Whether the pattern can be used; a box with a pattern that can't is dropped.
     */
    protected boolean accepts(String pattern) {
        return true;
    }

    /**
     * The samples the example is made of.
     */
    protected abstract List<S> samples();

    /**
     * The name of the folder the sample goes into at the level of the pattern.
     */
    protected abstract String format(String pattern, S sample);

    /**
     * Shows in the tree the folders the samples end up in.
     */
    public void updateSample() {
        DummyNode root = new DummyNode();
        for (S sample : samples()) {
            DefaultMutableTreeNode node = root;
            for (String pattern : patternGroups) {
                String name = format(pattern, sample);
                if (!name.isEmpty()) {
                    node = child(node, name);
                }
            }
        }
        tree.setModel(new DefaultTreeModel(root));
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, String name) {
        for (Enumeration<TreeNode> e = node.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(child.getUserObject())) {
                return child;
            }
        }
        DummyNode child = new DummyNode(name);
        node.add(child);
        return child;
    }
}
