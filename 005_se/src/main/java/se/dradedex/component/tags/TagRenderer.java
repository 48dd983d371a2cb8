/*
 * Hands out one shared tag component for every cell, setting its text, selection and the list's
 * font before returning it. A returned component therefore shows the values of the latest call
 * only. A null value is shown as "null".
 */
package se.dradedex.component.tags;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders list values as tags.
 */
public class TagRenderer implements ListCellRenderer<Object> {
    private final JTag tag = new JTag();

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        tag.setText(String.valueOf(value));
        tag.setSelected(isSelected);
        tag.setFont(list.getFont());
        return tag;
    }
}
