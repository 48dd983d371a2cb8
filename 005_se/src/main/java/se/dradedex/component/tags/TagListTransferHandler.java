/*
 * Makes a JList a drag source whose payload is the toString text of each selected entry, wrapped
 * in a TagsTransferable. Only copying is offered.
 */
package se.dradedex.component.tags;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

class TagListTransferHandler extends TransferHandler {

	@Override
	protected Transferable createTransferable(JComponent c) {
		JList list;
		if (c instanceof JList) {
			list = (JList) c;
		}else
			return null;

		// If the component is not a JList or nothing is selected, the method returns null, and
		// Swing starts no transfer.
		Object[] values = list.getSelectedValues();

		if (values == null || values.length == 0)
			return null;

		List<String> data = new ArrayList<String>();

		for (Object o : values)
			data.add(o.toString());

		return new TagsTransferable(data);
	}

	@Override
	public int getSourceActions(JComponent c) { return COPY; }
}
