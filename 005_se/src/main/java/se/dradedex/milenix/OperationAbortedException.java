package se.dradedex.milenix;

/**
 * Thrown when an operation is aborted, by the user or by the thread being interrupted. Unchecked,
 * so it can pass through lambdas and listeners; callers treat it as a quiet end, not an error.
 */
public class OperationAbortedException extends RuntimeException {

    public OperationAbortedException() {
        super();
    }

    public OperationAbortedException(String message) {
        super(message);
    }
}
