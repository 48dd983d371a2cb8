package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lays out components like text: left to right in lines, with form-style tab stops. Each component
 * may carry a constraint string of space separated words, given with add(String, Component) or
 * add(Component, Object):
 * <ul>
 * <li>br: starts a new line; p: starts a new paragraph (a line with extra space above)</li>
 * <li>tab: moves the component to the next tab stop; the n-th tab stops of all lines line up</li>
 * <li>hfill: stretches the component over the free width of its line, or up to the next tab stop
 * when a tab follows it on the line; vfill: gives the line the free height of the container and
 * stretches the component over it</li>
 * <li>left, center, right: aligns the whole line</li>
 * <li>vtop, vcenter, vbottom: aligns the component within its line (vcenter by default)</li>
 * <li>label: places the component against the tab stop that follows it</li>
 * </ul>
 * The gaps also make the margin around the components.
 */
public class RiverLayout implements LayoutManager2 {

    public static final String LINE_BREAK = "br";
    public static final String PARAGRAPH_BREAK = "p";
    public static final String TAB_STOP = "tab";
    public static final String HFILL = "hfill";
    public static final String VFILL = "vfill";
    public static final String LEFT = "left";
    public static final String CENTER = "center";
    public static final String RIGHT = "right";
    public static final String VTOP = "vtop";
    public static final String VCENTER = "vcenter";
    public static final String VBOTTOM = "vbottom";
    public static final String LABEL = "label";

    /** Extra space above a paragraph, beside the vertical gap. */
    protected int paragraphSpace = 10;
    /** Aligns the components of a line on their baselines where they have one. */
    protected boolean baselineAlignment;

    private int hgap;
    private int vgap;
    private final Map<Component, String> constraints = new HashMap<>();

    public RiverLayout() {
        this(5, 5);
    }

    public RiverLayout(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public int getHgap() {
        return hgap;
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
    }

    public int getVgap() {
        return vgap;
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        constraints.put(comp, name == null ? "" : name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        addLayoutComponent(constraint instanceof String ? (String) constraint : "", comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    /**
     * @return true when the constraint of the component holds the given word
     */
    public boolean hasConstraint(Component comp, String word) {
        String c = constraints.get(comp);
        if (c == null || c.isEmpty()) return false;
        for (String w : c.split("\\s+")) {
            if (w.equals(word)) return true;
        }
        return false;
    }

    /** One line of components. */
    private class Line {
        final List<Component> comps = new ArrayList<>();
        boolean paragraph;
        boolean vfill;
        String align = LEFT;
        int[] x;
        int[] w;
        int height;
        int ascent;
    }

    private List<Line> lines(Container target) {
        List<Line> lines = new ArrayList<>();
        Line line = null;
        for (Component c : target.getComponents()) {
            if (!c.isVisible()) continue;
            boolean p = hasConstraint(c, PARAGRAPH_BREAK);
            if (line == null || p || hasConstraint(c, LINE_BREAK)) {
                line = new Line();
                line.paragraph = p && !lines.isEmpty();
                lines.add(line);
            }
            line.comps.add(c);
            if (hasConstraint(c, VFILL)) line.vfill = true;
            if (hasConstraint(c, CENTER)) line.align = CENTER;
            else if (hasConstraint(c, RIGHT)) line.align = RIGHT;
            else if (hasConstraint(c, LEFT)) line.align = LEFT;
        }
        return lines;
    }

    private Dimension size(Component c, boolean minimum) {
        return minimum ? c.getMinimumSize() : c.getPreferredSize();
    }

    /**
     * Places the components of each line horizontally at their natural widths and returns the tab
     * stops, measured from the left margin.
     */
    private List<Integer> placeHorizontally(List<Line> lines, boolean minimum) {
        List<Integer> tabs = new ArrayList<>();
        // Tab stop k depends on stops 0..k-1, so the stops are found one at a time: each is the
        // furthest point any line reaches before its k-th tab.
        for (int k = 0; ; k++) {
            int stop = -1;
            for (Line line : lines) {
                int x = 0, t = 0;
                for (Component c : line.comps) {
                    if (hasConstraint(c, TAB_STOP)) {
                        if (t == k) {
                            stop = Math.max(stop, x);
                            break;
                        }
                        x = Math.max(x, tabs.get(t++));
                    }
                    x += size(c, minimum && hasConstraint(c, HFILL)).width + hgap;
                }
            }
            if (stop < 0) break;
            tabs.add(stop);
        }
        for (Line line : lines) {
            int n = line.comps.size();
            line.x = new int[n];
            line.w = new int[n];
            int x = 0, t = 0;
            for (int i = 0; i < n; i++) {
                Component c = line.comps.get(i);
                if (hasConstraint(c, TAB_STOP)) x = Math.max(x, tabs.get(t++));
                line.x[i] = x;
                line.w[i] = size(c, minimum && hasConstraint(c, HFILL)).width;
                x += line.w[i] + hgap;
            }
        }
        return tabs;
    }

    /**
     * @return the index of the next tab-stopped component after i on the line, or -1
     */
    private int nextTab(Line line, int i) {
        for (int j = i + 1; j < line.comps.size(); j++) {
            if (hasConstraint(line.comps.get(j), TAB_STOP)) return j;
        }
        return -1;
    }

    private void measureHeights(List<Line> lines, boolean minimum) {
        for (Line line : lines) {
            int above = 0, below = 0, height = 0;
            for (Component c : line.comps) {
                Dimension d = size(c, minimum && hasConstraint(c, VFILL));
                height = Math.max(height, d.height);
                int b = baselineAlignment ? c.getBaseline(d.width, d.height) : -1;
                if (b >= 0) {
                    above = Math.max(above, b);
                    below = Math.max(below, d.height - b);
                }
            }
            line.ascent = above;
            line.height = Math.max(height, above + below);
        }
    }

    private Dimension layoutSize(Container target, boolean minimum) {
        synchronized (target.getTreeLock()) {
            List<Line> lines = lines(target);
            placeHorizontally(lines, minimum);
            measureHeights(lines, minimum);
            int width = 0, height = 0;
            for (int i = 0; i < lines.size(); i++) {
                Line line = lines.get(i);
                int last = line.comps.size() - 1;
                width = Math.max(width, line.x[last] + line.w[last]);
                height += line.height + (i > 0 ? vgap : 0) + (line.paragraph ? paragraphSpace : 0);
            }
            Insets insets = target.getInsets();
            return new Dimension(width + insets.left + insets.right + 2 * hgap,
                    height + insets.top + insets.bottom + 2 * vgap);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, true);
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
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int left = insets.left + hgap;
            int top = insets.top + vgap;
            int width = target.getWidth() - insets.left - insets.right - 2 * hgap;
            int height = target.getHeight() - insets.top - insets.bottom - 2 * vgap;
            boolean minimum = preferredLayoutSize(target).width > target.getWidth();
            List<Line> lines = lines(target);
            List<Integer> tabs = placeHorizontally(lines, minimum);
            measureHeights(lines, minimum);

            int used = 0, vfills = 0;
            for (int i = 0; i < lines.size(); i++) {
                Line line = lines.get(i);
                used += line.height + (i > 0 ? vgap : 0) + (line.paragraph ? paragraphSpace : 0);
                if (line.vfill) vfills++;
            }
            int extraHeight = Math.max(0, height - used);

            int y = top;
            for (int l = 0; l < lines.size(); l++) {
                Line line = lines.get(l);
                if (l > 0) y += vgap;
                if (line.paragraph) y += paragraphSpace;
                int lineHeight = line.height;
                if (line.vfill && vfills > 0) {
                    int share = extraHeight / vfills--;
                    extraHeight -= share;
                    lineHeight += share;
                }
                fillHorizontally(line, tabs, width);
                int n = line.comps.size();
                int shift = 0;
                if (nextTab(line, -1) < 0 && !line.align.equals(LEFT)) {
                    int free = width - (line.x[n - 1] + line.w[n - 1]);
                    if (free > 0) shift = line.align.equals(CENTER) ? free / 2 : free;
                }
                for (int i = 0; i < n; i++) {
                    Component c = line.comps.get(i);
                    Dimension d = c.getPreferredSize();
                    int h = hasConstraint(c, VFILL) ? lineHeight : Math.min(d.height, lineHeight);
                    int cy;
                    int baseline = baselineAlignment ? c.getBaseline(line.w[i], h) : -1;
                    if (hasConstraint(c, VTOP) || h == lineHeight) cy = 0;
                    else if (hasConstraint(c, VBOTTOM)) cy = lineHeight - h;
                    else if (baseline >= 0 && !hasConstraint(c, VCENTER)) cy = line.ascent - baseline;
                    else cy = (lineHeight - h) / 2;
                    c.setBounds(left + shift + line.x[i], y + cy, line.w[i], h);
                }
                y += lineHeight;
            }
        }
    }

    /**
     * Widens the hfill components and places labels against the tab stop after them.
     */
    private void fillHorizontally(Line line, List<Integer> tabs, int width) {
        int n = line.comps.size();
        int t = 0;
        for (int i = 0; i < n; i++) {
            Component c = line.comps.get(i);
            if (hasConstraint(c, TAB_STOP)) t++;
            int next = nextTab(line, i);
            if (next < 0) continue;
            int room = tabs.get(t) - hgap - line.x[next - 1] - line.w[next - 1] + line.w[i];
            if (hasConstraint(c, HFILL) && room > line.w[i]) {
                for (int j = i + 1; j < next; j++) line.x[j] += room - line.w[i];
                line.w[i] = room;
            } else if (hasConstraint(c, LABEL) && next == i + 1 && room > line.w[i]) {
                line.x[i] += room - line.w[i];
            }
        }
        // The last segment of the line, after its last tab, shares out the free width
        int first = 0;
        for (int i = 0; i < n; i++) {
            if (hasConstraint(line.comps.get(i), TAB_STOP)) first = i;
        }
        int fills = 0;
        for (int i = first; i < n; i++) {
            if (hasConstraint(line.comps.get(i), HFILL)) fills++;
        }
        int free = width - (line.x[n - 1] + line.w[n - 1]);
        if (fills == 0 || free == 0) return;
        int offset = 0;
        for (int i = first; i < n; i++) {
            line.x[i] += offset;
            if (hasConstraint(line.comps.get(i), HFILL)) {
                int share = free / fills--;
                free -= share;
                int w = Math.max(0, line.w[i] + share);
                offset += w - line.w[i];
                line.w[i] = w;
            }
        }
    }
}
