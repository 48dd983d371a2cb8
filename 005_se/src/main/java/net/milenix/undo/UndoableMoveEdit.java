package net.milenix.undo;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/**
 * The move of an album object to another folder, name or position. It must be created before the
 * move, since it records where the object was.
 */
public class UndoableMoveEdit extends UndoableNamedEdit {

    private final AlbumObject ao;
    private final AlbumObject oldParent;
    private final String oldName;
    private final int oldPosition;
    private final AlbumObject newParent;
    private final String newName;
    private final int newPosition;

    /**
     * @param position the position in the new parent, -1 for last
     */
    public UndoableMoveEdit(AlbumObject ao, AlbumObject newParent, String newName, int position) {
        super(Msg.get("edit.move"));
        this.ao = ao;
        this.oldParent = ao.getParent();
        this.oldName = ao.getName();
        this.oldPosition = oldParent != null ? oldParent.getChildren().indexOf(ao) : -1;
        this.newParent = newParent;
        this.newName = newName;
        this.newPosition = position;
    }

    @Override
    public void doUndo() throws Exception {
        ao.moveTo(oldParent, oldName, oldPosition);
        oldParent.fireModelChanged();
        newParent.fireModelChanged();
    }

    @Override
    public void doRedo() throws Exception {
        ao.moveTo(newParent, newName, newPosition);
        oldParent.fireModelChanged();
        newParent.fireModelChanged();
    }

    @Override
    public boolean canUndo() {
        return super.canUndo() && oldParent != null;
    }
}
