/*
 * Stacks the visible children in one column, each stretched to the container's inner width at its
 * preferred height, with the gap only between neighbours. The preferred and minimum sizes come
 * from one walk over the children, and layoutContainer places them in the same order, both under
 * the tree lock so the child list cannot change midway.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components top to bottom, each as wide as the container, with a fixed gap
 * between them.
 */
public class VerticalLayout implements LayoutManager {
    private final int gap;

    public VerticalLayout() {
        this(0);
    }

    public VerticalLayout(int gap) {
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Width is the widest child and height the sum of child heights plus one gap per pair, so
     * visible heights 20, 30 and 10 with gap 4 give 68 before insets; hidden children add neither
     * height nor gap.
     */
    private Dimension size(Container parent, boolean minimum) {
        synchronized (parent.getTreeLock()) {
            int width = 0, height = 0, n = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                width = Math.max(width, d.width);
                height += d.height + (n++ > 0 ? gap : 0);
            }
            Insets in = parent.getInsets();
            return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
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
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int width = parent.getWidth() - in.left - in.right;
            int y = in.top;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                // The preferred height is always used, even in a container shorter than the stack,
                // so children past the bottom end up outside the visible area.
                int h = c.getPreferredSize().height;
                c.setBounds(in.left, y, width, h);
                y += h + gap;
            }
        }
    }
}
