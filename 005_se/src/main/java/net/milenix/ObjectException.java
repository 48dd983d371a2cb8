package net.milenix;

import se.dradedex.milenix.AlbumObject;

/**
 * A failure while working on an album object, naming the object it happened to.
 */
public class ObjectException extends RuntimeException {

    private final transient AlbumObject albumObject;

    public ObjectException(AlbumObject ao, Throwable cause) {
        super((ao != null ? ao.getName() + ": " : "") + cause.getMessage(), cause);
        this.albumObject = ao;
    }

    public AlbumObject getAlbumObject() {
        return albumObject;
    }
}
