package se.dradedex.milenix;

/**
 * A custom user interface that edits an album object, e.g. the ja:ui of a web page or a view's
 * settings. It is given the object to edit, or null when editing ends.
 */
public interface EditListener {

    void setAlbumObject(AlbumObject ao);
}
