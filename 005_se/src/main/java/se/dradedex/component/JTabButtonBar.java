package se.dradedex.component;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A bar of tab-like buttons. Toggle buttons made by the bar belong to one group, so that one at a
 * time is selected; plain buttons only perform their action.
 */
public class JTabButtonBar extends JPanel {
    private final ButtonGroup group = new ButtonGroup();

    public JTabButtonBar() {
        super(new FlowLayout(FlowLayout.LEFT, 2, 4));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    }

    public JToggleButton createToggleButton(Action action) {
        JToggleButton b = new JToggleButton(action);
        style(b);
        group.add(b);
        return b;
    }

    public JButton createButton(Action action) {
        JButton b = new JButton(action);
        style(b);
        return b;
    }

    private static void style(AbstractButton b) {
        b.setFocusable(false);
        b.putClientProperty("JButton.buttonType", "toolBarButton");
        b.setMargin(new java.awt.Insets(3, 8, 3, 8));
    }

    /**
     * @return true when the component is one of the bar's buttons
     */
    public boolean contains(Component comp) {
        return comp != null && comp.getParent() == this;
    }
}
