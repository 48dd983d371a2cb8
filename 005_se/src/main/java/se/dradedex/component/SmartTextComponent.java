package se.dradedex.component;

import javax.swing.text.JTextComponent;

/**
 * A text component with undo, redo and a context menu, given by its SmartTextComponentSupport.
 *
 * @param <T> the component's own type
 */
public interface SmartTextComponent<T> {

    SmartTextComponentSupport getSupport();

    void setSupport(SmartTextComponentSupport support);

    /**
     * Gives the component its support. Only for JTextComponent implementations.
     */
    default void makeSmart() {
        setSupport(new SmartTextComponentSupport((JTextComponent) this));
    }
}
