/*
 * Runs doUndo or doRedo inside the standard undo and redo. Runtime exceptions pass through
 * unchanged, and only checked ones are wrapped in UndoRedoException.
 */
package net.milenix.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An edit with a presentation name, whose undo and redo steps may throw. A failing step ends in
 * an {@link UndoRedoException}.
 */
public abstract class UndoableNamedEdit extends AbstractUndoableEdit {

    private final String name;

    public UndoableNamedEdit(String name) {
        this.name = name;
    }

    public abstract void doUndo() throws Exception;

    public abstract void doRedo() throws Exception;

    @Override
    public void undo() throws CannotUndoException {
        // The base class throws CannotUndoException when undo isn't allowed, and otherwise marks
        // the edit undone before doUndo runs. So a failing doUndo still leaves the edit marked
        // undone.
        super.undo();
        try {
            doUndo();
        } catch (RuntimeException ex) {
            // Unchecked exceptions, UndoRedoException among them, are not wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        // Same order as undo: the state flips to done before doRedo can fail.
        super.redo();
        try {
            doRedo();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public String getPresentationName() {
        return name;
    }
}
