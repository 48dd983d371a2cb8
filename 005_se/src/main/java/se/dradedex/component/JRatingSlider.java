/*
 * Shows a rating as a row of icons and lets the mouse change it. Clicks and moves map an x
 * position to a star number with starAt. A click sets value through setValue, which clamps it and
 * notifies listeners only on a real change. Hovering stores a preview in hover, which
 * paintComponent shows in place of value until the pointer leaves.
 */
package se.dradedex.component;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A row of stars for rating from 0 to the number of stars. A click on a star sets the rating to
 * it; a click on the highest lit star clears the rating. While the pointer is over the stars they
 * show the rating a click would give.
 */
public class JRatingSlider extends JComponent {
    private final int stars;
    private final Icon offIcon;
    private final Icon onIcon;
    private int value;
    /**
     * Star under the pointer, counted from 1, or -1 when there is no hover preview.
     */
    private int hover = -1;

    public JRatingSlider(int stars, Icon offIcon, Icon onIcon) {
        this.stars = stars;
        this.offIcon = offIcon;
        this.onIcon = onIcon;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!isEnabled()) return;
                int star = starAt(e.getX());
                // Clicking the star equal to the current value clears it: with value 3, a click on
                // star 3 gives 0 and a click on star 2 gives 2.
                setValue(star == value ? 0 : star);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // A disabled slider shows no preview, though the hand cursor stays.
                hover = isEnabled() ? starAt(e.getX()) : -1;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = -1;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * @return the star, counted from 1, under the x position
     */
    private int starAt(int x) {
        // Stars are spaced by the on icon's width; the floor of 1 keeps a zero-width icon from
        // dividing by zero.
        int w = Math.max(1, onIcon.getIconWidth());
        // With 16-pixel icons and no inset, x = 40 gives 40 / 16 + 1 = 3. Positions left of the
        // first star or right of the last clamp to 1 or stars.
        return Math.max(1, Math.min(stars, (x - getInsets().left) / w + 1));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Out-of-range values clamp, so -2 becomes 0 and stars + 5 becomes stars.
        value = Math.max(0, Math.min(stars, value));
        if (value != this.value) {
            this.value = value;
            repaint();
            ChangeEvent e = new ChangeEvent(this);
            // Listeners run synchronously after value is stored, so getValue inside them already
            // returns the new rating.
            for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    @Override
    public Dimension getPreferredSize() {
        // A preferred size set explicitly wins over the one computed from the icons.
        if (isPreferredSizeSet()) return super.getPreferredSize();
        Insets in = getInsets();
        return new Dimension(stars * onIcon.getIconWidth() + in.left + in.right, onIcon.getIconHeight() + in.top + in.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Insets in = getInsets();
        // The hover preview replaces the stored value only while painting; value itself is
        // unchanged until a click.
        int shown = hover > 0 ? hover : value;
        for (int i = 0; i < stars; i++) {
            // Off icons are placed at the on icon's width, so both icons should share a size to
            // line up.
            Icon icon = i < shown ? onIcon : offIcon;
            icon.paintIcon(this, g, in.left + i * onIcon.getIconWidth(), in.top);
        }
    }
}
