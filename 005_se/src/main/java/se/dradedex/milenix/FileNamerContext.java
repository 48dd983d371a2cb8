package se.dradedex.milenix;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import se.dradedex.util.IO;

/**
 * The names given so far to the objects of one folder, so that every object gets a name of its
 * own. Names differing in case only count as the same, as on the web servers of many hosts.
 */
public class FileNamerContext {

    private final AlbumObject folder;
    private final Set<String> names = new HashSet<>();

    public FileNamerContext(AlbumObject folder) {
        this.folder = folder;
    }

    public AlbumObject getFolder() {
        return folder;
    }

    /**
     * Takes a name for an object of the folder. A name already taken gets a number added before
     * its extension, "beach-2.jpg" for "beach.jpg".
     *
     * @return the name taken
     */
    public synchronized String addName(String name) {
        String taken = name;
        String ext = IO.extensionOf(name);
        boolean hasExt = ext != null && !ext.isEmpty();
        String base = hasExt ? name.substring(0, name.length() - ext.length() - 1) : name;
        for (int i = 2; !names.add(taken.toLowerCase(Locale.ROOT)); i++) {
            taken = base + "-" + i + (hasExt ? "." + ext : "");
        }
        return taken;
    }
}
