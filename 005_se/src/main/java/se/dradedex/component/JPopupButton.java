package se.dradedex.component;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button performing its action, with a popup of related actions behind the arrow at its right.
 * Actions and components added to the button go into the popup.
 */
public class JPopupButton extends JMenuButton {

    public JPopupButton() {
    }

    public JPopupButton(Action action) {
        super(action);
    }

    public JPopupMenu getPopup() {
        return getMenu();
    }

    @Override
    public void setAction(Action action) {
        super.setAction(action);
        defaultAction = action;
    }

    public JMenuItem add(Action action) {
        return getMenu().add(action);
    }

    @Override
    public Component add(Component comp) {
        return getMenu().add(comp);
    }
}
