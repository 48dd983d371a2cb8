/*
 * Places every visible component on the same centre. The container's size is the largest width and
 * the largest height among them plus the insets, and layout gives each its preferred size clamped
 * to the inner area. Nothing is stored, so adding and removing do nothing and the components are
 * read from the container each time.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Centers each visible component at its preferred size in the middle of the container, shrunk to
 * the container where it does not fit.
 */
public class MiddleLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Width and height maxima are taken separately: 100x20 and 40x60 give 100x60.
     */
    private Dimension size(Container parent, boolean minimum) {
        // Holding the tree lock keeps the component list from changing while it is measured.
        synchronized (parent.getTreeLock()) {
            int width = 0, height = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                width = Math.max(width, d.width);
                height = Math.max(height, d.height);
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
            int height = parent.getHeight() - in.top - in.bottom;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = c.getPreferredSize();
                int w = Math.min(d.width, width), h = Math.min(d.height, height);
                // For example, an inner area of 200x100 and a preferred size of 80x30 give bounds
                // at (60, 35); a component larger than the area is clamped, so its offset is 0.
                c.setBounds(in.left + (width - w) / 2, in.top + (height - h) / 2, w, h);
            }
        }
    }
}
