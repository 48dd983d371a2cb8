package se.dradedex.milenix.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

/**
 * Keeps the structure of the folders as it is: each folder gets a virtual folder standing for it,
 * holding its included objects.
 */
public class MirrorTransformer implements Transformer<MirrorTransformer> {

    /** The structure as it is, the meaning of having no transformer; typed as any transformer it stands in for */
    public static final Transformer instance = new MirrorTransformer();

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        mirror(tree, newRoot);
        return newRoot;
    }

    /**
     * Mirrors the files of a folder before those of its subfolders, keeping the order of both.
     */
    private void mirror(AlbumObject folder, VirtualFolder copy) {
        Map<AlbumObject, VirtualFolder> subfolders = new LinkedHashMap<>();
        for (AlbumObject ao : folder.getChildren()) {
            if (!ao.isIncluded()) {
                continue;
            }
            if (ao.isFolder()) {
                VirtualFolder sub = new VirtualFolder(ao.getFile(), copy, copy.getFactory());
                copy.add(sub);
                subfolders.put(ao, sub);
            } else if (keep(ao)) {
                copy.addFileOf(ao);
            }
        }
        for (Map.Entry<AlbumObject, VirtualFolder> e : subfolders.entrySet()) {
            mirror(e.getKey(), e.getValue());
        }
    }

    /**
     * Whether a file goes into the new structure; all do.
     */
    protected boolean keep(AlbumObject file) {
        return true;
    }

    @Override
    public MirrorTransformer copy() {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
