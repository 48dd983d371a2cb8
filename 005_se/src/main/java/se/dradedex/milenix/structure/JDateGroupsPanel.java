/*
 * Supplies the date side of the pattern panel. Each level is a SimpleDateFormat pattern, checked
 * by trying to build a formatter and shown on a fixed set of sample dates. The starting levels
 * come from a new CalendarTransformer's pattern groups.
 */
package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTree;

import se.dradedex.milenix.Msg;

/**
 * Edits the date patterns (as SimpleDateFormat takes them) of the levels of a calendar structure,
 * showing an example in the tree given.
 */
public class JDateGroupsPanel extends JPatternGroupsPanel<Date> {

    private static final String[] CHOICES = {"yyyy", "yyyy-MM", "MMMM", "MM", "MMM yyyy", "d", "dd", "yyyy-MM-dd", "EEEE"};

    private static final List<Date> SAMPLES = new ArrayList<>();

    static {
        // The dates fall in two years, three months and four days. So "yyyy" shows two folders
        // (2023, 2024), and "yyyy-MM" shows three (2023-12, 2024-06, 2024-07).
        for (String sample : new String[]{"2023-12-24T10:00", "2024-06-21T12:00", "2024-06-30T12:00", "2024-07-04T12:00"}) {
            SAMPLES.add(Date.from(LocalDateTime.parse(sample).atZone(ZoneId.systemDefault()).toInstant()));
        }
    }

    public JDateGroupsPanel(JTree tree) {
        super(tree, CHOICES, new CalendarTransformer().getPatternGroups(), Msg.get("structure.datePatternToolTip"));
    }

    @Override
    protected boolean accepts(String pattern) {
        try {
            // A pattern the formatter rejects throws IllegalArgumentException, and the box holding
            // it is then dropped.
            new SimpleDateFormat(pattern);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    protected List<Date> samples() {
        return SAMPLES;
    }

    @Override
    protected String format(String pattern, Date sample) {
        // The locale from Msg decides the names that MMMM and EEEE give.
        return new SimpleDateFormat(pattern, Msg.getLocale()).format(sample);
    }
}
