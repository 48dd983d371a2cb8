package se.dradedex.component;

import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label that hands its mouse events on to its parent, so that a tooltip on it does not keep
 * clicks, drags and hovering from the component it sits on.
 */
public class JSilentLabel extends JLabel {

    public JSilentLabel(Icon icon) {
        super(icon);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        passOn(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        passOn(e);
    }

    private void passOn(MouseEvent e) {
        Container parent = getParent();
        // Entering and leaving the label are no news to the parent
        if (parent != null && e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
            parent.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, parent));
        }
    }
}
