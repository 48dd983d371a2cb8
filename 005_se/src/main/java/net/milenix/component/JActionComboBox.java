package net.milenix.component;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of actions, shown by name, that performs the action chosen and then shows the first
 * one again, as a menu of commands.
 */
public class JActionComboBox extends JComboBox<Action> {

    public JActionComboBox(Action... actions) {
        super(actions);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object name = value instanceof Action ? ((Action) value).getValue(Action.NAME) : value;
                return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            }
        });
        addActionListener(e -> {
            int index = getSelectedIndex();
            if (index > 0) {
                getItemAt(index).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                        String.valueOf(getItemAt(index).getValue(Action.NAME))));
                setSelectedIndex(0);
            }
        });
    }
}
