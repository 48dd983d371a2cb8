package se.dradedex.component;

import javax.swing.JSlider;

/**
 * A slider with only its track and thumb: no ticks, labels, background or focus ring.
 */
public class JPlainSlider extends JSlider {

    public JPlainSlider(int min, int max, int value) {
        super(min, max, value);
        setPaintTicks(false);
        setPaintLabels(false);
        setOpaque(false);
        setFocusable(false);
    }
}
