package net.milenix.component;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Puts components together in one transparent panel, to be laid out as one.
 */
public class Group {

    /**
     * @return the components side by side, centered vertically
     */
    public static JComponent horizontally(Component... components) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setOpaque(false);
        for (Component c : components) {
            if (c instanceof JComponent) ((JComponent) c).setAlignmentY(Component.CENTER_ALIGNMENT);
            panel.add(c);
        }
        return panel;
    }

    /**
     * @return the components one above the other, aligned at their left edges
     */
    public static JComponent vertically(Component... components) {
        Box box = Box.createVerticalBox();
        for (Component c : components) {
            if (c instanceof JComponent) ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
            box.add(c);
        }
        return box;
    }
}
