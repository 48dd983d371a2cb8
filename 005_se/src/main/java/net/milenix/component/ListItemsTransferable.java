/*
 * Wraps the selected items of a draggable list as drag-and-drop data, offered under the single
 * flavor JDraggableList.listItemsFlavor.
 */
package net.milenix.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

class ListItemsTransferable<E> implements Transferable {

    private List<E> items;

    ListItemsTransferable(JDraggableList<E> list) {
        // The selection is read once, when the drag starts, and that list is what every later
        // getTransferData call returns.
        items = list.getSelectedValuesList();
    }
    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{JDraggableList.listItemsFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JDraggableList.listItemsFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        return items;
    }
    
}
