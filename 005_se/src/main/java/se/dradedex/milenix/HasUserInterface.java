package se.dradedex.milenix;

import javax.swing.JComponent;

/**
 * Implemented by objects that supply their own Swing settings component.
 */
public interface HasUserInterface {
    /**
     * Return a JComponent containing the user interface of this object.
     */
    public JComponent userInterface();
}
