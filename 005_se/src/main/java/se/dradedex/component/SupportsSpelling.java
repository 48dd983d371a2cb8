package se.dradedex.component;

/**
 * A text component whose spelling can be checked.
 *
 * @param <T> the component's own type, returned for chaining
 */
public interface SupportsSpelling<T> {

    boolean isSpelling();

    /**
     * Turns spelling checking of the component on or off; it is done while the spelling
     * preference is on too.
     */
    T setSpelling(boolean doCheck);

    /**
     * Same as setSpelling(true).
     */
    T spelling();
}
