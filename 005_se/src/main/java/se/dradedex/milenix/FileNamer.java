package se.dradedex.milenix;

/**
 * Names the files of an album's objects.
 */
public interface FileNamer {

    /**
     * @param ao the object to name
     * @param context the names already given in the object's folder
     * @return the name to give, before it is made unique in its folder
     */
    String createName(AlbumObject ao, FileNamerContext context);
}
