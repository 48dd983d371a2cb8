package net.milenix.faces;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The faces of one image file, with the size and date of the file they were found for.
 *
 * @param fileSize     size of the image file
 * @param lastModified modification time of the image file, in milliseconds
 * @param faces        the faces and regions, never {@code null}
 * @param analyzed     whether the face finder has run on the file; regions of the user or of the
 *                     XMP can be there without it
 * @param xmpStamp     stamp of the XMP regions last taken over, 0 when none
 */
public record ImageFaces(long fileSize, long lastModified, List<Face> faces, boolean analyzed, long xmpStamp) {

    public ImageFaces {
        faces = faces == null || faces.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(faces));
    }

    public boolean isAnalyzed() {
        return analyzed;
    }

    /** Whether the file still has the size and date the faces were found for. */
    public boolean isUpToDate(Path file) {
        try {
            return Files.size(file) == fileSize && Files.getLastModifiedTime(file).toMillis() == lastModified;
        } catch (IOException ex) {
            return false;
        }
    }

    public ImageFaces withFaces(List<Face> faces) {
        return new ImageFaces(fileSize, lastModified, faces, analyzed, xmpStamp);
    }

    public ImageFaces withXmpStamp(long xmpStamp) {
        return new ImageFaces(fileSize, lastModified, faces, analyzed, xmpStamp);
    }

    /** The same faces for the file at another size and date. */
    public ImageFaces withFile(long fileSize, long lastModified) {
        return new ImageFaces(fileSize, lastModified, faces, analyzed, xmpStamp);
    }
}
