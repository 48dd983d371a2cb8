/*
 * Lines up the visible components along one axis in two passes. The first pass sets fixed lengths
 * for preferred and percentage components and counts the "*" ones. The second pass shares out the
 * space left over among the stars while placing every component. along and across pick the width
 * or the height, so one code path serves both axes. Constraints are kept in a map keyed by
 * component.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lines the visible components up along one axis, each as wide (or high) as the container across
 * that axis. Along the axis a component takes its preferred size, or with the constraint "n%" that
 * share of the container, or with "*" an even share of the space left over.
 */
public class PercentLayout implements LayoutManager2 {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int axis;
    private final int gap;
    private final Map<Component, String> constraints = new HashMap<>();

    public PercentLayout(int axis, int gap) {
        this.axis = axis;
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        // A constraint that is not a String, null included, stores nothing, so the component keeps
        // any earlier constraint or else its preferred length.
        if (constraint instanceof String) constraints.put(comp, ((String) constraint).trim());
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // A named add passes the name as the constraint, so add("*", comp) makes a star component.
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private int along(Dimension d) {
        return axis == HORIZONTAL ? d.width : d.height;
    }

    private int across(Dimension d) {
        return axis == HORIZONTAL ? d.height : d.width;
    }

    /**
     * Sizes ignore the constraints: percentage and star components count at their own minimum or
     * preferred length, with one gap between each pair.
     */
    private Dimension size(Container parent, boolean minimum) {
        synchronized (parent.getTreeLock()) {
            int length = 0, breadth = 0, n = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                length += along(d) + (n++ > 0 ? gap : 0);
                breadth = Math.max(breadth, across(d));
            }
            Insets in = parent.getInsets();
            return axis == HORIZONTAL
                    ? new Dimension(length + in.left + in.right, breadth + in.top + in.bottom)
                    : new Dimension(breadth + in.left + in.right, length + in.top + in.bottom);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            Dimension inner = new Dimension(parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
            int total = along(inner), breadth = across(inner);
            Component[] comps = parent.getComponents();
            int[] lengths = new int[comps.length];
            int used = 0, stars = 0, visible = 0;
            for (int i = 0; i < comps.length; i++) {
                if (!comps[i].isVisible()) continue;
                visible++;
                String c = constraints.get(comps[i]);
                if ("*".equals(c)) {
                    stars++;
                    continue;
                }
                // A percentage is taken of the inner length and truncated, so "25%" of 410 gives
                // 102; a non-number before "%" makes parseDouble throw NumberFormatException. Any
                // other string, and no constraint at all, mean the preferred length.
                lengths[i] = c != null && c.endsWith("%")
                        ? (int) (total * Double.parseDouble(c.substring(0, c.length() - 1)) / 100)
                        : along(comps[i].getPreferredSize());
                used += lengths[i];
            }
            // The free space is what is left after the fixed lengths and the gaps, never below
            // zero; with total 400, used 250, three visible components and gap 5 it is 140.
            int free = Math.max(0, total - used - Math.max(0, visible - 1) * gap);
            int pos = 0;
            for (int i = 0; i < comps.length; i++) {
                if (!comps[i].isVisible()) continue;
                if ("*".equals(constraints.get(comps[i]))) {
                    // Dividing what is left among the stars that remain spreads the rounding: 140
                    // over three stars gives 46, 47 and 47, which add up to exactly 140.
                    lengths[i] = free / stars;
                    free -= lengths[i];
                    stars--;
                }
                // Fixed lengths are never shrunk, so percentages above 100 in total, or long
                // preferred lengths, run past the far edge while stars get zero.
                if (axis == HORIZONTAL) comps[i].setBounds(in.left + pos, in.top, lengths[i], breadth);
                else comps[i].setBounds(in.left, in.top + pos, breadth, lengths[i]);
                pos += lengths[i] + gap;
            }
        }
    }
}
