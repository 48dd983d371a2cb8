/*
 * Defines a view that groups photos by location through a PlaceTransformer.
 * getUserInterfaceComponent builds a settings panel with a JPlaceGroupsPanel that edits the
 * transformer's pattern groups and previews them in a tree, plus a checkbox for local names. Each
 * edit is written straight back to the transformer, and a pattern-group change also runs
 * onLeaveEdit when it is set. The fields hold the widgets of the most recently built panel, which
 * the inner tree uses when the language changes.
 */
package net.milenix.views;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import net.miginfocom.swing.MigLayout;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.JPlaceGroupsPanel;
import se.dradedex.milenix.structure.PlaceTransformer;
import se.dradedex.util.Multilingual;

/**
 * A view creating a category structure based on the photos' location.
 */
public class PlaceView extends AbstractView<PlaceTransformer> {
    
    private final static ImageIcon icon = Icons.get("view by location", 192);
    
    /** JTree that updates a JPlaceGroupsPanel when the language is updated. */
    private class MultilingualTree extends JTree implements Multilingual {
        
        /** Creates a JTree with a small empty border. */
        private MultilingualTree() {
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        /**
         * Relies on groupsPanel being assigned, which happens right after the tree is created, so
         * the sample is redrawn in the new language.
         */
        public void languageUpdated() {
            groupsPanel.updateSample();
        }
        
    }
    
    /**
     * These fields are skipped by Java serialization, and each call of getUserInterfaceComponent
     * replaces them with new widgets.
     */
    private transient MultilingualTree tree;
    private transient JPlaceGroupsPanel groupsPanel;
    private transient JCheckBox useLocalNames;
    private transient MileNixExplorer context;

    public PlaceView() {
        super(new PlaceTransformer());
    }

    public JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
        this.context = context;
        this.tree = new MultilingualTree();
        groupsPanel = new JPlaceGroupsPanel(tree);
        useLocalNames = new JCheckBox(Msg.get("ui.useLocalNames"), transformer.isUseLocalNames());

        JPanel ui = new JPanel(new MigLayout("wrap", "[][grow]", "[][grow][]"));
        ui.add(groupsPanel, "span 1 2, grow");
        ui.add(new JLabel(Msg.get("ui.example")));
        JScrollPane scroller = new JScrollPane(tree);
        scroller.setMinimumSize(new Dimension(150, 200));
        ui.add(scroller, "grow");
        ui.add(useLocalNames);
        
        // Loads the current groups before the listener is attached, so this initial set neither
        // writes back to the transformer nor triggers onLeaveEdit.
        groupsPanel.setPatternGroups(transformer.getPatternGroups());
        groupsPanel.addPropertyChangeListener("patternGroups", pce -> {
            transformer.setPatternGroups(groupsPanel.getPatternGroups());
            if (onLeaveEdit != null)
                onLeaveEdit.run();
        });
        useLocalNames.addActionListener(al -> transformer.setUseLocalNames(useLocalNames.isSelected()));
        
        return ui;
    }
    
    public String getName() {
        return Msg.get("view.place");
    }

    public ImageIcon getIcon() {
        return icon;
    }
    
}
