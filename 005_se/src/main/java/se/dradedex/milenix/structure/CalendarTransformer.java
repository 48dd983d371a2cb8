package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.VirtualFolder;

/**
 * Puts the files into nested folders by the date they were taken, one level for each non-empty
 * date pattern (as SimpleDateFormat takes them): by default year, month and day. The folders come
 * in date order.
 */
public class CalendarTransformer implements Transformer<CalendarTransformer> {

    private List<String> patternGroups = new ArrayList<>(Arrays.asList("yyyy", "MMMM", "d"));

    /**
     * @return a copy of the date patterns, one for each level
     */
    public List<String> getPatternGroups() {
        return new ArrayList<>(patternGroups);
    }

    public void setPatternGroups(List<String> patternGroups) {
        this.patternGroups = new ArrayList<>(patternGroups);
    }

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        List<SimpleDateFormat> formats = new ArrayList<>();
        for (String pattern : patternGroups) {
            if (!pattern.isEmpty()) {
                formats.add(new SimpleDateFormat(pattern, Msg.getLocale()));
            }
        }
        // Oldest first, so the folders are made in date order
        Support.toStream(tree, false)
                .sorted((o1, o2) -> Long.compare(Support.getDate(o1), Support.getDate(o2)))
                .forEach(ao -> {
                    Date date = new Date(Support.getDate(ao));
                    VirtualFolder folder = newRoot;
                    for (SimpleDateFormat format : formats) {
                        folder = Support.folder(folder, format.format(date));
                    }
                    folder.addFileOf(ao);
                });
        return newRoot;
    }

    @Override
    public CalendarTransformer copy() {
        CalendarTransformer copy = new CalendarTransformer();
        copy.patternGroups = new ArrayList<>(patternGroups);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && patternGroups.equals(((CalendarTransformer) obj).patternGroups);
    }

    @Override
    public int hashCode() {
        return patternGroups.hashCode();
    }
}
