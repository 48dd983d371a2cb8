package se.dradedex.component;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Takes the items out of a combo box whose text is one of the given names.
 */
public class ComboBoxFilter {

    public ComboBoxFilter(JComboBox<?> comboBox, String... removed) {
        List<String> names = Arrays.asList(removed);
        for (int i = comboBox.getItemCount() - 1; i >= 0; i--) {
            Object item = comboBox.getItemAt(i);
            if (item != null && names.contains(item.toString())) {
                comboBox.removeItemAt(i);
            }
        }
    }
}
