/*
 * Keeps the entries as a list of name and value string pairs in an inner table model that reports
 * one more row than it holds; that extra row reads as empty, and only its name cell can be edited.
 * setMap replaces the list from a map and turns null values into empty strings; getMap builds an
 * ordered map from the rows whose trimmed name is not empty. Both first end any open cell edit, so
 * the edited text is dropped or committed before the list is read or replaced.
 */
package se.dradedex.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A two-column table editing a map of names and values. The last row is always empty; typing a
 * name there adds an entry, and clearing a name removes its entry.
 */
public class JMapTable extends JTable {
    private final MapModel model = new MapModel();

    public JMapTable() {
        setModel(model);
        setFillsViewportHeight(true);
        // Ends an open cell edit by committing it when focus leaves the table.
        putClientProperty("terminateEditOnFocusLost", true);
    }

    public void setHeaderNames(String nameHeader, String valueHeader) {
        model.headers = new String[]{nameHeader, valueHeader};
        getColumnModel().getColumn(0).setHeaderValue(nameHeader);
        getColumnModel().getColumn(1).setHeaderValue(valueHeader);
        if (getTableHeader() != null) getTableHeader().repaint();
    }

    /**
     * Shows the entries of the map, in its order.
     */
    public void setMap(Map<String, ?> map) {
        if (isEditing()) getCellEditor().cancelCellEditing();
        model.rows.clear();
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
                model.rows.add(new String[]{e.getKey(), e.getValue() == null ? "" : e.getValue().toString()});
            }
        }
        model.fireTableDataChanged();
    }

    /**
     * @return the entries with a name, in table order
     */
    public Map<String, Object> getMap() {
        if (isEditing()) getCellEditor().stopCellEditing();
        Map<String, Object> map = new LinkedHashMap<>();
        for (String[] row : model.rows) {
            // Names are trimmed to form the keys, and a later row with the same trimmed name
            // overwrites the value of an earlier one while the map keeps the earlier position.
            if (!row[0].trim().isEmpty()) map.put(row[0].trim(), row[1]);
        }
        return map;
    }

    private static class MapModel extends AbstractTableModel {
        final List<String[]> rows = new ArrayList<>();
        String[] headers = {"Name", "Value"};

        @Override
        public int getRowCount() {
            return rows.size() + 1;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return headers[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0 || row < rows.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return row < rows.size() ? rows.get(row)[column] : "";
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            String s = value == null ? "" : value.toString();
            if (row == rows.size()) {
                if (s.trim().isEmpty()) return;
                rows.add(new String[]{s, ""});
                // The new entry takes the index of the empty row, and a fresh empty row appears
                // after it at row + 1.
                fireTableRowsInserted(row + 1, row + 1);
            } else if (column == 0 && s.trim().isEmpty()) {
                rows.remove(row);
                fireTableRowsDeleted(row, row);
                return;
            } else {
                rows.get(row)[column] = s;
            }
            fireTableCellUpdated(row, column);
        }
    }
}
