package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Dialog that moves the selected objects into one folder for each date they were taken, the
 * folder named by a date pattern (as SimpleDateFormat takes them), by default one for each day.
 */
public class JDateGroupingDialog extends JOrganizeDialog {

    private static final String[] PATTERNS = {"yyyy-MM-dd", "yyyy-MM", "yyyy", "d MMMM yyyy", "MMMM yyyy"};

    /** Kept for the next dialog */
    private static String lastPattern = PATTERNS[0];

    private final JComboBox<String> pattern = new JComboBox<>(PATTERNS);
    private final JLabel example = new JLabel();

    /** Set while a grouping run is in progress */
    private volatile boolean running;

    private final Action okAction = new OrganizeAction("Group by date") {
        @Override
        protected void organize() throws Exception {
            running = true;
            try {
                SimpleDateFormat format = new SimpleDateFormat(lastPattern, Msg.getLocale());
                group(ao -> ao.getMetadata(), (o1, o2) -> Long.compare(Support.getDate(o1), Support.getDate(o2)),
                        ao -> Collections.singletonList(format.format(new Date(Support.getDate(ao)))));
            } finally {
                running = false;
            }
        }
    };

    public JDateGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByDate"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        pattern.setEditable(true);
        pattern.setSelectedItem(lastPattern);
        pattern.setToolTipText(Msg.get("structure.datePatternToolTip"));
        pattern.addActionListener(e -> patternChanged());
        patternChanged();
        JPanel content = hintPanel(Msg.get("edit.groupByDateHint"));
        content.add("p", new JLabel(Msg.get("ui.dateFormat")));
        content.add("tab hfill", pattern);
        content.add("br tab", example);
        content.add("p", deleteEmptyFolders);
        add(content);
        super.init();
    }

    /**
     * Takes a valid pattern, showing today's folder name as an example; the OK action waits for
     * one.
     */
    private void patternChanged() {
        String text = String.valueOf(pattern.getSelectedItem()).trim();
        try {
            example.setText(Msg.get("ui.example") + ": " + new SimpleDateFormat(text, Msg.getLocale()).format(new Date()));
            if (!text.isEmpty()) {
                lastPattern = text;
            }
            okAction.setEnabled(!running && !text.isEmpty() && counters.getFileCount() > 0);
        } catch (IllegalArgumentException ex) {
            example.setText(ex.getMessage());
            okAction.setEnabled(false);
        }
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
