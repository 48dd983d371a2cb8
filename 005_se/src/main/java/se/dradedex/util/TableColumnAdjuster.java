package se.dradedex.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes the columns of a table to fit their header and cell contents.
 */
public class TableColumnAdjuster {
	private final JTable table;
	private final int spacing;

	/**
	 * @param spacing extra pixels added to the width of every column
	 */
	public TableColumnAdjuster(JTable table, int spacing) {
		this.table = table;
		this.spacing = spacing;
	}

	/**
	 * Sets the preferred width of every column to its widest header or cell plus the spacing.
	 */
	public void adjustColumns() {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			int width = 0;
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if (headerRenderer == null && table.getTableHeader() != null) {
				headerRenderer = table.getTableHeader().getDefaultRenderer();
			}
			if (headerRenderer != null) {
				Component c = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
				width = c.getPreferredSize().width;
			}
			for (int row = 0; row < table.getRowCount(); row++) {
				Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
			}
			width = Math.min(width + spacing, column.getMaxWidth());
			column.setPreferredWidth(width);
			if (table.getAutoResizeMode() == JTable.AUTO_RESIZE_OFF) {
				column.setWidth(width);
			}
		}
	}
}
