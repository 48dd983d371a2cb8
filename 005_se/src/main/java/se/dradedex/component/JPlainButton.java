package se.dradedex.component;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing only its icon (or text): no border, no background and no focus ring, with an
 * optional rollover icon.
 */
public class JPlainButton extends JButton {

    public JPlainButton() {
        init(0);
    }

    public JPlainButton(Icon icon) {
        super(icon);
        init(0);
    }

    public JPlainButton(Icon icon, Icon rolloverIcon) {
        super(icon);
        setRolloverIcon(rolloverIcon);
        init(0);
    }

    /**
     * @param padding empty space on each side of the icon
     */
    public JPlainButton(Icon icon, int padding) {
        super(icon);
        init(padding);
    }

    public JPlainButton(Action action) {
        super(action);
        init(0);
    }

    private void init(int padding) {
        setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
