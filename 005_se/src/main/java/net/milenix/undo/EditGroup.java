package net.milenix.undo;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * Several edits that are undone and redone as one. The group enters the program's undo history
 * when created and takes in every edit reported until it is ended; use it in a
 * try-with-resources block. A group that took in nothing leaves the history again when closed.
 */
public class EditGroup extends CompoundEdit implements AutoCloseable {

    private final String name;
    private boolean plainName;

    public EditGroup(String name) {
        this.name = name;
        UndoHandler.getInstance().undoableEditHappened(this, this);
    }

    /**
     * Shows the name as given, without the number of edits in the group.
     */
    public EditGroup plainName() {
        plainName = true;
        return this;
    }

    @Override
    public synchronized boolean addEdit(UndoableEdit anEdit) {
        // The group never takes in itself
        return anEdit != this && super.addEdit(anEdit);
    }

    public synchronized boolean isEmpty() {
        return edits.isEmpty();
    }

    @Override
    public String getPresentationName() {
        int n = edits.size();
        return plainName || n <= 1 ? name : name + " (" + n + ")";
    }

    /**
     * Ends the group. Edits reported afterwards are entries of their own again.
     */
    @Override
    public void end() {
        if (isInProgress()) {
            super.end();
            if (isEmpty()) {
                UndoHandler.getInstance().discard(this);
            } else {
                UndoHandler.getInstance().update();
            }
        }
    }

    @Override
    public void close() {
        end();
    }
}
