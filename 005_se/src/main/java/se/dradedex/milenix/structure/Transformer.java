package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

/**
 * Gives an album another folder structure: the objects of a tree are put into virtual folders
 * under a new root.
 */
public interface Transformer<T extends Transformer<T>> {

    /**
     * Puts the objects of the tree into folders under the new root.
     *
     * @return the new root
     */
    AlbumObject transform(AlbumObject tree, VirtualFolder newRoot);

    T copy();

    /**
     * Transforms the tree under a new root that stands for the same folder as the tree's root, so
     * that the album keeps its place and its root folder's settings.
     */
    default AlbumObject transform(AlbumObject tree) {
        return transform(tree, new VirtualFolder(tree.getFile(), null, tree.getFactory()));
    }
}
