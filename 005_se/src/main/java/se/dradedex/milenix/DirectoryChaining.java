package se.dradedex.milenix;

/**
 * How the pages of neighbouring folders link to each other.
 */
public enum DirectoryChaining {
    /** Pages link only within their own folder */
    NO_CHAINING,
    /** All folders of the album, and all their slides, form one sequence */
    FULL_TREE,
    /** The folders of one parent, and their slides, form one sequence */
    SIBLINGS
}
