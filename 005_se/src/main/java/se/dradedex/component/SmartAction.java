package se.dradedex.component;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * An action whose enabled state is also a JavaFX property, so it can be bound to other
 * observable state. The property and isEnabled() always agree: setEnabled sets the property, and a
 * change of the property (also through a binding, from any thread) enables or disables the action
 * on the event thread. While the property is bound, the binding alone decides.
 */
public abstract class SmartAction extends AbstractAction {
    private final BooleanProperty enabledProperty = new SimpleBooleanProperty(this, "enabled", true);

    public SmartAction() {
        init();
    }

    public SmartAction(String name) {
        super(name);
        init();
    }

    public SmartAction(String name, Icon icon) {
        super(name, icon);
        init();
    }

    private void init() {
        enabledProperty.addListener((observable, oldValue, newValue) -> {
            if (SwingUtilities.isEventDispatchThread()) {
                super.setEnabled(newValue);
            } else {
                SwingUtilities.invokeLater(() -> super.setEnabled(enabledProperty.get()));
            }
        });
    }

    public BooleanProperty enabledProperty() {
        return enabledProperty;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabledProperty == null) {
            // Called by the AbstractAction constructor before the property exists
            super.setEnabled(enabled);
        } else if (!enabledProperty.isBound()) {
            enabledProperty.set(enabled);
            super.setEnabled(enabled);
        }
    }
}
