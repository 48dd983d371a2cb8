/*
 * Keeps an in-memory set of strings that mirrors a UTF-8 text file holding one entry per line.
 * Each public method is synchronized and first calls ensureFresh, which rereads the file when its
 * modification time differs from the one recorded at the last load or save. Each change schedules
 * a save 500 milliseconds later and cancels any save still pending, so a burst of edits ends in a
 * single write.
 */
package net.milenix.projectgroups;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.util.IO;

class PathDatabase {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Logger logger = Logger.getLogger(PathDatabase.class.getName());

    private final File backingFile;
    private final HashSet<String> paths = new HashSet<>();
    /**
     * Timestamp of the file as last read or written, or 0 when it is absent; File.lastModified
     * also gives 0 for a missing file, so ensureFresh does not reload it again and again.
     */
    private long loadedModified;
    /**
     * Stays false until a read succeeds or the file is found missing, and save does nothing while
     * it is false, so a file that could not be read is not overwritten with an empty set.
     */
    private boolean known;
    private ScheduledFuture<?> future;

    public PathDatabase(File backingFile) {
        this.backingFile = backingFile;
        load();
    }

    public synchronized Set<String> getPaths() {
        ensureFresh();
        // Returns a copy so callers can iterate it without holding the lock.
        return new HashSet<>(paths);
    }

    public synchronized boolean addPath(String path) {
        ensureFresh();
        boolean res = paths.add(path);
        scheduleSave();
        return res;
    }

    public synchronized boolean removePath(String path) {
        ensureFresh();
        boolean res = paths.remove(path);
        scheduleSave();
        return res;
    }

    public synchronized boolean containsPath(String path) {
        ensureFresh();
        return paths.contains(path);
    }

    /**
     * Example: addPath("a") and then addPath("b") within 500 ms cancel the first save, and one
     * later save writes both lines.
     */
    private void scheduleSave() {
        if (future != null) {
            future.cancel(false);
        }
        future = MileNixUtilities.schedule(this::save, 500, TimeUnit.MILLISECONDS);
    }

    private void load() {
        if (!backingFile.exists()) {
            if (loadedModified == 0) {
                known = true;
            }
            loadedModified = 0;
            return;
        }
        // Taken before reading, so a write that happens during the read leaves a newer timestamp
        // and causes another load later.
        long modified = backingFile.lastModified();
        HashSet<String> read = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(backingFile, UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                read.add(line);
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Can't read " + backingFile, ex);
            return;
        }
        // The set is replaced only after the whole file has been read, so a failed read keeps the
        // old entries and timestamp, and the next call tries again.
        paths.clear();
        paths.addAll(read);
        loadedModified = modified;
        known = true;
    }

    private synchronized void save() {
        if (!known) {
            return;
        }
        StringBuilder buf = new StringBuilder();
        for (String path : paths) {
            buf.append(path).append(System.lineSeparator());
        }
        try {
            IO.writeTextFileAtomically(buf.toString(), backingFile, "UTF-8");
            // Records the timestamp of this write so the next ensureFresh does not reload what was
            // just saved.
            loadedModified = backingFile.lastModified();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Can't save " + backingFile, ex);
        }
    }

    private void ensureFresh() {
        if (backingFile.lastModified() != loadedModified) {
            load();
        }
    }
}
