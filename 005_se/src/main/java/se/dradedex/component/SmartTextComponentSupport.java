package se.dradedex.component;

import javax.swing.text.JTextComponent;

/**
 * The support of a SmartTextComponent: undo and redo keys, the context menu and spelling, as for
 * the other smart text components.
 */
public class SmartTextComponentSupport extends JSmartTextComponentSupport {

    public SmartTextComponentSupport(JTextComponent comp) {
        super(comp);
    }
}
