package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import se.dradedex.io.LinkFile;

/**
 * The objects of a folder: the files in it, in the order and with the state its album files
 * control file records, and links to files elsewhere recorded there. A line of the control file
 * is "name", a tab, the time it was added (milliseconds), and optionally a tab and the target of
 * a link and a tab and the camera date. A leading "-" marks an excluded object; lines starting
 * with "#" are comments.
 */
public class FileCollection {

    /**
     * An object of a folder as the control file records it.
     */
    public static class FileEntry {

        public final File file;
        /** When the object was added to the folder, null if not known */
        public Long whenAdded;
        public long cameraDate;
        public boolean excluded;

        public FileEntry(File file, long whenAdded, boolean excluded) {
            this(file, whenAdded, 0, excluded);
        }

        public FileEntry(File file, long whenAdded, long cameraDate, boolean excluded) {
            this.file = file;
            this.whenAdded = whenAdded;
            this.cameraDate = cameraDate;
            this.excluded = excluded;
        }

        private FileEntry(File file, Long whenAdded) {
            this.file = file;
            this.whenAdded = whenAdded;
        }
    }

    private final AlbumBean engine;
    private final File dir;
    private boolean allowUpgrading;
    private boolean newFilesFound;
    private Map<String, File> allExisting;

    public FileCollection(AlbumBean engine, File dir) {
        this.engine = engine;
        this.dir = dir;
    }

    /**
     * Lets listing record newly found files in the control file, so that the time they were
     * found is kept.
     */
    public void setAllowUpgrading(boolean allowUpgrading) {
        this.allowUpgrading = allowUpgrading;
    }

    /**
     * True if the last listing found files the control file didn't record.
     */
    public boolean isNewFilesFound() {
        return newFilesFound;
    }

    /**
     * All files in the folder, unfiltered, by name.
     */
    public Map<String, File> getAllExisting() {
        if (allExisting == null) {
            allExisting = new TreeMap<>();
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    allExisting.put(f.getName(), f);
                }
            }
        }
        return allExisting;
    }

    /**
     * The files of the included objects that the filter accepts, links included.
     */
    public File[] listFiles(FileFilter filter) throws IOException {
        Collection<FileEntry> entries = listEntries(filter, false, false, true);
        File[] files = new File[entries.size()];
        int i = 0;
        for (FileEntry fe : entries) {
            files[i++] = fe.file;
        }
        return files;
    }

    /**
     * @param filter accepts the files to list
     * @param includeExcluded list excluded objects too
     * @param includeMissing list links whose target is missing too
     * @param forAlbumMaking resolve links into the current skin before checking their target
     */
    public Collection<FileEntry> listEntries(FileFilter filter, boolean includeExcluded, boolean includeMissing,
            boolean forAlbumMaking) throws IOException {
        Map<String, File> existing = getAllExisting();
        Map<String, FileEntry> entries = new LinkedHashMap<>();
        Map<String, FileEntry> toSave = new LinkedHashMap<>();
        File controlFile = ControlFiles.albumfiles(dir);
        boolean recorded = controlFile.exists();
        if (recorded) {
            for (FileEntry fe : readEntries(controlFile)) {
                boolean exists = fe.file instanceof LinkFile
                        ? (forAlbumMaking ? LinkFile.exists(fe.file, engine) : fe.file.exists() || ((LinkFile) fe.file).isDynamic())
                        : existing.containsKey(fe.file.getName());
                if (!exists && !(fe.file instanceof LinkFile && includeMissing)) {
                    if (fe.file instanceof LinkFile) {
                        toSave.put(fe.file.getName(), fe);
                    }
                    continue;
                }
                entries.put(fe.file.getName(), fe);
                toSave.put(fe.file.getName(), fe);
            }
        }
        newFilesFound = false;
        long now = System.currentTimeMillis();
        for (File f : existing.values()) {
            if (!entries.containsKey(f.getName()) && filter.accept(f)) {
                entries.put(f.getName(), new FileEntry(f, recorded ? now : f.lastModified()));
                toSave.put(f.getName(), entries.get(f.getName()));
                newFilesFound |= recorded;
            }
        }
        if (newFilesFound && allowUpgrading) {
            saveEntries(toSave.values(), engine, controlFile);
        }
        List<FileEntry> listed = new ArrayList<>();
        for (FileEntry fe : entries.values()) {
            if ((includeExcluded || !fe.excluded) && filter.accept(fe.file)) {
                listed.add(fe);
            }
        }
        return listed;
    }

    private List<FileEntry> readEntries(File controlFile) throws IOException {
        List<FileEntry> entries = new ArrayList<>();
        for (String line : Files.readAllLines(controlFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = Arrays.copyOf(line.split("\t", -1), 4);
            boolean excluded = fields[0].startsWith("-");
            String name = excluded ? fields[0].substring(1) : fields[0];
            File file = fields[2] != null && !fields[2].isEmpty()
                    ? new LinkFile(dir, name, new File(fields[2])) : new File(dir, name);
            FileEntry fe = new FileEntry(file, fields[1] != null && !fields[1].isEmpty() ? Long.valueOf(fields[1]) : null);
            fe.excluded = excluded;
            fe.cameraDate = fields[3] != null && !fields[3].isEmpty() ? Long.parseLong(fields[3]) : 0;
            entries.add(fe);
        }
        return entries;
    }

    /**
     * Writes the entries, in their order, to a folder's album files control file.
     */
    public static void saveEntries(Collection<FileEntry> entries, AlbumBean engine, File controlFile) throws IOException {
        StringBuilder buf = new StringBuilder();
        for (FileEntry fe : entries) {
            buf.append(fe.excluded ? "-" : "").append(fe.file.getName()).append('\t');
            if (fe.whenAdded != null) {
                buf.append(fe.whenAdded);
            }
            String target = fe.file instanceof LinkFile ? ((LinkFile) fe.file).serializeTarget() : "";
            if (!target.isEmpty() || fe.cameraDate != 0) {
                buf.append('\t').append(target);
            }
            if (fe.cameraDate != 0) {
                buf.append('\t').append(fe.cameraDate);
            }
            buf.append('\n');
        }
        Files.createDirectories(controlFile.getParentFile().toPath());
        Files.write(controlFile.toPath(), buf.toString().getBytes(StandardCharsets.UTF_8));
    }
}
