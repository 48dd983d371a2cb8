/*
 * Maps the files of one directory to lower-cased base-name keys. The directory is listed lazily on
 * the first getContents call, and that map is kept until invalidate or setDir drops it. On a miss,
 * the get methods return an Entry for a path in dir built with a default extension, so callers can
 * create the file there. Entry operations change the disk first and then update the cached map, so
 * it stays in step without a relist.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Generic name-mapping file cache with listing;
 */
class DiskCache {
    private File dir;
    /**
     * Volatile so the double-checked lazy build in getContents publishes a fully filled map; null
     * means the directory has not been listed since the last invalidate.
     */
    private volatile Map<String, File> contents;

    public DiskCache(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    public void setDir(File dir) {
        this.dir = dir;
        invalidate();
    }

    /**
     * Lookups always go through keyOf while stored keys come from createKey, so both must give the
     * same key for a hit. Keys are lower-cased, so two files differing only in case collide and
     * the last one listed wins.
     */
    protected String keyOf(File f) {
        return IO.baseName(f).toLowerCase();
    }

    protected String createKey(File f) {
        return keyOf(f);
    }

    public Map<String, File> getContents() {
        if (contents == null) {
            synchronized (this) {
                if (contents == null) {
                    Map<String, File> c = new HashMap<>();
                    // listFiles gives null when dir is missing or not a directory; the cache then
                    // holds an empty map rather than null, so it is not relisted until invalidate.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            c.put(createKey(f), f);
                        }
                    }
                    // The synchronized wrapper serializes the single put, remove and get calls
                    // that Entry methods make from other threads.
                    contents = Collections.synchronizedMap(c);
                }
            }
        }
        return contents;
    }

    public Entry get(File mainFile) {
        File f = getContents().get(keyOf(mainFile));
        if (f == null)
            return get(mainFile, "png");
        return new Entry(f);
    }

    public Entry get(File mainFile, String defaultExtension) {
        File f = getContents().get(keyOf(mainFile));
        // The returned Entry may name a file that does not exist yet; its exists() then reports
        // false because the key is not in the map.
        if (f == null)
            return new Entry(new File(dir, IO.ofType(mainFile, defaultExtension)));
        return new Entry(f);
    }

    public Entry get(String key, String defaultExtension) {
        File f = getContents().get(key);
        if (f == null)
            return new Entry(new File(dir, IO.ofType(key, defaultExtension)));
        return new Entry(f);
    }

    public void register(File f) {
        new DiskCache.Entry(f).register();
    }

    public void invalidate() {
        contents = null;
    }

    public class Entry {
        private File file;

        public Entry(File file) {
            if (file == null)
                throw new IllegalArgumentException("Passing null file");
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public boolean exists() {
            // Answers from the cached map, not the disk, so a file created without register stays
            // invisible until the cache is invalidated.
            return getContents().containsKey(createKey(file));
        }

        public void delete() throws IOException {
            if (file.exists()) {
                file.delete();
                getContents().remove(createKey(file));
            }
        }

        public void setName(String newBaseName) throws IOException {
            if (file.exists()) {
                // The new name keeps the old extension and is placed in this cache's dir.
                File newFile = new File(dir, newBaseName + "." + IO.extensionOf(file));
                if (!file.renameTo(newFile)) {
                    throw new IOException("Can't rename file " + file + " to " + newFile);
                }
                // The old key is removed before the new one is put, so a rename that keeps the
                // same key still ends up mapped.
                getContents().remove(createKey(file));
                getContents().put(createKey(newFile), newFile);
                file = newFile;
            }
        }

        public void moveTo(DiskCache dest) throws IOException {
            if (file.exists()) {
                File destFile = new File(dest.getDir(), file.getName());
                dest.getDir().mkdirs();
                if (!file.renameTo(destFile)) {
                    throw new IOException("Can't move file " + file + " to " + destFile);
                }
                getContents().remove(createKey(file));
                // The key comes from this cache's createKey but is stored in dest's map. The file
                // field is not updated, so this Entry still points at the old path after the move.
                dest.getContents().put(createKey(destFile), destFile);
            }
        }

        void register() {
            if (file.exists()) {
                getContents().put(createKey(file), file);
            }
        }

        @Override
        public String toString() {
            return "Entry{" +
                    createKey(file) +
                    " -> " +
                    file +
                    "}";
        }
    }
}
