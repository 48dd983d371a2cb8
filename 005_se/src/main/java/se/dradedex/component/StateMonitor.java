package se.dradedex.component;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Watches the state of buttons, combo boxes, spinners, sliders, text components and colour
 * selectors, and reports each change: to onChange() (to override), to the onChange consumers,
 * and, when the user made the change with mouse or keyboard, to the onUserChange consumers.
 */
public class StateMonitor {
    private final List<Consumer<JComponent>> changeConsumers = new ArrayList<>();
    private final List<Consumer<JComponent>> userChangeConsumers = new ArrayList<>();

    public StateMonitor(JComponent... components) {
        for (JComponent c : components) {
            add(c);
        }
    }

    public static StateMonitor monitoring(JComponent... components) {
        return new StateMonitor(components);
    }

    /**
     * Watches one more component.
     */
    public StateMonitor add(JComponent c) {
        if (c instanceof AbstractButton) {
            ((AbstractButton) c).addItemListener(e -> changed(c));
        } else if (c instanceof JComboBox) {
            ((JComboBox<?>) c).addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) changed(c);
            });
        } else if (c instanceof JSpinner) {
            ((JSpinner) c).addChangeListener(e -> changed(c));
        } else if (c instanceof JSlider) {
            ((JSlider) c).addChangeListener(e -> changed(c));
        } else if (c instanceof JTextComponent) {
            watchText(c, (JTextComponent) c);
        } else if (c instanceof JColorSelector) {
            watchText(c, ((JColorSelector) c).getTextComponent());
        } else {
            throw new IllegalArgumentException("Cannot monitor " + c.getClass().getName());
        }
        return this;
    }

    private void watchText(JComponent c, JTextComponent text) {
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed(c);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed(c);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed(c);
            }
        });
    }

    public StateMonitor onChange(Consumer<JComponent> consumer) {
        changeConsumers.add(consumer);
        return this;
    }

    public StateMonitor onUserChange(Consumer<JComponent> consumer) {
        userChangeConsumers.add(consumer);
        return this;
    }

    /**
     * Called on every change; does nothing unless overridden.
     */
    public void onChange() {
    }

    /**
     * Ends the setup by calling onChange() once, so that what depends on the watched state starts
     * out right.
     */
    public void done() {
        onChange();
    }

    private void changed(JComponent source) {
        onChange();
        for (Consumer<JComponent> c : changeConsumers) {
            c.accept(source);
        }
        AWTEvent event = EventQueue.getCurrentEvent();
        if (event instanceof InputEvent) {
            for (Consumer<JComponent> c : userChangeConsumers) {
                c.accept(source);
            }
        }
    }
}
