package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The project files opened last, newest first, kept in recentProjects.txt of the user's config
 * folder. The list holds at most as many files as the setting recentProjects says.
 */
public class RecentProjectFiles {

    private static RecentProjectFiles instance;

    private final File storeFile;
    private final List<File> files = new ArrayList<>();

    private RecentProjectFiles() {
        storeFile = Config.getConfigFile("recentProjects.txt", null);
        if (storeFile.isFile()) {
            try {
                for (String line : Files.readAllLines(storeFile.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) {
                        files.add(new File(line.trim()));
                    }
                }
            } catch (IOException ex) {
                System.err.println("Can't read " + storeFile + ": " + ex);
            }
        }
    }

    public static synchronized RecentProjectFiles getInstance() {
        if (instance == null) {
            instance = new RecentProjectFiles();
        }
        return instance;
    }

    /**
     * The recent project files that still exist, newest first.
     */
    public synchronized List<File> getFiles() {
        List<File> existing = new ArrayList<>();
        for (File f : files) {
            if (f.exists()) {
                existing.add(f);
            }
        }
        return existing;
    }

    /**
     * Puts the file first in the list.
     */
    public synchronized void add(File projectFile) {
        File f = projectFile.getAbsoluteFile();
        files.remove(f);
        files.add(0, f);
        int max = Config.getConfig().getRecentProjects();
        while (files.size() > max) {
            files.remove(files.size() - 1);
        }
        save();
    }

    public synchronized void remove(File projectFile) {
        if (files.remove(projectFile.getAbsoluteFile())) {
            save();
        }
    }

    /**
     * Puts a moved or renamed project file in the place of the old one.
     */
    public synchronized void replaceFile(File from, File to) {
        int i = files.indexOf(from.getAbsoluteFile());
        if (i >= 0) {
            File f = to.getAbsoluteFile();
            files.set(i, f);
            // An older entry of the same file goes
            files.subList(i + 1, files.size()).remove(f);
            save();
        }
    }

    private void save() {
        List<String> lines = new ArrayList<>();
        for (File f : files) {
            lines.add(f.getPath());
        }
        try {
            storeFile.getParentFile().mkdirs();
            Files.write(storeFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            System.err.println("Can't write " + storeFile + ": " + ex);
        }
    }
}
