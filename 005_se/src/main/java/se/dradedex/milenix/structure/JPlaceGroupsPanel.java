/*
 * Supplies the place side of the pattern panel. PlaceFormat patterns are offered as choices and
 * shown on four sample places, and the starting levels come from a new PlaceTransformer. Without
 * an accepts override, every non-empty pattern is kept.
 */
package se.dradedex.milenix.structure;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PlaceService;

/**
 * Edits the place patterns (see {@link PlaceFormat}) of the levels of a grouping by place,
 * showing an example in the tree given.
 */
public class JPlaceGroupsPanel extends JPatternGroupsPanel<PlaceService.Place> {

    private static final String[] CHOICES = {"ccc", "cc", "rrr", "ppp", "ppp, rrr", "ccc - rrr"};

    /**
     * Samples that format to the same name share one folder in the example tree.
     */
    private static final List<PlaceService.Place> SAMPLES = Arrays.asList(
            new PlaceService.Place("Stockholm", "Stockholm", "SE"),
            new PlaceService.Place("Uppsala", "Uppsala", "SE"),
            new PlaceService.Place("Paris", "Île-de-France", "FR"),
            new PlaceService.Place("New York", "New York", "US"));

    public JPlaceGroupsPanel(JTree tree) {
        super(tree, CHOICES, new PlaceTransformer().getPatternGroups(), Msg.get("structure.placePatternToolTip"));
    }

    @Override
    protected List<PlaceService.Place> samples() {
        return SAMPLES;
    }

    @Override
    protected String format(String pattern, PlaceService.Place sample) {
        // An empty result leaves the sample at the level above in the example tree.
        return new PlaceFormat(pattern).format(sample);
    }
}
