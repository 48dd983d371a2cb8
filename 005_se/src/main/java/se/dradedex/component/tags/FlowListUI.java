/*
 * Lays out a JList's cells left to right, each at its renderer's preferred size, and wraps them to
 * new rows. One computation, cellBounds, feeds the preferred size, cell bounds, hit testing and
 * painting. Nothing is cached, so each of these calls recomputes every cell. A component listener
 * revalidates the list on resize so that its preferred height follows the new number of rows.
 */
package se.dradedex.component.tags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.plaf.basic.BasicListUI;

/**
 * A list UI placing the cells like words in a text, each at its own preferred width, wrapping to
 * a new row where the list width is used up.
 */
public class FlowListUI extends BasicListUI {
    /**
     * Pixels between cells in a row and between rows.
     */
    private static final int GAP = 2;

    private final ComponentAdapter resizeListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            // The rows, and so the preferred height, depend on the width
            ((JComponent) e.getComponent()).revalidate();
        }
    };

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // The listener is removed again in uninstallUI, so it is attached only while this UI is
        // installed.
        c.addComponentListener(resizeListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        c.removeComponentListener(resizeListener);
        super.uninstallUI(c);
    }

    /**
     * @return the bounds of all cells, laid out for the given width
     */
    private List<Rectangle> cellBounds(JList<?> list, int width) {
        List<Rectangle> bounds = new ArrayList<>();
        ListModel<?> model = list.getModel();
        @SuppressWarnings("unchecked")
        ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) list.getCellRenderer();
        Insets in = list.getInsets();
        int x = in.left, y = in.top, rowHeight = 0;
        // A width of 0 or less turns wrapping off, and all cells go in one row.
        int right = width > 0 ? width - in.right : Integer.MAX_VALUE;
        for (int i = 0; i < model.getSize(); i++) {
            Dimension d = renderer.getListCellRendererComponent(list, model.getElementAt(i), i, false, false).getPreferredSize();
            // The test x > in.left keeps the first cell of a row in place even when it is wider
            // than the row, so a wide cell never leaves an empty row. Example with width 100, no
            // insets and cells 40, 40 and 30 wide: x goes 0, then 42, then 84 + 30 > 100, so the
            // third cell wraps to x 0.
            if (x > in.left && x + d.width > right) {
                x = in.left;
                // The next row starts below the tallest cell of this one, plus the gap.
                y += rowHeight + GAP;
                rowHeight = 0;
            }
            bounds.add(new Rectangle(x, y, d.width, d.height));
            x += d.width + GAP;
            rowHeight = Math.max(rowHeight, d.height);
        }
        return bounds;
    }

    private int layoutWidth(JList<?> list) {
        // Before the list is laid out its width is 0, so the parent's width is used. With no
        // parent either, the cells flow in one row.
        if (list.getWidth() > 0) return list.getWidth();
        return list.getParent() != null ? list.getParent().getWidth() : 0;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        JList<?> l = (JList<?>) c;
        Insets in = l.getInsets();
        int width = 0, height = 0;
        for (Rectangle r : cellBounds(l, layoutWidth(l))) {
            width = Math.max(width, r.x + r.width);
            height = Math.max(height, r.y + r.height);
        }
        // Cell rectangles already start at the left and top insets, so only the right and bottom
        // insets are added.
        return new Dimension(width + in.right, height + in.bottom);
    }

    @Override
    public Rectangle getCellBounds(JList<?> l, int index1, int index2) {
        List<Rectangle> bounds = cellBounds(l, l.getWidth());
        Rectangle result = null;
        // The indices may come in either order. A negative start is raised to 0, indices past the
        // last cell are ignored, and null is returned when no cell falls in the range.
        for (int i = Math.max(0, Math.min(index1, index2)); i <= Math.max(index1, index2) && i < bounds.size(); i++) {
            result = result == null ? new Rectangle(bounds.get(i)) : result.union(bounds.get(i));
        }
        return result;
    }

    @Override
    public Point indexToLocation(JList<?> l, int index) {
        Rectangle r = getCellBounds(l, index, index);
        // Null for an index that has no cell.
        return r == null ? null : r.getLocation();
    }

    @Override
    public int locationToIndex(JList<?> l, Point location) {
        // Only a point inside a cell counts; gaps and empty space give -1.
        List<Rectangle> bounds = cellBounds(l, l.getWidth());
        for (int i = 0; i < bounds.size(); i++) {
            if (bounds.get(i).contains(location)) return i;
        }
        return -1;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        @SuppressWarnings("unchecked")
        JList<Object> l = (JList<Object>) c;
        List<Rectangle> bounds = cellBounds(l, l.getWidth());
        Rectangle clip = g.getClipBounds();
        for (int i = 0; i < bounds.size(); i++) {
            Rectangle r = bounds.get(i);
            // Cells outside the clip are not rendered.
            if (clip != null && !clip.intersects(r)) continue;
            Object value = l.getModel().getElementAt(i);
            Component comp = l.getCellRenderer().getListCellRendererComponent(l, value, i,
                    l.isSelectedIndex(i), l.hasFocus() && i == l.getLeadSelectionIndex());
            rendererPane.paintComponent(g, comp, l, r.x, r.y, r.width, r.height, true);
        }
        // Clears the renderer components left in the renderer pane by the painting above.
        rendererPane.removeAll();
    }
}
