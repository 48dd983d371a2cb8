package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A panel laid over the content of its owner's window while active, dimming it and taking all
 * mouse input, until it is closed (also by Escape). It keeps the size of the window content, even
 * while inactive, so subclasses can size their content before activating.
 */
public class JModalPanel extends JPanel {
    private final Component owner;

    public JModalPanel(Component owner) {
        super(null);
        this.owner = owner;
        setOpaque(false);
        // Swallows the mouse, so nothing below reacts while the panel is up
        addMouseListener(new MouseAdapter() {});
        addMouseMotionListener(new MouseAdapter() {});
        registerKeyboardAction(e -> close(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        owner.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                fitToWindow();
            }
        });
        owner.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) fitToWindow();
        });
    }

    /**
     * @return the content pane of the owner's window, the area this panel covers
     */
    public Container getContentPane() {
        JRootPane root = SwingUtilities.getRootPane(owner);
        return root != null ? root.getContentPane() : this;
    }

    private void fitToWindow() {
        Container cp = getContentPane();
        if (cp != this) setBounds(cp.getBounds());
    }

    /**
     * Lays the panel over the owner's window.
     */
    public void activate() {
        JRootPane root = SwingUtilities.getRootPane(owner);
        if (root == null || getParent() != null) return;
        fitToWindow();
        JLayeredPane layers = root.getLayeredPane();
        layers.add(this, JLayeredPane.MODAL_LAYER);
        layers.revalidate();
        layers.repaint();
        requestFocusInWindow();
    }

    /**
     * Takes the panel away again.
     */
    public void close() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
            parent.repaint();
            owner.requestFocusInWindow();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
