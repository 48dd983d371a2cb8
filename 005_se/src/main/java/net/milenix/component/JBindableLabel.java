/*
 * Lets a Swing label be driven by JavaFX properties: text, tooltip, visibility, enabled state and
 * icon each have a property, and a change to that property is pushed into the matching JLabel
 * setter. Callers bind through the getters. While a property is bound, calling the corresponding
 * Swing setter directly throws IllegalStateException, so the label cannot drift from its binding.
 * The properties are not seeded from the label, so a label built with text still has a null text
 * property until that property is set or bound.
 */
package net.milenix.component;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBindableLabel extends JLabel {
    protected final StringProperty textProperty = new SimpleStringProperty();

    protected final StringProperty toolTipTextProperty = new SimpleStringProperty();

    protected final BooleanProperty visibleProperty = new SimpleBooleanProperty(true);

    protected final BooleanProperty enabledProperty = new SimpleBooleanProperty(true);

    protected final ObjectProperty<Icon> iconProperty = new SimpleObjectProperty<>();


    public JBindableLabel(String text) {
        super(text);
        init();
    }

    public JBindableLabel(Icon image) {
        super(image);
        init();
    }

    public JBindableLabel() {
        init();
    }

    public StringProperty getTextProperty() {
        return textProperty;
    }

    public StringProperty getToolTipTextProperty() {
        return toolTipTextProperty;
    }

    public BooleanProperty getVisibleProperty() {
        return visibleProperty;
    }

    public BooleanProperty getEnabledProperty() {
        return enabledProperty;
    }

    public ObjectProperty<Icon> getIconProperty() {
        return iconProperty;
    }

    // Implementation details

    private void init() {
        // An invalidation listener fires again only after the value has been read, so each
        // listener reads its property itself. getValueSafe turns a null text into an empty string
        // before it reaches the label.
        textProperty.addListener(ce -> super.setText(textProperty.getValueSafe()));
        toolTipTextProperty.addListener(ce -> super.setToolTipText(toolTipTextProperty.getValueSafe()));
        visibleProperty.addListener((InvalidationListener) ce -> super.setVisible(visibleProperty.getValue()));
        enabledProperty.addListener((InvalidationListener) ce -> super.setEnabled(enabledProperty.getValue()));
        iconProperty.addListener((InvalidationListener) ce -> super.setIcon(iconProperty.getValue()));
    }

    @Override
    public void setText(String text) {
        assertNotBound(textProperty);
        super.setText(text);
    }

    @Override
    public void setIcon(Icon icon) {
        assertNotBound(iconProperty);
        super.setIcon(icon);
    }

    @Override
    public void setToolTipText(String text) {
        assertNotBound(toolTipTextProperty);
        super.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        assertNotBound(enabledProperty);
        super.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean aFlag) {
        assertNotBound(visibleProperty);
        super.setVisible(aFlag);
    }

    private void assertNotBound(Property prop) {
        // The null check matters because JLabel's constructor can call these overridden setters
        // before this subclass's fields are assigned.
        if (prop != null && prop.isBound()) {
            throw new IllegalStateException("Property " + prop.getName() + " is bound");
        }
    }
}
