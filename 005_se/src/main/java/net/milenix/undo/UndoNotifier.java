package net.milenix.undo;

import javax.swing.undo.UndoableEdit;

/**
 * Receives the undoable edits made to the album objects.
 */
public interface UndoNotifier {

    /**
     * A step of an undo or redo, which may fail with any exception.
     */
    @FunctionalInterface
    interface Step {

        void run() throws Exception;
    }

    void undoableEditHappened(Object source, UndoableEdit edit);

    /**
     * Records an edit given by its name and its undo and redo steps.
     */
    default void undoableEditHappened(Object source, String name, Step undo, Step redo) {
        undoableEditHappened(source, new UndoableNamedEdit(name) {

            @Override
            public void doUndo() throws Exception {
                undo.run();
            }

            @Override
            public void doRedo() throws Exception {
                redo.run();
            }
        });
    }
}
