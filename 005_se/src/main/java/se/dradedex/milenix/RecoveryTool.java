package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes the lifeboat of an album: a zip archive, put in the made album, of the project settings
 * and of the control files of all the album's source folders (titles, comments, ordering and the
 * like), from which the project can be restored should its source folder be lost.
 */
public class RecoveryTool {

    /**
     * Writes the lifeboat of the album whose root folder is given and closes the stream.
     */
    public static void createLifeboat(MileNixContext context, AlbumBean engine, AlbumObject root, OutputStream out)
            throws IOException {
        File rootDir = root.getFile();
        File outputDir = engine.getInterpretedOutputDirectory().getAbsoluteFile();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            AlbumProject project = engine.getCurrentProject();
            if (project != null && project.getProjectFile() != null && project.getProjectFile().isFile()) {
                add(zip, project.getProjectFile(), project.getProjectFile().getName());
            }
            addFolder(zip, rootDir, "", outputDir);
        }
    }

    private static void addFolder(ZipOutputStream zip, File dir, String path, File outputDir) throws IOException {
        File controlDir = ControlFiles.milenix(dir);
        File[] controlFiles = controlDir.listFiles(File::isFile);
        if (controlFiles != null) {
            for (File f : controlFiles) {
                add(zip, f, path + controlDir.getName() + "/" + f.getName());
            }
        }
        File[] subdirs = dir.listFiles(File::isDirectory);
        if (subdirs != null) {
            for (File sub : subdirs) {
                if (!sub.getName().startsWith(".") && !sub.equals(controlDir) && !sub.getAbsoluteFile().equals(outputDir)) {
                    addFolder(zip, sub, path + sub.getName() + "/", outputDir);
                }
            }
        }
    }

    private static void add(ZipOutputStream zip, File f, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }
}
