/*
 * Represents an album folder whose children come from a FileCollection listing of its directory.
 * Each entry is wrapped through the factory. A raw file that shares a base name with another
 * included file is then marked excluded. The resulting list and a lowercase name-to-child map are
 * cached behind soft references, so the garbage collector may drop them and they are rebuilt on
 * the next request. setChildren writes a new list back to the folder's control file, and
 * invalidate() discards every cache.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.milenix.jlibraw.LibRawImageReaderSpi;
import net.milenix.util.UnorderedArrayList;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class FileAlbumObject extends AlbumObjectImpl {

    /**
     * Transient soft references: neither is serialized, and either may become null at any time, so
     * every reader must handle a missing list by rebuilding.
     */
    private transient SoftReference<List<AlbumObject>> children;
    private transient SoftReference<Map<String, AlbumObject>> nameMap;

    public FileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }

    @Override
    public List<AlbumObject> getChildren() {
        return getChildren(!factory.isIgnoreOrdering());
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<AlbumObject> getChildren(boolean ordered) {
        // Set when a previous list is still cached. Existing child objects are then looked up by
        // name and reused, so their state survives a refresh.
        boolean oldChildren = false;
        List<AlbumObject> children = this.children != null ? this.children.get() : null;
        long lastModified = getLastModified();
        // A rebuild happens for folders only, when nothing is cached or the folder changed after
        // the last refresh. The outer test also requires the modification time to be earlier than
        // now.
        if (isFolder() &&
                (children == null || lastModified > getLastRefreshed() && lastModified < System.currentTimeMillis())) {
            synchronized (this) {
                // Check again, in synchronized block
                children = this.children != null ? this.children.get() : null;
                if (children == null || lastModified > getLastRefreshed()) {

                    if (children != null) {
                        oldChildren = true;
                    }

                    FileCollection fc = new FileCollection(factory.engine, file);
                    fc.setAllowUpgrading(true);
                    Collection<FileCollection.FileEntry> entries;
                    try {
                        entries = fc.listEntries(factory.getFilter(), factory.isIncludeExcluded(), factory.isIncludeMissing(), factory.isForAlbumMaking());
                    } catch (IOException ex) {
                        // A listing failure escapes as an unchecked exception before any cached
                        // field is touched, so the previous list stays in place.
                        throw new UncheckedIOException(ex);
                    }
                    markAsClean();
                    FileNamerContext context = new FileNamerContext(this);
                    AlbumObject[] childArray = new AlbumObject[entries.size()];
                    Iterator<FileCollection.FileEntry> it = entries.iterator();
                    for (int i = 0; i < childArray.length; i++) {
                        FileCollection.FileEntry fe = it.next();
                        AlbumObjectImpl ao = null;
                        if (oldChildren) {
                            ao = (AlbumObjectImpl) getChild(fe.file.getName());
                        }
                        if (ao == null)
                            ao = (AlbumObjectImpl) factory.createInstance(fe.file, context);
                        // Only exclusion is written here. For an entry that is not excluded, a
                        // reused object keeps whatever included flag it already had.
                        if (fe.excluded)
                            ao.included = !fe.excluded;
                        if (ao.getName().equals(factory.engine.getResourceDirectory()))
                            try {
                                ao.setHidden(true);
                            } catch (FileNotFoundException ignored) {
                            }
                        if (fe.whenAdded != null)
                            ao.whenAdded = fe.whenAdded;
                        childArray[i] = ao;
                    }
                    // Runs after every child exists, because duplicate detection compares all
                    // names. The event fires only when at least one raw file was newly excluded.
                    if (excludeDuplicates(childArray))
                        firePropertyChange("duplicatesExcluded", false, true);
                    if (ordered) {
                        children = new ArrayList<>();
                        AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
                        Collections.addAll(children, orderer.sort(childArray));
                    } else {
                        // An UnorderedArrayList marks the cache as unsorted, so a later ordered
                        // request sorts it once instead of listing the directory again.
                        children = new UnorderedArrayList<>();
                        Collections.addAll(children, childArray);
                    }

                    // The representing object and the name map are derived from the old children,
                    // so both are reset together with the new list.
                    representingAlbumObject = null;
                    this.children = new SoftReference<>(children);
                    nameMap = null;

                    if (fc.isNewFilesFound()) {
                        if (factory.isForAlbumMaking())
                            updateRepresentingIcon();
                    }
                }
            }
        }
        // This path handles a cached unordered list under an ordered request. The list is sorted
        // and the sorted copy replaces the cache, so later ordered calls reuse it.
        if (children instanceof UnorderedArrayList && ordered) {
            children = orderer.sort(children);
            this.children = new SoftReference<>(children);
        }
        return children;
    }

    /**
     * The cache is replaced before saving. If saveEntries throws, the in-memory list has already
     * changed but no event has fired and the icon has not been updated. Each saved entry's
     * excluded flag is the negation of isIncluded().
     */
    public void setChildren(List<AlbumObject> children) throws IOException {
        this.children = new SoftReference<>(children);
        this.nameMap = null;
        this.representingAlbumObject = null;
        FileCollection.saveEntries(children.stream().map(ao ->
                new FileCollection.FileEntry(ao.getFile(), ao.getWhenAdded(), !ao.isIncluded())).collect(Collectors.toList()), factory.engine, ControlFiles.albumfiles(file));
        markAsClean();
        firePropertyChange("children", null, children);
        updateRepresentingIcon();
    }

    private void appendDateAdded(long now) throws IOException {
    }

    /**
     * Keys are lowercased names, so lookups ignore case. Two children whose names differ only by
     * case leave only the later one in the map. For a non-folder this returns null.
     */
    protected Map<String, AlbumObject> getNameMap() {
        Map<String, AlbumObject> map = nameMap != null ? nameMap.get() : null;
        if (map == null && isFolder()) {
            synchronized (this) {
                map = nameMap != null ? nameMap.get() : null;
                if (map == null) {
                    map = new HashMap<>();
                    List<AlbumObject> childList = children != null ? children.get() : null;
                    if (childList == null)
                        childList = getChildren(false);
                    for (AlbumObject ao : childList) {
                        map.put(ao.getName().toLowerCase(), ao);
                    }
                    nameMap = new SoftReference<>(map);
                }
            }
        }
        return map;
    }

    /**
     * Clears the children, so the next getChildren finds no old list and creates every child
     * object anew.
     */
    public void invalidate() {
        super.invalidate();
        children = null;
        nameMap = null;
        representingAlbumObject = null;
        thumbnailCache.clear();
        firePropertyChange("invalidated", null, null);
    }

    /**
     * Children are sorted by name ignoring case, and folders are skipped. lastRaw keeps the last
     * raw file while the base name stays the same. When a base repeats and both that raw file and
     * its partner are included, the raw file is excluded. Example with P.JPG and P.X, where X is
     * an extension LibRaw supports: P.JPG comes first and is not raw. Next, P.X becomes lastRaw,
     * its base matches, and other is P.JPG, so P.X is excluded. If P.X sorts first instead, other
     * is P.JPG and P.X is again the one excluded.
     */
    private boolean excludeDuplicates(AlbumObject[] childArray) {
        // Sort by name
        AlbumObject[] sorted = Arrays.copyOf(childArray, childArray.length);
        Arrays.sort(sorted, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        boolean duplicatesExcluded = false;
        String lastBase = null;
        AlbumObject lastAO = null;
        AlbumObject lastRaw = null;
        for (AlbumObject ao : sorted) {
            if (ao.isFolder())
                continue;
            String ext = IO.extensionOf(ao.getFile());
            if (lastRaw != null && !IO.baseName(lastRaw.getName()).equals(IO.baseName(ao.getName())))
                lastRaw = null;
            if (!FileFilters.isJPEGImage(ao.getFile()) && LibRawImageReaderSpi.isFormatSupported(ext))
                lastRaw = ao;
            String base = IO.baseName(ao.getName());
            // Base names are compared here with exact case, although the sort above ignores case.
            if (base.equals(lastBase)) {
                AlbumObject other = lastRaw == ao ? lastAO : ao;
                if (other != null && other.isIncluded() && lastRaw != null && lastRaw.isIncluded()) {
                    ((AlbumObjectImpl) lastRaw).included = false;
                    duplicatesExcluded = true;
                }
            }
            lastBase = base;
            lastAO = ao;
        }
        return duplicatesExcluded;
    }
}
