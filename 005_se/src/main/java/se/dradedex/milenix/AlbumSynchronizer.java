package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import se.dradedex.util.IO;

/**
 * Keeps a made album in step with edits of its project while the setting
 * synchronizeOutputDirectory is on: what is deleted or excluded in the project is deleted from
 * the album, and what is renamed or moved is renamed or moved there, so the next make has less to
 * do. Only files inside the album's output folder are touched, and nothing when that folder holds
 * the project's images.
 */
public class AlbumSynchronizer {

    private final AlbumBean engine;

    public AlbumSynchronizer(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * Where the object is in the made album: for a folder its album folder, for a file the same
     * name in the album folder of its folder.
     */
    public File translate(AlbumObject ao) {
        File out = engine.getInterpretedOutputDirectory();
        String path = ao.getPathFromRoot();
        return path.isEmpty() ? out : new File(out, path);
    }

    /**
     * Deletes what was made of the object from the album.
     */
    public void delete(AlbumObject ao) {
        if (!isActive() || ao.getParent() == null) {
            return;
        }
        if (ao.isFolder()) {
            File dir = translate(ao);
            if (isInAlbum(dir) && dir.isDirectory()) {
                IO.emptyDir(dir);
                dir.delete();
            }
        } else {
            for (File f : madeFiles(translate(ao.getParent()), ao.getName())) {
                if (isInAlbum(f)) {
                    f.delete();
                }
            }
            deleteOriginal(ao);
        }
    }

    /**
     * Deletes the copy of the object's original file from the album, so the next make copies it
     * again or leaves it out.
     */
    public void deleteOriginal(AlbumObject ao) {
        if (!isActive() || ao.getParent() == null || ao.isFolder()) {
            return;
        }
        File dir = translate(ao.getParent());
        for (File f : new File[]{new File(dir, ao.getName()), new File(new File(dir, engine.getSlideDirectory()), ao.getName())}) {
            if (isInAlbum(f) && !f.equals(ao.getFile())) {
                f.delete();
            }
        }
    }

    /**
     * Moves what was made of the object from its old place in the album to its new one. The
     * places are those translate gave before and after the object was moved or renamed.
     */
    public void moveTo(AlbumObject ao, File from, File to) {
        if (!isActive() || from == null || to == null || from.equals(to) || !isInAlbum(from) || !isInAlbum(to)) {
            return;
        }
        try {
            if (ao.isFolder()) {
                if (from.isDirectory() && !to.exists()) {
                    to.getParentFile().mkdirs();
                    Files.move(from.toPath(), to.toPath());
                }
            } else {
                File[] oldFiles = madeFiles(from.getParentFile(), from.getName());
                File[] newFiles = madeFiles(to.getParentFile(), to.getName());
                for (int i = 0; i < oldFiles.length; i++) {
                    if (oldFiles[i].isFile()) {
                        newFiles[i].getParentFile().mkdirs();
                        Files.move(oldFiles[i].toPath(), newFiles[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException ex) {
            // The next make brings the album up to date
            System.err.println("Can't move " + from + " to " + to + " in the album: " + ex);
        }
    }

    /**
     * The image, thumbnail and slide page made of a file, in the album folder of its folder.
     */
    private File[] madeFiles(File dir, String name) {
        File slides = new File(dir, engine.getSlideDirectory());
        File thumbs = new File(dir, engine.getThumbnailDirectory());
        String closeup = engine.getTargetName(name);
        return new File[]{
            new File(slides, closeup),
            new File(thumbs, engine.getTargetThumbName(name)),
            new File(slides, IO.baseName(closeup) + engine.getPageExtension())
        };
    }

    private boolean isActive() {
        return Config.getConfig().isSynchronizeOutputDirectory() && engine.getOutputDirectory() != null
                && engine.getDirectory() != null;
    }

    /**
     * Whether the file is inside the album's output folder, and that folder does not hold the
     * project's images.
     */
    private boolean isInAlbum(File f) {
        File out = engine.getInterpretedOutputDirectory();
        File src = new File(engine.getDirectory());
        return !f.getAbsoluteFile().equals(out.getAbsoluteFile()) && IO.isSubdirectoryOf(f, out)
                && !IO.isSubdirectoryOf(src, out);
    }
}
