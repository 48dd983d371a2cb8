package se.dradedex.milenix;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The filters the program offers, by class name: the image tools of the edit view
 * (net.milenix.filterManager.MileNixImageFilter) and the effects applied to every image of an
 * album (JAFilter with a user interface). Each user picks the kind it handles.
 */
public class FilterPluginList {

    private static final FilterPluginList instance = new FilterPluginList();

    private final List<String> filterClasses = Collections.unmodifiableList(Arrays.asList(
            "net.milenix.filters.CroppingFilterPlugin",
            "net.milenix.filters.AdjustPlugin",
            "net.milenix.filters.RegionPixelateFilterPlugin",
            "net.milenix.filters.TextFilterPlugin",
            "net.milenix.filters.ShapesPlugin",
            "net.milenix.filters.HideFacesFilter",
            "net.milenix.filters.NameTagFilter"));

    private FilterPluginList() {
    }

    public static FilterPluginList getInstance() {
        return instance;
    }

    /**
     * The class names, loaded through Main.getMileNixClassLoader().
     */
    public List<String> getFilterClasses() {
        return filterClasses;
    }
}
