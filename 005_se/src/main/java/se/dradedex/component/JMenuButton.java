package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * A toolbar button with a menu, marked by a small arrow at its right. A click on the arrow, or
 * anywhere when the button has no default action, opens the menu below the button; other clicks
 * perform the default action. Subclasses may rebuild the menu in onShowMenu, just before it opens.
 */
public class JMenuButton extends JToolBarButton {
    private static final int ARROW_WIDTH = 12;

    protected JPopupMenu menu = new JPopupMenu();
    /** Performed by a click beside the arrow; null makes every click open the menu. */
    protected Action defaultAction;
    private boolean menuClick;

    public JMenuButton() {
        init();
    }

    public JMenuButton(Action action) {
        super(action);
        defaultAction = action;
        init();
    }

    private void init() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                menuClick = defaultAction == null || e.getX() >= getWidth() - getInsets().right;
                if (e.isPopupTrigger()) {
                    showMenu();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu();
                }
            }
        });
    }

    public JPopupMenu getMenu() {
        return menu;
    }

    public void setMenu(JPopupMenu menu) {
        this.menu = menu;
    }

    /**
     * Called before the menu opens.
     */
    protected void onShowMenu() {
    }

    public void showMenu() {
        onShowMenu();
        if (menu != null && menu.getComponentCount() > 0 && isShowing()) {
            menu.show(this, 0, getHeight());
        }
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        // Keyboard activation has no mouse press before it and performs the default action
        boolean openMenu = menuClick || defaultAction == null;
        menuClick = false;
        if (openMenu) {
            showMenu();
            return;
        }
        if (defaultAction != getAction() && defaultAction.isEnabled()) {
            defaultAction.actionPerformed(event);
        }
        super.fireActionPerformed(event);
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        insets.right += ARROW_WIDTH;
        return insets;
    }

    @Override
    public Insets getInsets(Insets insets) {
        insets = super.getInsets(insets);
        insets.right += ARROW_WIDTH;
        return insets;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = getForeground();
        g.setColor(isEnabled() ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
        int right = getWidth() - super.getInsets().right;
        int x = right - ARROW_WIDTH + 2, y = getHeight() / 2 - 1;
        g.fillPolygon(new int[]{x, x + 7, x + 3}, new int[]{y - 1, y - 1, y + 3}, 3);
        g.dispose();
    }
}
