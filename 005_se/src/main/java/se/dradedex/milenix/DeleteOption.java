package se.dradedex.milenix;

/**
 * How an album object is deleted.
 */
public enum DeleteOption {
    /** Checks that the object may be deleted, and deletes nothing. */
    DRY_RUN
}
