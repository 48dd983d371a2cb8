/*
 * Chains a folder with the visible folders that share its parent, and a slide with the visible
 * slides of all those sibling folders. Both lists are built lazily for each parent and cached,
 * under this object's lock.
 */
package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chains the folders of one parent folder, and the slides of those folders, in order.
 */
public class SiblingChainedObjects extends ChainedObjects {

    private final Map<AlbumObject, List<AlbumObject>> folders = new HashMap<>();
    private final Map<AlbumObject, List<AlbumObject>> files = new HashMap<>();

    public SiblingChainedObjects(AlbumObject root, AlbumBean engine) {
        super(root, engine);
    }

    @Override
    protected synchronized List<AlbumObject> sequenceOf(AlbumObject ao, boolean folders) {
        AlbumObject folder = folders ? ao : ao.getParent();
        AlbumObject parent = folder != null ? folder.getParent() : null;
        // A null parent means the folder is the root, or the slide has no folder at all.
        if (parent == null) {
            // The root has no siblings; its slides chain among themselves
            return folders || folder == null ? List.of(ao) : visibleChildren(folder, false);
        }
        List<AlbumObject> siblings = this.folders.computeIfAbsent(parent, p -> visibleChildren(p, true));
        if (folders) {
            return siblings;
        }
        // Example: parent P with visible folders A (slides a1, a2) and B (slide b1) gives the
        // slide chain a1, a2, b1; each cache keeps its first list per parent.
        return files.computeIfAbsent(parent, p -> {
            List<AlbumObject> slides = new ArrayList<>();
            for (AlbumObject sibling : siblings) {
                slides.addAll(visibleChildren(sibling, false));
            }
            return slides;
        });
    }
}
