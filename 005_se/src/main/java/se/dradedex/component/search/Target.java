package se.dradedex.component.search;

import java.util.List;

/**
 * Something the search finds and can show: a setting, a project, an album object.
 */
public interface Target {

    /**
     * The text shown for it among the hits.
     */
    String getText();

    /**
     * The text searched, by default the text shown.
     */
    default String getSearchText() {
        return getText();
    }

    /**
     * Shows it.
     *
     * @param modifiers the modifiers (InputEvent.*_DOWN_MASK) of the input that chose it
     */
    void open(int modifiers);

    /**
     * Gives the targets to search.
     */
    interface Provider {

        List<? extends Target> getTargets();
    }
}
