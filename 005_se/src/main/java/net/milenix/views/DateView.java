/*
 * A view whose settings panel edits a CalendarTransformer's date pattern groups through a
 * JDateGroupsPanel, beside a tree handed to that panel as its example. The panel is filled from
 * the transformer. Each change to its patternGroups property is written back to the transformer
 * and then refits the dialog through onLeaveEdit. The tree also tells the panel to renew its
 * sample when the language changes.
 */
package net.milenix.views;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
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
import se.dradedex.milenix.structure.CalendarTransformer;
import se.dradedex.milenix.structure.JDateGroupsPanel;
import se.dradedex.util.Multilingual;

/**
 * A folder structure by the date the photos were taken, one level for each date pattern.
 */
public class DateView extends AbstractView<CalendarTransformer> {

    private final static ImageIcon icon = Icons.get("view by date", 192);

    /** JTree that updates a JDateGroupsPanel when the language is updated. */
    private class MultilingualTree extends JTree implements Multilingual {

        private MultilingualTree() {
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        @Override
        public void languageUpdated() {
            // Relies on groupsPanel, which getUserInterfaceComponent assigns right after making
            // this tree.
            groupsPanel.updateSample();
        }
    }

    /**
     * Transient, so serialization leaves it out; it refers to the panel of the most recently built
     * user interface.
     */
    private transient JDateGroupsPanel groupsPanel;

    public DateView() {
        super(new CalendarTransformer());
    }

    @Override
    protected JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
        MultilingualTree tree = new MultilingualTree();
        groupsPanel = new JDateGroupsPanel(tree);

        JPanel ui = new JPanel(new MigLayout("wrap", "[][grow]", "[][grow]"));
        // With two column constraints, wrap gives two columns. The groups panel spans both rows of
        // the first column, while the label and the scrolling tree stack in the growing second
        // column.
        ui.add(groupsPanel, "span 1 2, grow");
        ui.add(new JLabel(Msg.get("ui.example")));
        JScrollPane scroller = new JScrollPane(tree);
        scroller.setMinimumSize(new Dimension(150, 200));
        ui.add(scroller, "grow");

        // The panel is filled before the listener is added, so the starting groups are not written
        // back and do not refit the dialog.
        groupsPanel.setPatternGroups(transformer.getPatternGroups());
        groupsPanel.addPropertyChangeListener("patternGroups", pce -> {
            transformer.setPatternGroups(groupsPanel.getPatternGroups());
            // AbstractView.getUserInterface sets onLeaveEdit before it calls this method; called
            // any other way, it can still be null.
            if (onLeaveEdit != null) {
                onLeaveEdit.run();
            }
        });
        return ui;
    }

    @Override
    public String getName() {
        return Msg.get("view.date");
    }

    @Override
    public ImageIcon getIcon() {
        return icon;
    }
}
