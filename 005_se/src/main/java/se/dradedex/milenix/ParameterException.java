package se.dradedex.milenix;

/**
 * Thrown when a setting is given a value it cannot parse, e.g. an image size that is not of the
 * form WIDTHxHEIGHT.
 */
public class ParameterException extends IllegalArgumentException {

    public ParameterException(String message) {
        super(message);
    }

    public ParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
