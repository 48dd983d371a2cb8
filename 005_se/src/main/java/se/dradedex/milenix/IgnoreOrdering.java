package se.dradedex.milenix;

/**
 * Lets a folder's factory list children without sorting them for as long as it is open, which
 * saves time where the order does not matter. Use it in a try-with-resources block.
 */
public class IgnoreOrdering implements AutoCloseable {

    private final AlbumObjectFactory factory;
    private final boolean old;

    public IgnoreOrdering(AlbumObject folder) {
        factory = folder.getFactory();
        old = factory.isIgnoreOrdering();
        factory.setIgnoreOrdering(true);
    }

    @Override
    public void close() {
        factory.setIgnoreOrdering(old);
    }
}
