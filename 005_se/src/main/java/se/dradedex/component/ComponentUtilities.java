package se.dradedex.component;

import java.awt.Component;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

/**
 * Ties the enabled state of components to the state of a button or combo box.
 */
public class ComponentUtilities {

    /**
     * Enables the components while the button is selected.
     */
    public static void whenSelectedEnable(AbstractButton button, Component... components) {
        Runnable update = () -> setEnabled(button.isSelected(), components);
        button.addItemListener(e -> update.run());
        update.run();
    }

    /**
     * Disables the components while the button is selected.
     */
    public static void whenSelectedDisable(AbstractButton button, Component... components) {
        Runnable update = () -> setEnabled(!button.isSelected(), components);
        button.addItemListener(e -> update.run());
        update.run();
    }

    /**
     * Enables the components while the combo box has the given item selected.
     */
    public static void whenEqualsEnable(JComboBox<?> comboBox, Object item, Component... components) {
        Runnable update = () -> setEnabled(Objects.equals(comboBox.getSelectedItem(), item), components);
        comboBox.addItemListener(e -> update.run());
        comboBox.addPropertyChangeListener("model", e -> update.run());
        update.run();
    }

    private static void setEnabled(boolean enabled, Component... components) {
        for (Component c : components) {
            c.setEnabled(enabled);
        }
    }
}
