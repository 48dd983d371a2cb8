/*
 * Shows a list of Variant objects as a two-column table of scale and output format, and writes
 * edits straight into that list, which setData() takes by reference. Scale edits and additions
 * re-sort the list by Variant's own ordering, so rows can move. The + and − buttons add and remove
 * entries. Changes made to the list by other code appear only after dataChanged() is called.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.milenix.OutputFormat;
import net.milenix.Variant;

/**
 * Edits a list of image variants, scale and output format, in place. Call {@link #dataChanged()}
 * after the list was changed elsewhere.
 */
public class JVariantsEditor extends JPanel {

    private List<Variant> data = new ArrayList<>();

    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return Msg.get(column == 0 ? "ui.scale" : "ui.outputFormat");
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Returning Float makes the table use its numeric editor for scales. The OutputFormat
            // column gets a combo box, set in the constructor.
            return column == 0 ? Float.class : OutputFormat.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Variant v = data.get(row);
            return column == 0 ? (Object) v.getScale() : v.getFormat();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Variant v = data.get(row);
            if (column == 0) {
                try {
                    // A rejected scale is reported with the exception's message, and the list is
                    // neither sorted nor redrawn.
                    v.setScale((Float) value);
                    // Larger scales first, as Variant orders them.
                    Collections.sort(data);
                    // Sorting may move the edited row, so the whole table is redrawn rather than
                    // just this row.
                    fireTableDataChanged();
                } catch (IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(JVariantsEditor.this, ex.getMessage(), Msg.get("ui.variants"), JOptionPane.WARNING_MESSAGE);
                }
            } else {
                v.setFormat((OutputFormat) value);
                // A format change doesn't re-sort the list, so only this row is redrawn.
                fireTableRowsUpdated(row, row);
            }
        }
    };
    private final JTable table = new JTable(model);
    private final JButton addButton = new JButton("+");
    private final JButton removeButton = new JButton("\u2212");

    public JVariantsEditor() {
        super(new BorderLayout());
        table.setDefaultEditor(OutputFormat.class, new DefaultCellEditor(new JComboBox<>(OutputFormat.values())));
        // The visible area is sized for four rows; any further rows scroll.
        table.setPreferredScrollableViewportSize(new Dimension(160, 4 * table.getRowHeight()));
        // An edit in progress is ended when the table loses focus, instead of staying open.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        addButton.setToolTipText(Msg.get("add"));
        addButton.addActionListener(e -> {
            // A new variant starts at scale 1 in WebP and is sorted into place.
            data.add(new Variant(1, OutputFormat.WEBP));
            Collections.sort(data);
            dataChanged();
        });
        removeButton.setToolTipText(Msg.get("edit.delete"));
        removeButton.addActionListener(e -> {
            int[] rows = table.getSelectedRows();
            // Rows are removed from the last selected one backwards, so each removal doesn't shift
            // the indices still to be removed. For example, with rows 1 and 3 selected, row 3 goes
            // first.
            for (int i = rows.length - 1; i >= 0; i--) {
                data.remove(table.convertRowIndexToModel(rows[i]));
            }
            dataChanged();
        });
        removeButton.setEnabled(false);
        // Remove is enabled only while the panel is enabled and a row is selected, the same rule
        // setEnabled() applies.
        table.getSelectionModel().addListSelectionListener(e -> removeButton.setEnabled(isEnabled() && table.getSelectedRowCount() > 0));
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Edits the given list from now on.
     */
    public void setData(List<Variant> data) {
        this.data = data;
        dataChanged();
    }

    /**
     * Shows the list as it is now.
     */
    public void dataChanged() {
        if (table.isEditing()) {
            // An editor left open could otherwise write its value into whatever row now sits at
            // its index after the list changed.
            table.getCellEditor().cancelCellEditing();
        }
        model.fireTableDataChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled && table.getSelectedRowCount() > 0);
    }
}
