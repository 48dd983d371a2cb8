/*
 * Wraps a list of tag strings so they can be transferred as one plain-text flavor.
 */
package se.dradedex.component.tags;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tags being dragged or copied, offered as text: the tags joined by ", ".
 */
public class TagsTransferable implements Transferable {
    private final List<String> tags;

    public TagsTransferable(List<String> tags) {
        // Copied so that later changes to the caller's list do not alter what is transferred.
        this.tags = new ArrayList<>(tags);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        // Joined when the data is requested: ["a", "b"] gives "a, b", and an empty list gives an
        // empty string.
        return String.join(", ", tags);
    }
}
