package se.dradedex.milenix.structure;

import java.util.List;
import java.util.stream.Stream;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.TreeCollection;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

/**
 * Helpers shared by the transformers.
 */
public class Support {

    private Support() {
    }

    /**
     * The included files of a tree, at every level, without the folders. Views are not entered:
     * they are built from the tree themselves.
     *
     * @param ordered whether the files come in the order of their folders
     */
    public static Stream<AlbumObject> toStream(AlbumObject tree, boolean ordered) {
        TreeCollection files = TreeCollection.of(tree).filter(ao -> !ao.isFolder() || !ao.isView());
        files.setOrdered(ordered);
        return files.stream().filter(ao -> !ao.isFolder());
    }

    /**
     * The children of a folder being built; a view hands out the list it is building.
     */
    static List<AlbumObject> childrenOf(VirtualFolder folder) {
        return folder instanceof ViewAlbumObject ? ((ViewAlbumObject) folder).safeGetChildren() : folder.getChildren();
    }

    /**
     * Sorts the folders of the list by name, ignoring case, before the other objects, which keep
     * their order; the virtual folders among them are sorted the same way, level by level.
     */
    public static void sortFolders(List<AlbumObject> list) {
        list.sort((o1, o2) -> o1.isFolder() != o2.isFolder() ? (o1.isFolder() ? -1 : 1)
                : o1.isFolder() ? String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()) : 0);
        for (AlbumObject ao : list) {
            if (ao instanceof VirtualFolder) {
                sortFolders(((VirtualFolder) ao).getChildren(false));
            }
        }
    }

    /**
     * The sub-folder of that name, made if it is missing. Separators in the name become '-', so a
     * name never adds a level.
     */
    static VirtualFolder folder(VirtualFolder parent, String name) {
        String safe = name.replace('/', '-').replace('\\', '-');
        AlbumObject folder = parent.getChild(safe);
        if (!(folder instanceof VirtualFolder)) {
            folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), safe), parent, parent.getFactory());
            parent.add(folder);
        }
        return (VirtualFolder) folder;
    }

    /**
     * The date the file was taken, else when it was last changed.
     */
    static long getDate(AlbumObject ao) {
        long cameraDate = ao.getCameraDate();
        return cameraDate != 0 ? cameraDate : ao.getLastModified();
    }
}
