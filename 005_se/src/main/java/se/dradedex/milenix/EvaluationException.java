package se.dradedex.milenix;

/**
 * Thrown when a script evaluates to something other than what its element requires.
 */
public class EvaluationException extends Exception {

    public EvaluationException(String message) {
        super(message);
    }
}
