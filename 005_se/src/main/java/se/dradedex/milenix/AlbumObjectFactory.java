package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoNotifier;

import se.dradedex.io.LinkFile;

/**
 * Creates AlbumObjects.
 */
public class AlbumObjectFactory implements Serializable, PropertyChangeListener {

    /**
     * Package-private so AlbumObjectOrderer can read the engine's ordering settings through a
     * folder's factory.
     */
    AlbumBean engine;
    /**
     * Built lazily by getFilter and dropped whenever the engine's directory changes.
     */
    protected AlbumFileFilter filter;
    private boolean cacheThumbnails = true;
    private boolean includeExcluded = true;
    private boolean includeMissing = true;
    private boolean cached = false;
    private boolean forAlbumMaking = false;
    private boolean ignoreOrdering = false;
    /**
     * Starts as a dummy notifier, so callers can notify without a null check unless null is set
     * explicitly.
     */
    private UndoNotifier undoNotifier = UndoHandler.getDummyNotifier();

    /**
     * Creates a factory for the given engine. The file filter is reset whenever
     * the engine's directory changes.
     * @param engine 
     */
    public AlbumObjectFactory(AlbumBean engine) {
        this.engine = engine;
        // Registers only for "directory", so propertyChange is called just for that property.
        engine.addPropertyChangeListener("directory", this);
    }

    /**
     * Creates an AlbumObject for the file, without a parent.
     * 
     * @return the instance assigned to file
     */
    public AlbumObject createInstance(File file) {
        // The cast selects the AlbumObject overload; a bare null would be ambiguous with the
        // FileNamerContext one.
        return createInstance(file, (AlbumObject) null);
    }

    public AlbumObject createInstance(File file, FileNamerContext target) {
        // target must not be null; its folder becomes the parent.
        return createInstance(file, target.getFolder());
    }

    public AlbumObject createInstance(File file, AlbumObject parent) {
        // Outside album making, a dynamic link is wrapped as the link file itself.
        if (this.isForAlbumMaking() && (file instanceof LinkFile) && ((LinkFile)file).isDynamic()) {
            // When making the album we need to resolve any dynamic links
            file = ((LinkFile)file).getResolvedLink(engine);
        }
        // A folder whose properties hold a view is a view
        if (file.isDirectory() && AlbumObjectProperties.getPropertyFile(file).exists()
                && new AlbumObjectProperties(file).containsKey("view")) {
            return new ViewAlbumObject(file, parent, this);
        }
        // Returns a new instance on every call; nothing is cached here.
        return new FileAlbumObject(file, parent, this);
    }


    /**
     * True should generate and cache thumbnails.
     * @return 
     */
    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    /**
     * Set if the AlbumObject should generate and cache thumbnails.
     * @param cacheThumbnails 
     */
    public void setCacheThumbnails(boolean cacheThumbnails) {
        this.cacheThumbnails = cacheThumbnails;
    }

    /**
     * Returns true if excluded files should be treated as 
     * normal files.
     * @return 
     */
    public boolean isIncludeExcluded() {
        return includeExcluded;
    }

    /**
     * True if excluded files should be treated as 
     * normal files.
     * @param includeExcluded 
     */
    public void setIncludeExcluded(boolean includeExcluded) {
        this.includeExcluded = includeExcluded;
    }

    /**
     * True if files (pages) that does not yet exist should be retrieved.
     * @return 
     */
    public boolean isIncludeMissing() {
        return includeMissing;
    }

    /**
     * Set if files (pages) that does not yet exist should be retrieved
     * @param includeMissing 
     */
    public void setIncludeMissing(boolean includeMissing) {
        this.includeMissing = includeMissing;
    }
    
    /**
     * True if the AlbumObject caches meta data, thumbnails etc.
     * @return 
     */
    public boolean isCached() {
        return cached;
    }
    
    /**
     * Set if the AlbumObject should cache meta data, thumbnails etc.
     * @param cached 
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }
    
    boolean isForAlbumMaking() {
        return forAlbumMaking;
    }

    /**
     * Sets the album factory so that it is used when making the album. In 
     * practice, this means that dynamic links are resolved when creating
     * instances.
     * @param forAlbumMaking 
     */
    void setForAlbumMaking(boolean forAlbumMaking) {
        this.forAlbumMaking = forAlbumMaking;
    }

    public boolean isIgnoreOrdering() {
        return ignoreOrdering;
    }

    public void setIgnoreOrdering(boolean setting) {
        this.ignoreOrdering = setting;
    }

    public AlbumFileFilter getFilter() {
        // Rebuilt on first use after a directory change, so it reflects the engine's settings at
        // that time.
        if (filter == null) {
            filter = new AlbumFileFilter(engine);
        }
        return filter;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event is not inspected. Clearing is enough because getFilter rebuilds on demand.
        filter = null;
    }

    public UndoNotifier getUndoNotifier() {
        return undoNotifier;
    }

    public void setUndoNotifier(UndoNotifier undoNotifier) {
        this.undoNotifier = undoNotifier;
    }
}
