/*
 * Offers a list of album objects in three flavors: the objects themselves within this JVM, and for
 * other programs the resolved files and their absolute paths as text. The files are resolved
 * through LinkFile again on each file or text request.
 */
package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;

/**
 * Album objects on the clipboard or in a drag: to the program as the objects themselves, to
 * other programs as their files and as text.
 */
class AlbumObjectTransferable implements Transferable {

    /** A list of album objects, within this program */
    static final DataFlavor albumObjectsFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Album objects");

    /**
     * Listed with the in-program flavor first, ahead of the file list and text.
     */
    private static final DataFlavor[] flavors = {albumObjectsFlavor, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};

    private final List<AlbumObject> objects;

    AlbumObjectTransferable(List<AlbumObject> objects) {
        // Copied so that later changes to the caller's list do not alter the transfer.
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Cloned so that callers cannot change the shared static array.
        return flavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : flavors) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (albumObjectsFlavor.equals(flavor)) {
            // The copy made in the constructor is returned itself, so every receiver gets the same
            // list.
            return objects;
        }
        // Built for both the file flavor and the text flavor, before checking which one was asked
        // for.
        List<File> files = objects.stream().map(LinkFile::getResolvedTarget).collect(Collectors.toList());
        if (DataFlavor.javaFileListFlavor.equals(flavor)) {
            return files;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            // Paths are joined with "\n": two objects give "/a/x.jpg\n/b/y.jpg", with no trailing
            // newline.
            return files.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n"));
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
