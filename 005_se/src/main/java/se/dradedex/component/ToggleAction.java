package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * An action with a selected state, kept in the SELECTED_KEY value so that toggle buttons and
 * check or radio menu items made from it follow the state and set it when clicked, before
 * actionPerformed runs.
 */
public abstract class ToggleAction extends SmartAction {

    public ToggleAction() {
        putValue(Action.SELECTED_KEY, false);
    }

    public ToggleAction(String name) {
        super(name);
        putValue(Action.SELECTED_KEY, false);
    }

    /**
     * @return an action running the given code when it is performed, as a radio item does when it
     *         gets selected
     */
    public static ToggleAction of(Runnable runnable) {
        return new ToggleAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runnable.run();
            }
        };
    }

    /**
     * @return an action handing its new selected state to the consumer when it is performed
     */
    public static ToggleAction of(Consumer<Boolean> consumer) {
        return new ToggleAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                consumer.accept(isSelected());
            }
        };
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(Action.SELECTED_KEY, selected);
    }

    public JCheckBoxMenuItem createJCheckBoxMenuItem() {
        return new JCheckBoxMenuItem(this);
    }

    public JRadioButtonMenuItem createJRadioButtonMenuItem() {
        return new JRadioButtonMenuItem(this);
    }
}
