package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Thrown when a folder is reached again while descending from it, typically through a link. The
 * message shows the chain of folders that leads back to it.
 */
public class CircularFolderReferenceException extends IOException {

    private final File folder;
    private final List<File> chain;

    public CircularFolderReferenceException(File folder, LinkedHashSet<File> visited) {
        super(createMessage(folder, visited));
        this.folder = folder;
        this.chain = new ArrayList<>(visited);
    }

    private static String createMessage(File folder, LinkedHashSet<File> visited) {
        StringBuilder sb = new StringBuilder(Msg.get("edit.circularFolderReference", folder.getName()));
        // The chain starts at the folder that is reached again.
        boolean inChain = false;
        for (File f : visited) {
            if (f.equals(folder)) {
                inChain = true;
            }
            if (inChain) {
                sb.append('\n').append(f.getPath()).append(" ->");
            }
        }
        sb.append('\n').append(folder.getPath());
        return sb.toString();
    }

    /**
     * The folder that was reached again.
     */
    public File getFolder() {
        return folder;
    }

    /**
     * The folders on the path, in the order they were entered.
     */
    public List<File> getChain() {
        return chain;
    }
}
