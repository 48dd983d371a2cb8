/*
 * Provides a combo box whose renderer shows each non-null item as the text of a replaceable
 * Formatter, plain string conversion by default, without changing the items themselves.
 */
package se.dradedex.component;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class JFormattedComboBox<E> extends JComboBox<E> {
    public interface Formatter {
        String format(Object data);
    }

    public final static Formatter PLAIN_FORMAT = (data) -> {
        return data + "";
    };

    public final static Formatter PERCENTAGE_FORMAT = (data) -> {
        // Parses the item's text as a double, moves the point two places right and truncates:
        // 0.255 gives 25.5 and then 25%.
        int val = BigDecimal.valueOf(Double.valueOf(data.toString())).movePointRight(2).intValue();
        return String.format("%d%%", val);
    };

    private Formatter formatter = PLAIN_FORMAT;

    public Formatter getFormat() {
        return formatter;
    }

    /**
     * Returns this for chaining; the renderer reads the field whenever it draws, so the new format
     * shows from the next repaint.
     */
    public JFormattedComboBox setFormat(Formatter formatter) {
        this.formatter = formatter;
        return this;
    }

    public JFormattedComboBox(final ComboBoxModel<E> aModel) {
        super(aModel);
        init();
    }

    public JFormattedComboBox(final E[] items) {
        super(items);
        init();
    }

    public JFormattedComboBox(final Vector<E> items) {
        super(items);
        init();
    }

    private void init() {
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Null values are left as the default renderer shows them.
                if (label != null && value != null) {
                    label.setText(formatter.format(value));
                }
                return label;
            }
        });
    }
}
