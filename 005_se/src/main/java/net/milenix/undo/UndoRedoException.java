package net.milenix.undo;

/**
 * Thrown from undo or redo when the step itself fails, e.g. a file can't be renamed back. It
 * carries the original exception as cause.
 */
public class UndoRedoException extends RuntimeException {

    public UndoRedoException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public UndoRedoException(String message) {
        super(message);
    }
}
