package net.milenix.component;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel showing one of its components at a time, the selected card.
 */
public class JCardPanel extends JPanel {
    private final CardLayout cards = new CardLayout();

    public JCardPanel() {
        setLayout(cards);
    }

    /**
     * @return the card showing, or null
     */
    public Component getSelectedCard() {
        for (Component c : getComponents()) {
            if (c.isVisible()) return c;
        }
        return null;
    }

    /**
     * Shows the given card, which must have been added.
     */
    public void setSelectedCard(Component card) {
        for (Component c : getComponents()) {
            if (c == card) {
                c.setVisible(true);
            } else if (c.isVisible()) {
                c.setVisible(false);
            }
        }
        revalidate();
        repaint();
    }
}
