package se.dradedex.milenix;

/**
 * What a listener wants done after being told about a folder.
 */
public enum FolderVisitResult {
    proceed,
    abort
}
