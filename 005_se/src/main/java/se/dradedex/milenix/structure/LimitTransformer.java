package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

/**
 * Keeps the structure of the folders but only as many files as the limit allows, the first ones
 * in folder order, each folder before its subfolders.
 */
public class LimitTransformer extends MirrorTransformer {

    private final int limit;
    private int count;
    private boolean limited;

    public LimitTransformer(int limit) {
        this.limit = limit;
    }

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        count = 0;
        limited = false;
        return super.transform(tree, newRoot);
    }

    @Override
    protected boolean keep(AlbumObject file) {
        if (count >= limit) {
            limited = true;
            return false;
        }
        count++;
        return true;
    }

    /**
     * True if the last transform left files out.
     */
    public boolean isLimited() {
        return limited;
    }

    @Override
    public LimitTransformer copy() {
        return new LimitTransformer(limit);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ((LimitTransformer) obj).limit == limit;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + limit;
    }
}
