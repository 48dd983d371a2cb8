package se.dradedex.milenix;

/**
 * Thrown when a running operation must start over, for example when its settings changed under
 * it. The catcher runs the operation again from the start.
 */
public class OperationRestartedException extends RuntimeException {

    public OperationRestartedException() {
        super();
    }

    public OperationRestartedException(String message) {
        super(message);
    }
}
