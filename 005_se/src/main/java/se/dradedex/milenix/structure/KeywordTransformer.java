package se.dradedex.milenix.structure;

import java.util.HashSet;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

/**
 * Puts the files into one folder for each keyword they have, so a file with several keywords is
 * found in each of their folders. Keywords that differ only by case share a folder, named after
 * the first spelling met. Files without keywords are left out.
 */
public class KeywordTransformer implements Transformer<KeywordTransformer> {

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        Support.toStream(tree, false)
                .sorted((o1, o2) -> Long.compare(Support.getDate(o1), Support.getDate(o2)))
                .forEach(ao -> {
                    // Folders are found regardless of case, and a file goes into each only once
                    Set<VirtualFolder> addedTo = new HashSet<>();
                    for (String keyword : ao.getKeywordSet()) {
                        if (!keyword.trim().isEmpty()) {
                            VirtualFolder folder = Support.folder(newRoot, keyword.trim());
                            if (addedTo.add(folder)) {
                                folder.addFileOf(ao);
                            }
                        }
                    }
                });
        Support.sortFolders(Support.childrenOf(newRoot));
        return newRoot;
    }

    @Override
    public KeywordTransformer copy() {
        return new KeywordTransformer();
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
