package net.milenix.views;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;

/**
 * A way of showing the objects of a folder in another structure: a view folder holds the
 * structure its transformer builds from the view's source folder. Views are kept in the
 * properties of their folders.
 */
public interface View {

    /**
     * The settings of the view, to show in a dialog. With OK the dialog tells the component, an
     * {@link se.dradedex.milenix.EditListener}, that editing ended; with Cancel it calls
     * {@link #cancelEdit()}.
     *
     * @param viewObject the view folder edited, or null for a view being made
     */
    JComponent getUserInterface(ViewAlbumObject viewObject, MileNixExplorer context);

    /**
     * Drops the changes made in the user interface since it was made.
     */
    void cancelEdit();

    String getName();

    ImageIcon getIcon();

    Transformer getTransformer();
}
