package se.dradedex.milenix.structure;

import java.util.Comparator;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.VirtualFolder;

/**
 * Puts the files into one folder for each first letter of their names, A, B, C and so on. Names
 * starting with a digit go into "0-9", other names into "#".
 */
public class AlphabeticalTransformer implements Transformer<AlphabeticalTransformer> {

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        Support.toStream(tree, false)
                .sorted(Comparator.comparing(AlbumObject::getName, String.CASE_INSENSITIVE_ORDER))
                .forEach(ao -> Support.folder(newRoot, groupOf(ao.getName())).addFileOf(ao));
        Support.sortFolders(Support.childrenOf(newRoot));
        return newRoot;
    }

    /**
     * The name of the group a name belongs to: its first letter in upper case, "0-9" or "#".
     */
    public static String groupOf(String name) {
        if (name.isEmpty()) {
            return "#";
        }
        int first = name.codePointAt(0);
        if (Character.isLetter(first)) {
            return new String(Character.toChars(first)).toUpperCase(Msg.getLocale());
        }
        return Character.isDigit(first) ? "0-9" : "#";
    }

    @Override
    public AlphabeticalTransformer copy() {
        return new AlphabeticalTransformer();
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
