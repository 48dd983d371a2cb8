package se.dradedex.milenix;

/**
 * The explorer's image editor, as plugins see it.
 */
public interface EditPanel {

    /**
     * The album object being edited.
     */
    AlbumObject getAO();
}
