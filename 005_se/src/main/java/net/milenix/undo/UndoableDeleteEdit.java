package net.milenix.undo;

import java.io.File;
import java.io.IOException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/**
 * The deletion of an empty folder. It must be created before the deletion, since it records where
 * the folder was; undo makes the folder again at that place.
 */
public class UndoableDeleteEdit extends UndoableNamedEdit {

    private final AlbumObject ao;
    private final AlbumObject parent;
    private final File file;
    private final int position;

    public UndoableDeleteEdit(AlbumObject ao) {
        super(Msg.get("edit.delete"));
        this.ao = ao;
        this.parent = ao.getParent();
        this.file = ao.getFile();
        this.position = parent != null ? parent.getChildren().indexOf(ao) : -1;
    }

    @Override
    public void doUndo() throws Exception {
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException(Msg.get("edit.createFolderError", file));
        }
        if (position >= 0 && position <= parent.getChildren().size()) {
            parent.add(position, ao);
        } else {
            parent.add(ao);
        }
        parent.fireModelChanged();
    }

    @Override
    public void doRedo() throws Exception {
        ao.delete();
        parent.fireModelChanged();
    }

    @Override
    public boolean canUndo() {
        return super.canUndo() && parent != null;
    }
}
