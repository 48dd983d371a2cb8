package se.dradedex.milenix;

/**
 * Gives templates and scripts the elements of an album object, see {@link AlbumObject#elements()}.
 */
public class ElementFactory {

    private final AlbumObject ao;

    public ElementFactory(AlbumObject ao) {
        this.ao = ao;
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }
}
