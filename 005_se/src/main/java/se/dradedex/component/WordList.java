package se.dradedex.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * A sorted set of words, compared without regard to case, for completion and picking. Words may
 * be added from any thread; the list model follows on the event thread.
 */
public class WordList {
    private final TreeSet<String> words = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final DefaultListModel<String> model = new DefaultListModel<>();

    public synchronized void addAll(Collection<String> newWords) {
        boolean changed = false;
        for (String w : newWords) {
            if (w != null && !w.trim().isEmpty()) changed |= words.add(w.trim());
        }
        if (changed) updateModel();
    }

    public synchronized void clear() {
        words.clear();
        updateModel();
    }

    /**
     * @return the words in order
     */
    public synchronized List<String> getList() {
        return new ArrayList<>(words);
    }

    /**
     * @return the first word starting with the prefix, ignoring case, or null
     */
    public synchronized String complete(String prefix) {
        String w = words.ceiling(prefix);
        return w != null && w.regionMatches(true, 0, prefix, 0, prefix.length()) ? w : null;
    }

    public ListModel<String> getModel() {
        return model;
    }

    private void updateModel() {
        List<String> copy = new ArrayList<>(words);
        Runnable r = () -> {
            model.clear();
            model.addAll(copy);
        };
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
