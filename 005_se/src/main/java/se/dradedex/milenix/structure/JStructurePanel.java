/*
 * Swing panel where the user picks how the album's root folder is restructured: mirror the
 * existing folders, flatten, group alphabetically or group by calendar patterns. When the parent
 * window's parent fires a "rootFolder" change, the radio buttons are set from the transformer
 * stored in that folder's properties. During that load updatingUI is raised, so the change events
 * that follow do not write back. A StateMonitor on the four buttons refreshes the description and
 * the sample tree on each change. Refreshes and pattern-group edits call saveStateIfChanged, which
 * stores a new transformer only when it differs from the stored one.
 */
package se.dradedex.milenix.structure;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JSettingsWindow;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * User interface for adjusting the gallery structure on user level.
 */
public class JStructurePanel extends JPanel {

    /**
     * Settings window hosting this panel; its own parent field is the source of the "rootFolder"
     * property changes registered in init.
     */
    private final JSettingsWindow parent;

    @Text("structure.title")
    JLabel structureLabel = new JLabel();
    @Text("structure.mirrorExisting")
    @ToolTipText("structure.mirrorExistingToolTip")
    private JRadioButton mirrorExisting = new JRadioButton("", true);
    @Text("structure.flat")
    @ToolTipText("structure.flatToolTip")
    private JRadioButton flat = new JRadioButton();
    @Text("structure.alphabetical")
    @ToolTipText("structure.alphabeticalToolTip")
    private JRadioButton alphabetical = new JRadioButton();
    @Text("structure.calendar")
    @ToolTipText("structure.calendarToolTip")
    private JRadioButton calendar = new JRadioButton();
    private JLabel description = new JLabel();
    /**
     * Keeps at most one of the four buttons selected; mirrorExisting starts selected, matching the
     * state used when no transformer is stored.
     */
    private ButtonGroup structure = new ButtonGroup();
    @Text("ui.example")
    private JLabel exampleLabel = new JLabel();
    /**
     * True while the buttons are being set from a newly loaded folder; saveStateIfChanged does
     * nothing then, so loading a folder does not rewrite its transformer.
     */
    private boolean updatingUI = false;
    /**
     * Folder whose properties hold the transformer; null until a "rootFolder" event supplies one,
     * and nothing is saved while it is null.
     */
    private AlbumObject rootFolder;
    private MultilingualTree tree = new MultilingualTree();
    /**
     * Receives the sample tree; in calendar mode updateExample hands the sample to this panel's
     * updateSample instead of building one here.
     */
    private JDateGroupsPanel groupsPanel = new JDateGroupsPanel(tree);

    /**
     * Installs a new model with an unlabeled root holding one child per name, then expands rows,
     * re-reading the row count on each pass because expanding adds rows.
     */
    private void populateTreeWith(String[] nodeNames) {
        javax.swing.tree.DefaultMutableTreeNode root = new DummyNode();
        for (String s : nodeNames) {
            DummyNode node = new DummyNode(s);
            root.add(node);
        }
        tree.setModel(new javax.swing.tree.DefaultTreeModel(root));
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Sample tree with a fixed 130 by 200 preferred size regardless of its rows; a language update
     * rebuilds the sample through updateExample.
     */
    private class MultilingualTree extends JTree implements Multilingual {

        private MultilingualTree() {
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(130, 200);
        }

        @Override
        public void languageUpdated() {
            updateExample();
        }
    }

    /**
     * The buttons join the group before init registers listeners that read their selection.
     */
    public JStructurePanel(JSettingsWindow parent) {
        structure.add(mirrorExisting);
        structure.add(flat);
        structure.add(alphabetical);
        structure.add(calendar);

        this.parent = parent;
        init();
    }

    /**
     * Shows a root only for flat, A, B and C for alphabetical, and sample category names for
     * mirroring. The calendar branch returns before saveStateIfChanged, so in calendar mode saving
     * comes from the "patternGroups" listener registered in init.
     */
    private void updateExample() {
        if (calendar.isSelected()) {
            groupsPanel.updateSample();
            return;
        }
        // Build a sample tree resembling what the selected transformer would produce
        if (flat.isSelected()) {
            DefaultMutableTreeNode root = new DummyNode();
            tree.setModel(new DefaultTreeModel(root));
        } else if (alphabetical.isSelected()) {
            populateTreeWith(new String[]{"A", "B", "C"});
        } else {
            populateTreeWith(new String[]{"Nature", "Street", "Macro", "Sports"});
        }
        saveStateIfChanged();
    }

    /**
     * Returns the first selected button in the group, or null when none is selected.
     */
    private AbstractButton getSelectedButton(ButtonGroup bg) {
        for (Enumeration<AbstractButton> e = bg.getElements(); e.hasMoreElements();) {
            AbstractButton b = e.nextElement();
            if (b.isSelected()) {
                return b;
            }
        }
        return null;
    }

    private void init() {
        Msg.maintainTranslated(this);
        // The titled border sits between a 10-pixel outer margin and an 8-pixel inner padding.
        Border title = new TitledBorder(Msg.get("structure.title"));
        Border outer = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        Border inner = BorderFactory.createEmptyBorder(8, 8, 8, 8);
        Border cmp = BorderFactory.createCompoundBorder(outer, title);
        this.setBorder(BorderFactory.createCompoundBorder(cmp, inner));

        // Each pattern-group edit relayouts the panel and saves the groups if they differ from the
        // stored calendar transformer.
        groupsPanel.addPropertyChangeListener("patternGroups", evt -> {
            validate();
            saveStateIfChanged();
        });

        // The selected button's tooltip becomes the description, then the sample is rebuilt, which
        // also saves outside calendar mode.
        new StateMonitor() {
            @Override
            public void onChange() {
                AbstractButton sel = getSelectedButton(structure);
                if (sel != null) {
                    description.setText(sel.getToolTipText());
                }
                updateExample();
            }
        }.add(mirrorExisting).add(flat).add(alphabetical).add(calendar).done();

        this.setLayout(new BorderLayout());
        ControlPanel eastPanel = new ControlPanel();
        eastPanel.add(exampleLabel);
        eastPanel.add("br hfill vfill", new JScrollPane(tree));
        this.add(eastPanel, BorderLayout.EAST);

        Box centerPanel = Box.createVerticalBox();

        Box buttons = Box.createHorizontalBox();
        buttons.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        buttons.add(mirrorExisting);
        buttons.add(flat);
        buttons.add(alphabetical);
        buttons.add(calendar);
        centerPanel.add(buttons);

        centerPanel.add(Box.createVerticalStrut(8));
        centerPanel.add(description);
        centerPanel.add(Box.createVerticalStrut(20));
        centerPanel.add(groupsPanel);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        this.add(centerPanel, BorderLayout.CENTER);

        ComponentUtilities.whenSelectedEnable(calendar, groupsPanel);

        // Maps the stored transformer to a button: none selects mirrorExisting, and a calendar
        // transformer also loads its pattern groups. An unrecognised transformer type leaves the
        // selection as it was.
        parent.parent.addPropertyChangeListener("rootFolder", evt -> {
            updatingUI = true;
            rootFolder = (AlbumObject) evt.getNewValue();
            if (rootFolder != null) {
                Transformer transformer = (Transformer) rootFolder.getProperties().get("transformer");
                if (transformer == null) {
                    mirrorExisting.setSelected(true);
                } else if (transformer instanceof FlattenTransformer) {
                    flat.setSelected(true);
                } else if (transformer instanceof AlphabeticalTransformer) {
                    alphabetical.setSelected(true);
                } else if (transformer instanceof CalendarTransformer) {
                    calendar.setSelected(true);
                    CalendarTransformer calTrans = (CalendarTransformer) transformer;
                    groupsPanel.setPatternGroups(calTrans.getPatternGroups());
                }
            } else {
                // No folder selected, default back to "no transform"
                mirrorExisting.setSelected(true);
            }
            updatingUI = false;
        });
    }

    /**
     * Stores the selected structure transformer in the root folder's properties if it has changed.
     */
    public void saveStateIfChanged() {
        // Each branch builds the transformer the current selection stands for and returns early
        // when it equals the stored one.
        if (!updatingUI && rootFolder != null) {
            AlbumObjectProperties props = rootFolder.getProperties();
            Transformer oldTransformer = (Transformer) props.get("transformer");

            // Mirroring means no transformer, so the key is removed, but only when one was stored.
            if (mirrorExisting.isSelected()) {
                if (oldTransformer == null) {
                    return;
                }
                props.remove("transformer");
            } else if (flat.isSelected()) {
                Transformer newTransformer = new FlattenTransformer();
                if (newTransformer.equals(oldTransformer)) {
                    return;
                }
                props.put("transformer", newTransformer);
            } else if (alphabetical.isSelected()) {
                Transformer newTransformer = new AlphabeticalTransformer();
                if (newTransformer.equals(oldTransformer)) {
                    return;
                }
                props.put("transformer", newTransformer);
            } else {
                // Calendar selected
                CalendarTransformer calTrans = new CalendarTransformer();
                // The current pattern groups go into the new transformer, so editing the groups
                // makes it unequal to the stored one and it gets saved.
                calTrans.setPatternGroups(groupsPanel.getPatternGroups());
                if (calTrans.equals(oldTransformer)) {
                    return;
                }
                props.put("transformer", calTrans);
            }
            try {
                // Reached only when the properties changed; a FileNotFoundException from storing
                // is shown to the user in an error dialog.
                props.store(true);
            } catch (FileNotFoundException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        }
    }

}
