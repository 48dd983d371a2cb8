package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import se.dradedex.util.IO;

/**
 * Accepts the files and folders of an album's source folders. Names matching the ignore pattern,
 * files not matching a non-empty include pattern, the album's output folder (and the project's own
 * one when a test album is made elsewhere), project settings
 * files (".jap") and thumbnail files (which belong to the file they show) are left out. A filter
 * for a resource folder keeps project and thumbnail files, which are ordinary files there.
 */
public class AlbumFileFilter implements FileFilter {

    private final AlbumBean engine;
    private final Pattern include;
    private final Pattern ignore;
    private final boolean acceptDirectories;
    private boolean resDir;

    /**
     * Files and folders, with the engine's include and ignore patterns.
     */
    public AlbumFileFilter(AlbumBean engine) {
        this(engine, engine.getIncludePattern(), engine.getIgnorePattern(), true);
    }

    /**
     * Files only.
     *
     * @param includePattern files must match it unless it is null or empty
     * @param ignorePattern names matching it are left out unless it is null or empty
     */
    public AlbumFileFilter(AlbumBean engine, String includePattern, String ignorePattern) {
        this(engine, includePattern, ignorePattern, false);
    }

    private AlbumFileFilter(AlbumBean engine, String includePattern, String ignorePattern, boolean acceptDirectories) {
        this.engine = engine;
        this.include = compile(includePattern);
        this.ignore = compile(ignorePattern);
        this.acceptDirectories = acceptDirectories;
    }

    private static Pattern compile(String regex) {
        return regex != null && !regex.isEmpty() ? Pattern.compile(regex, Pattern.CASE_INSENSITIVE) : null;
    }

    /**
     * Makes this a filter for a resource folder.
     */
    public AlbumFileFilter setResDir(boolean resDir) {
        this.resDir = resDir;
        return this;
    }

    @Override
    public boolean accept(File f) {
        String name = f.getName();
        if (ignore != null && ignore.matcher(name).matches()) {
            return false;
        }
        if (f.isDirectory()) {
            return acceptDirectories && !isOutputDirectory(f);
        }
        if (include != null && !include.matcher(name).matches()) {
            return false;
        }
        return resDir || !(name.toLowerCase().endsWith(".jap") || IO.isThumbFile(f));
    }

    private boolean isOutputDirectory(File f) {
        if (engine.getDirectory() == null || engine.getDirectory().isEmpty()) {
            return false;
        }
        return f.getAbsoluteFile().equals(engine.getInterpretedOutputDirectory().getAbsoluteFile()) || f.getAbsoluteFile().equals(engine.projectOutputDir);
    }
}
