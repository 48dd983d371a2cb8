package se.dradedex.milenix;

import com.drew.metadata.Metadata;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * The "meta" variable of an object made lazily: the metadata tags are turned into the map only
 * when the variable is first read.
 */
public class MetaObjectCache extends AbstractMap<String, Object> {

    private final AlbumBean engine;
    private final Metadata metadata;
    private final File file;
    private Map<String, Object> content;

    public MetaObjectCache(AlbumBean engine, Metadata metadata, File file) {
        this.engine = engine;
        this.metadata = metadata;
        this.file = file;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> content() {
        if (content == null) {
            content = engine.getMetaObjectContent(metadata);
        }
        return content;
    }

    @Override
    public Object get(Object key) {
        return content().get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return content().containsKey(key);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return content().entrySet();
    }

    /**
     * Tells whose metadata this is without reading it.
     */
    @Override
    public String toString() {
        return "Metadata of " + file.getName();
    }
}
