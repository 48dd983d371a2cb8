/*
 * Provides a folder's child album objects, built from a FileCollection listing and cached behind
 * soft references together with a name map and per-base-name counts. getChildren reuses the cached
 * list for 5 seconds. It rebuilds under a lock when nothing is cached or the folder changed after
 * the last refresh, reusing old child objects, applying exclusion, dates and the factory filter,
 * excluding RAW twins of JPEGs and sorting on request. setChildren stores a caller's list and
 * saves it with FileCollection.saveEntries. After a rebuild, thumbnail files are moved into the
 * attachments of matching children.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.milenix.jlibraw.LibRawImageReaderSpi;
import net.milenix.util.CaseInsensitiveHashMap;
import net.milenix.util.UnorderedArrayList;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class FolderAlbumObject extends AbstractFolderAlbumObject {
    /**
     * The soft reference lets the garbage collector drop the list under memory pressure; a null
     * holder or a cleared reference both mean a rebuild.
     */
    protected final AtomicReference<SoftReference<List<AlbumObject>>> children = new AtomicReference<>();
    protected final AtomicReference<SoftReference<NameMap>> nameMap = new AtomicReference<>();
    /**
     * Counts included non-folder children per base name, guarded by its own monitor and rebuilt
     * every time the name map is set.
     */
    private final CaseInsensitiveHashMap<Integer> baseNameMap = new CaseInsensitiveHashMap<>();

    public FolderAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }

    @Override
    public List<AlbumObject> getChildren() throws UncheckedIOException {
        return getChildren(!factory.isIgnoreOrdering());
    }

    @Override
    public List<AlbumObject> getChildren(boolean ordered) throws UncheckedIOException {
        boolean oldChildren = false;
        List<AlbumObject> children = this.children.get() != null ? this.children.get().get() : null;
        // Fast path: a list refreshed under 5000 ms ago is returned as is, unless order was
        // requested and only the unordered list is cached. For example, with a refresh 3 s ago and
        // a sorted ArrayList cached, an ordered call returns it at once.
        if (children != null && System.currentTimeMillis() - getLastRefreshed() < 5000
                && (!ordered || !(children instanceof UnorderedArrayList))) {
            return children;
        }
        FileCollection fc = null;
        long lastModified = getLastModified();
        // Rebuilds when nothing is cached, or when the folder was modified after the last refresh;
        // a modification time not earlier than now does not count.
        if (children == null || (lastModified > getLastRefreshed()) && (lastModified < System.currentTimeMillis())) {
            synchronized (this.children) {
                // Re-read under the lock because another thread may have rebuilt the list while
                // this one waited.
                children = this.children.get() != null ? this.children.get().get() : null;
                if (children == null || lastModified > getLastRefreshed()) {
                    if (children != null)
                        oldChildren = true;
                    fc = new FileCollection(factory.engine, file);
                    fc.setAllowUpgrading(true);
                    Collection<FileCollection.FileEntry> entries = fc.listEntries(factory.getFileFilter(),
                            factory.isIncludeExcluded(), factory.isIncludeMissing(), factory.isForAlbumMaking());
                    markAsClean();
                    FileNamerContext context = new FileNamerContext(this);
                    children = new UnorderedArrayList<>();
                    AlbumObjectFilter filter = factory.getFilter();
                    for (FileCollection.FileEntry fe : entries) {
                        AlbumObjectImpl ao = null;
                        // On a refresh the existing object for the same file name is reused when
                        // found, so state held on it carries over.
                        if (oldChildren) {
                            ao = (AlbumObjectImpl) getChild(fe.file.getName());
                        }
                        if (ao == null) {
                            ao = (AlbumObjectImpl) factory.createInstance(fe.file, context);
                        }
                        // This only ever clears included; an entry that is not excluded leaves a
                        // reused object's flag as it was.
                        if (fe.excluded)
                            ao.included = !fe.excluded;
                        // A child named like the engine's resource directory is hidden; an
                        // IOException from that is ignored and the child is still listed.
                        if (ao.getName().equals(factory.engine.getResourceDirectory())) {
                            try {
                                ao.setHidden(true);
                            } catch (IOException ex) {
                            }
                        }
                        if (fe.whenAdded != null)
                            ao.whenAdded = fe.whenAdded;
                        ao.cameraDate = fe.cameraDate;
                        // The filter runs after included and the dates are set, so it can test
                        // them.
                        if (!filter.test(ao))
                            continue;
                        children.add(ao);
                    }
                    if (excludeDuplicates(children)) {
                        firePropertyChange("duplicatesExcluded", false, true);
                    }
                    // The unordered list is published and the name map built before sorting; the
                    // sorted copy then replaces it in the cache.
                    this.children.set(new SoftReference<>(children));
                    setNameMap(children);
                    if (ordered) {
                        AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
                        children = new ArrayList<>(orderer.sort(children));
                        this.children.set(new SoftReference<>(children));
                    }
                    setRep(null);
                    if (fc.isNewFilesFound() && factory.isForAlbumMaking()) {
                        updateRepresentingIcon();
                    }
                }
            }
        }
        // Covers an unordered list cached by an earlier unordered call: an ordered caller sorts it
        // now and caches the sorted copy.
        if (children instanceof UnorderedArrayList && ordered) {
            // Note that we have unsorted children for another thread
            children = orderer.sort(children);
            this.children.set(new SoftReference<>(children));
        }
        // fc is non-null only when this call rebuilt the list, so thumbnail import runs once per
        // rebuild.
        if (fc != null) {
            importThmAsAttachment(fc.getAllExisting());
        }
        return children;
    }

    private final Object childrenSaveLock = new Object();

    @Override
    public void setChildren(List<AlbumObject> children) throws IOException {
        // Serializes saves; it is a different monitor from the one getChildren rebuilds under.
        synchronized (childrenSaveLock) {
            this.children.set(new SoftReference<>(children));
            setNameMap(children);
            setRep(null);
            // Each child is saved with its file, when-added time, camera date and an excluded flag
            // equal to !isIncluded().
            FileCollection.saveEntries(children.stream().map(
                    ao -> new FileCollection.FileEntry(ao.getFile(), ao.getWhenAdded(), ((AlbumObjectImpl) ao).cameraDate, !ao.isIncluded())
            ).collect(Collectors.toList()), factory.engine, ControlFiles.albumfiles(file));
            markAsClean();
        }
        firePropertyChange("children", null, children);
        updateRepresentingIcon();
    }

    @Override
    protected NameMap getNameMap() {
        NameMap map = nameMap.get() != null ? nameMap.get().get() : null;
        if (map == null) {
            List<AlbumObject> childList = children.get() != null ? children.get().get() : null;
            // With nothing cached, getChildren(false) builds an unordered list and sets the name
            // map along the way, so the re-check under the lock usually finds it.
            if (childList == null) {
                childList = getChildren(false);
            }
            synchronized (nameMap) {
                map = nameMap.get() != null ? nameMap.get().get() : null;
                if (map == null) {
                    map = setNameMap(childList);
                }
            }
        }
        return map;
    }

    // Note that baseNameMap will contain both JPG and RAW names for a basename
    int getBaseNameCount(AlbumObject ao) {
        synchronized (baseNameMap) {
            // Base names are compared case-insensitively and an unknown one gives 0; an included
            // JPG and RAW sharing a base name give 2.
            return baseNameMap.getOrDefault(IO.baseName(ao.getKey()), 0);
        }
    }

    private NameMap setNameMap(List<AlbumObject> childList) {
        synchronized (baseNameMap) {
            // A null list clears both maps.
            if (childList == null) {
                nameMap.set(null);
                baseNameMap.clear();
                return null;
            }
            NameMap map = new NameMap();
            for (AlbumObject ao : childList) {
                map.put(ao.getKey(), ao);
            }
            nameMap.set(new SoftReference<>(map));
            baseNameMap.clear();
            for (AlbumObject ao : childList) {
                if (ao.isIncluded() && !ao.isFolder()) {
                    baseNameMap.merge(IO.baseName(ao.getKey()), 1, Integer::sum);
                }
            }
            return map;
        }
    }

    private boolean excludeDuplicates(Collection<AlbumObject> childList) {
        AlbumObject[] sorted = childList.toArray(AlbumObject[]::new);
        // Sorting by name ignoring case puts files that share a base name next to each other.
        Arrays.sort(sorted, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        boolean duplicatesExcluded = false;
        String lastBase = null;
        AlbumObject lastAO = null, lastRaw = null;
        for (AlbumObject ao : sorted) {
            if (ao.isFolder())
                continue;
            String ext = IO.extensionOf(ao.getFile());
            // A non-JPEG file whose extension LibRaw supports counts as RAW and becomes lastRaw; a
            // non-RAW file with a new base name clears it.
            if (!FileFilters.isJPEGImage(ao.getFile()) && LibRawImageReaderSpi.isFormatSupported(ext)) {
                lastRaw = ao;
            } else if (!IO.baseName(ao.getName()).equals(lastBase)) {
                lastRaw = null;
            }
            String base = IO.baseName(ao.getName());
            // Trace: for IMG_1.CR2 then IMG_1.JPG, the CR2 sets lastRaw; at the JPG the bases
            // match and other is the JPG, so the CR2 is excluded when both are included. In the
            // reverse order other is lastAO, the JPG. This base comparison is case-sensitive,
            // unlike the sort.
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

    private void importThmAsAttachment(Map<String, File> allExisting) {
        for (File f : allExisting.values()) {
            // Each thumbnail is renamed to base.jpg in the attachments dir of the first child
            // whose file name starts with base plus a dot, then registered as an IMAGE attachment.
            // A failed rename is logged and that file is skipped.
            if (IO.isThumbFile(f)) {
                String base = IO.baseName(f);
                AlbumObject ao = getMatchingAO(base);
                if (ao != null) {
                    File destDir = Attachments.getAttachmentsDir(ao.getFile());
                    destDir.mkdirs();
                    File destFile = new File(destDir, base + ".jpg");
                    if (!f.renameTo(destFile)) {
                        System.err.println("Error attaching thm file " + f);
                        continue;
                    }
                    ao.getAttachments().set(destFile, Attachments.Type.IMAGE);
                    System.out.println("Attached thm file to " + ao);
                }
            }
        }
    }

    /**
     * Matches a file name that starts with the base name followed by a dot. The first child in
     * getChildren() order wins.
     */
    private AlbumObject getMatchingAO(String baseName) {
        for (AlbumObject ao : getChildren()) {
            if (ao.getFile().getName().startsWith(baseName + "."))
                return ao;
        }
        return null;
    }

    @Override
    public void invalidate() {
        // Both caches are dropped, so the next access rebuilds the children and name map.
        children.set(null);
        nameMap.set(null);
        super.invalidate();
    }
}
