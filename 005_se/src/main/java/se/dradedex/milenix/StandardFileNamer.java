package se.dradedex.milenix;

import se.dradedex.util.IO;

/**
 * Keeps the file's own name, made web safe.
 */
public class StandardFileNamer implements FileNamer {

    @Override
    public String createName(AlbumObject ao, FileNamerContext context) {
        return makeWebSafe(ao.getFile().getName());
    }

    protected String makeWebSafe(String name) {
        return IO.webSafe(name);
    }
}
