package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains all folders of the album, in the order they are made (each folder before its
 * subfolders), and all slides of the album in the same order.
 */
public class FullTreeChainedObjects extends ChainedObjects {

    private List<AlbumObject> folders;
    private List<AlbumObject> files;

    public FullTreeChainedObjects(AlbumObject root, AlbumBean engine) {
        super(root, engine);
    }

    @Override
    protected synchronized List<AlbumObject> sequenceOf(AlbumObject ao, boolean folders) {
        if (this.folders == null) {
            this.folders = new ArrayList<>();
            this.files = new ArrayList<>();
            collect(root);
        }
        return folders ? this.folders : this.files;
    }

    private void collect(AlbumObject folder) {
        folders.add(folder);
        files.addAll(visibleChildren(folder, false));
        if (engine.isSubdirs()) {
            for (AlbumObject sub : visibleChildren(folder, true)) {
                collect(sub);
            }
        }
    }
}
