/*
 * Builds a dialog in which the user edits a list of date patterns in a JDateGroupsPanel, with an
 * example tree beside it. On OK, the selected objects are grouped into nested folders, one level
 * for each pattern. The chosen patterns are kept in a static field, so each new dialog starts from
 * the last edit. When the language changes, the example tree asks the panel to redraw its sample.
 */
package se.dradedex.milenix.structure;

import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Multilingual;

/**
 * Dialog that moves the selected objects into nested folders by the date they were taken, one
 * level for each date pattern, as {@link CalendarTransformer} groups them: by default year,
 * month and day.
 */
public class JCalendarGroupingDialog extends JOrganizeDialog {

    /**
     * The tree holds the example structure. Its fixed preferred size makes the surrounding scroll
     * pane, not the dialog, absorb a large sample.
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
            groupsPanel.updateSample();
        }
    }

    /** Kept for the next dialog */
    private static List<String> patternGroups;

    /**
     * This field is declared before groupsPanel because field initializers run in textual order.
     * The panel receives this tree and would otherwise get null.
     */
    private final MultilingualTree tree = new MultilingualTree();
    private final JDateGroupsPanel groupsPanel = new JDateGroupsPanel(tree);

    private final Action okAction = new OrganizeAction("Group by calendar") {
        @Override
        protected void organize() throws Exception {
            // The formats are built from the panel's patterns when OK runs, and the list of names
            // follows the panel's order, so the first pattern names the outermost folder. For
            // example, the patterns "yyyy", "MMMM" and "d" give a year folder, then a month-name
            // folder, then a day folder.
            List<SimpleDateFormat> formats = new ArrayList<>();
            for (String pattern : groupsPanel.getPatternGroups()) {
                formats.add(new SimpleDateFormat(pattern, Msg.getLocale()));
            }
            group(ao -> ao.getMetadata(), (o1, o2) -> Long.compare(Support.getDate(o1), Support.getDate(o2)), ao -> {
                Date date = new Date(Support.getDate(ao));
                List<String> names = new ArrayList<>();
                formats.forEach(format -> names.add(format.format(date)));
                return names;
            });
        }
    };

    public JCalendarGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByCalendar"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        // This is null until some dialog has changed the patterns. After that, the last choice
        // replaces the panel's defaults.
        if (patternGroups != null) {
            groupsPanel.setPatternGroups(patternGroups);
        }
        // Each change is saved for the next dialog, and pack() refits the window to the panel's
        // new contents.
        groupsPanel.addPropertyChangeListener("patternGroups", evt -> {
            patternGroups = groupsPanel.getPatternGroups();
            pack();
        });
        Msg.maintainTranslated(this);

        Box topContent = Box.createHorizontalBox();
        topContent.add(groupsPanel);
        ControlPanel eastPanel = new ControlPanel();
        eastPanel.add(new JLabel(Msg.get("ui.example")));
        eastPanel.add("br hfill vfill", new JScrollPane(tree));
        topContent.add(eastPanel);

        Box content = Box.createVerticalBox();
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The HTML div fixes the hint at 320 pixels wide, so the label wraps instead of widening
        // the dialog.
        JLabel hint = new JLabel("<html><div style='width:320px'>" + Msg.get("edit.groupByCalendarHint") + "</div></html>");
        // The vertical Box aligns its children by alignmentX. All three children get
        // LEFT_ALIGNMENT so they share the left edge.
        hint.setAlignmentX(LEFT_ALIGNMENT);
        topContent.setAlignmentX(LEFT_ALIGNMENT);
        deleteEmptyFolders.setAlignmentX(LEFT_ALIGNMENT);
        content.add(hint);
        content.add(topContent);
        content.add(deleteEmptyFolders);
        add(content);
        super.init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
