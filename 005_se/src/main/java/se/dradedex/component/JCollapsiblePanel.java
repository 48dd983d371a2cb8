/*
 * Builds a two-part panel: a flat toggle button as the title at the north, and a content panel at
 * the centre that starts hidden. A click on the title passes the button's new state to
 * setExpanded, which shows or hides the content, lays the panel out again and fires "expanded";
 * the visibility of the content panel is the only record of that state. Once the constructor has
 * placed its two parts, addImpl sends every later add into the content panel, with the caller's
 * constraints applied to the content panel's own layout.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A panel whose content shows or hides by a click on its title. Components added to the panel go
 * into its content panel. Bound property: "expanded".
 */
public class JCollapsiblePanel extends JPanel {
    private final JToggleButton header = new JToggleButton();
    private final JPanel contentPanel;
    /**
     * Stays false while the constructor places the header and content, so those two land in this
     * panel itself; from then on it routes every add into the content panel.
     */
    private boolean initialized;

    public JCollapsiblePanel(LayoutManager layout) {
        this(null, layout);
    }

    public JCollapsiblePanel(String title, LayoutManager layout) {
        super(new BorderLayout());
        setOpaque(false);
        contentPanel = new JPanel(layout);
        contentPanel.setOpaque(false);
        contentPanel.setVisible(false);
        header.setText(title);
        header.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
        header.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));
        header.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        header.setBorderPainted(false);
        header.setContentAreaFilled(false);
        header.setFocusPainted(false);
        header.setHorizontalAlignment(JToggleButton.LEADING);
        header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        header.addActionListener(e -> setExpanded(header.isSelected()));
        // Calls the superclass directly so that the header and content sit in this panel's
        // BorderLayout and not inside the content panel.
        super.addImpl(header, BorderLayout.NORTH, -1);
        super.addImpl(contentPanel, BorderLayout.CENTER, -1);
        initialized = true;
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    public String getTitle() {
        return header.getText();
    }

    public void setTitle(String title) {
        header.setText(title);
    }

    public boolean isExpanded() {
        return contentPanel.isVisible();
    }

    public void setExpanded(boolean expanded) {
        // Read before anything changes so the event carries the real old value; firePropertyChange
        // sends nothing when the old and new values are equal.
        boolean old = isExpanded();
        header.setSelected(expanded);
        contentPanel.setVisible(expanded);
        revalidate();
        repaint();
        firePropertyChange("expanded", old, expanded);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (initialized) {
            contentPanel.add(comp, constraints, index);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }
}
