package net.milenix.faces;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A per-album face store: for every image &mdash; keyed by file name &mdash; the resolved {@link Face}s
 * (detected bounding boxes plus optional face embeddings) and whether the image has been analyzed yet, plus
 * the model fingerprint embeddings are compared under.
 *
 * <pre>
 *   int    magic ("JAFC")
 *   String modelId          detection+recognition model the embeddings belong to
 *   short  vectorDim        embedding length
 *   int    entryCount
 *   entryCount × {
 *     String fileName
 *     long   fileSize
 *     long   lastModified
 *     byte   flags          bit0 = analyzed (version 4 onwards)
 *     long   xmpStamp       (version 4 onwards)
 *     short  faceCount
 *     faceCount × {
 *       float x, y, w, h, score
 *       byte  flags         bit0 = manual, bit1 = has embedding (version 4 onwards)
 *       [float vector[vectorDim]]       recognition vector, present when embedded
 *       String personId                 "" when untagged
 *       short  rejectedCount
 *       rejectedCount × String personId personIds rejected for this region
 *       String type                     tag type, e.g. "Face" (version 4 onwards)
 *       String description              free-text description of the subject (version 4 onwards)
 *     }
 *   }
 * </pre>
 */
public final class FaceStore {

    /**
     * Reading checks this value and VERSION before any body byte is read, so changing either makes
     * existing files unreadable.
     */
    static final int MAGIC = 0x4A41_4643;   // "JAFC"
    // Version 4 adds the per-image analyzed flag and XMP stamp, the per-face flags byte, and a type and a
    // description string per region
    static final int VERSION = 4;

    /**
     * Bits of the per-face flags byte. Manual only comes from that byte or the trailing byte of
     * version 3 files.
     */
    private static final int FLAG_MANUAL = 1;
    private static final int FLAG_EMBEDDING = 2;

    private final Path file;
    private final String modelId;
    private final int vectorDim;
    private final SortedMap<String, ImageFaces> images;
    private boolean dirty;

    private FaceStore(Path file, String modelId, int vectorDim, SortedMap<String, ImageFaces> images, boolean dirty) {
        this.file = file;
        this.modelId = modelId;
        this.vectorDim = vectorDim;
        this.images = images;
        this.dirty = dirty;
    }

    /** A new, empty store bound to {@code file}. */
    public static FaceStore create(Path file, String modelId, int vectorDim) {
        return new FaceStore(file, modelId, vectorDim, new TreeMap<>(), false);
    }

    /**
     * Loads the store at {@code file}, or a fresh one when missing/unreadable. When the model changed only
     * the user data survives (see {@link #forNewModel}).
     */
    public static FaceStore load(Path file, String modelId, int vectorDim) {
        try {
            FaceStore s = read(file);
            if (s.modelId.equals(modelId) && s.vectorDim == vectorDim) {
                return s;
            }
            // Either the model id or the vector length differs, so the stored embeddings can't be
            // compared and only user data is carried over.
            return s.forNewModel(modelId, vectorDim);   // model changed: keep only the user data
        } catch (NoSuchFileException firstUse) {
            return create(file, modelId, vectorDim);
        } catch (IOException corrupt) {
            // An unreadable file gives an empty store that is marked dirty. The first save
            // therefore deletes the file, because an empty store writes nothing.
            return new FaceStore(file, modelId, vectorDim, new TreeMap<>(), true);   // rewrite it
        }
    }

    /**
     * Returns a fresh store bound to {@code file} for the named model that keeps only each image's faces
     * carrying user data, stripped of their embeddings, with every image marked as not analyzed. An image
     * with no such faces and no XMP stamp is dropped entirely. The result is dirty, so the first
     * {@link #save()} rewrites the file.
     */
    FaceStore forNewModel(String newModelId, int newVectorDim) {
        SortedMap<String, ImageFaces> kept = new TreeMap<>();
        for (Map.Entry<String, ImageFaces> e : images.entrySet()) {
            ImageFaces img = e.getValue();
            List<Face> faces = new ArrayList<>();
            for (Face f : img.faces()) {
                if (f.hasUserData()) {
                    faces.add(f.withoutEmbedding());
                }
            }
            // A nonzero XMP stamp alone keeps the entry, even with no faces left.
            if (!faces.isEmpty() || img.xmpStamp() != 0) {
                kept.put(e.getKey(), new ImageFaces(img.fileSize(), img.lastModified(), faces, false, img.xmpStamp()));
            }
        }
        return new FaceStore(file, newModelId, newVectorDim, kept, true);
    }

    /** Reads the store at {@code file}; a missing file throws {@link NoSuchFileException}. */
    public static FaceStore read(Path file) throws IOException {
        return BinaryIO.readFile(file, MAGIC, VERSION, (in, version) -> readBody(file, in, version));
    }

    private static FaceStore readBody(Path file, DataInputStream in, int version) throws IOException {
        String modelId = BinaryIO.readString(in);
        int vectorDim = in.readUnsignedShort();
        int imageCount = in.readInt();
        // A zero vector length can't describe a valid store. The count is read as a signed int, so
        // a negative value can only come from a damaged file.
        if (vectorDim == 0 || imageCount < 0) {
            throw new BinaryIO.CorruptFileException("Bad header");
        }
        SortedMap<String, ImageFaces> images = new TreeMap<>();
        for (int i = 0; i < imageCount; i++) {
            String name = BinaryIO.readString(in);
            long size = in.readLong();
            long modified = in.readLong();
            // Files before version 4 have no flags byte or stamp. Their entries count as analyzed,
            // with stamp 0.
            boolean analyzed = true;
            long xmpStamp = 0;
            if (version >= 4) {
                analyzed = (in.readUnsignedByte() & 1) != 0;
                xmpStamp = in.readLong();
            }
            int faceCount = in.readUnsignedShort();
            List<Face> faces = new ArrayList<>(faceCount);
            for (int f = 0; f < faceCount; f++) {
                float x = in.readFloat();
                float y = in.readFloat();
                float w = in.readFloat();
                float h = in.readFloat();
                float score = in.readFloat();
                // Files before version 4 have no per-face flags, and every face in them is assumed
                // to carry a vector of vectorDim floats.
                int flags = version >= 4 ? in.readUnsignedByte() : FLAG_EMBEDDING;
                float[] embedding = (flags & FLAG_EMBEDDING) != 0 ? BinaryIO.readVector(in, vectorDim) : null;
                String personId = BinaryIO.readString(in);
                int rejectedCount = in.readUnsignedShort();
                List<String> rejected = new ArrayList<>(rejectedCount);
                for (int r = 0; r < rejectedCount; r++) {
                    rejected.add(BinaryIO.readString(in));
                }
                // Version 3 files keep the manual flag in a trailing byte; version 4 stores the region's
                // type & description instead.
                String type = Face.FACE;
                String description = null;
                if (version >= 4) {
                    type = BinaryIO.readString(in);
                    description = BinaryIO.readString(in);
                } else if (version == 3 && (in.readUnsignedByte() & FLAG_MANUAL) != 0) {
                    flags |= FLAG_MANUAL;
                }
                // Unlike the store's vector dimension, a personId or description written from null
                // reads back as "", not null.
                faces.add(Face.of(x, y, w, h, score, embedding, personId, rejected, (flags & FLAG_MANUAL) != 0,
                        type, description));
            }
            images.put(name, new ImageFaces(size, modified, faces, analyzed, xmpStamp));
        }
        return new FaceStore(file, modelId, vectorDim, images, false);
    }

    /** Writes the store when there is anything to say; an empty store leaves no file behind. */
    public void save() throws IOException {
        if (images.isEmpty()) {
            Files.deleteIfExists(file);
        } else {
            BinaryIO.writeFile(file, MAGIC, VERSION, this::writeBody);
        }
        // Reached only when the write or delete succeeded, so a failed save leaves the store dirty
        // for the next attempt.
        dirty = false;
    }

    /** {@link #save() Saves} only when something changed since the last save. */
    public void saveIfChanged() throws IOException {
        if (dirty) {
            save();
        }
    }

    private void writeBody(DataOutputStream out) throws IOException {
        BinaryIO.writeString(out, modelId);
        // Written as 16 bits and read back unsigned, so only dimensions 1 to 65535 survive a round
        // trip.
        out.writeShort(vectorDim);
        out.writeInt(images.size());
        for (Map.Entry<String, ImageFaces> e : images.entrySet()) {
            ImageFaces img = e.getValue();
            BinaryIO.writeString(out, e.getKey());
            out.writeLong(img.fileSize());
            out.writeLong(img.lastModified());
            // Always writes the version 4 layout, whatever version the store was read from.
            out.writeByte(img.isAnalyzed() ? 1 : 0);
            out.writeLong(img.xmpStamp());
            // The count is written as an unsigned short. 65536 faces would wrap to 0 and misalign
            // every following entry, so the write is refused.
            if (img.faces().size() > 0xFFFF) {
                throw new IOException("Too many faces in " + e.getKey());
            }
            out.writeShort(img.faces().size());
            for (Face f : img.faces()) {
                out.writeFloat(f.x());
                out.writeFloat(f.y());
                out.writeFloat(f.w());
                out.writeFloat(f.h());
                out.writeFloat(f.score());
                out.writeByte((f.isManual() ? FLAG_MANUAL : 0) | (f.hasEmbedding() ? FLAG_EMBEDDING : 0));
                if (f.hasEmbedding()) {
                    BinaryIO.writeVector(out, f.embedding());
                }
                BinaryIO.writeString(out, f.personId() == null ? "" : f.personId());
                out.writeShort(f.rejected().size());
                for (String id : f.rejected()) {
                    BinaryIO.writeString(out, id);
                }
                BinaryIO.writeString(out, f.type());
                BinaryIO.writeString(out, f.description() == null ? "" : f.description());
            }
        }
    }

    public Path file() {
        return file;
    }

    public String modelId() {
        return modelId;
    }

    public int vectorDim() {
        return vectorDim;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** All stored images, ordered by file name. */
    public SortedMap<String, ImageFaces> images() {
        // Read-only view. Changes must go through put, remove or retainOnly so the dirty flag
        // stays correct.
        return Collections.unmodifiableSortedMap(images);
    }

    /** The cached analysis for {@code fileName}, or {@code null} when there is none. */
    public ImageFaces get(String fileName) {
        return images.get(fileName);
    }

    /**
     * True when {@code imageFile} has no entry, is not analyzed yet, or its entry is no longer up to date.
     */
    public boolean needsAnalysis(Path imageFile) {
        // Entries are keyed by bare file name, so two images with the same name in different
        // folders share one entry.
        ImageFaces cached = images.get(imageFile.getFileName().toString());
        return cached == null || !cached.isAnalyzed() || !cached.isUpToDate(imageFile);
    }

    /** Stores (or replaces) the analysis for one image. */
    public void put(String fileName, ImageFaces faces) {
        // Reject embeddings whose length doesn't match the store's vector dimension
        for (Face f : faces.faces()) {
            if (f.hasEmbedding() && f.embedding().length != vectorDim) {
                throw new IllegalArgumentException(
                        "Expected " + vectorDim + "-D embedding, got " + f.embedding().length);
            }
        }
        // Always marks dirty, even when the new value equals the old one.
        images.put(fileName, faces);
        dirty = true;
    }

    /** Drops the analysis for one image. */
    public void remove(String fileName) {
        // Removing a name that has no entry leaves the store clean.
        if (images.remove(fileName) != null) {
            dirty = true;
        }
    }

    /** Drops analyses of images that are no longer in the album. */
    public void retainOnly(Collection<String> existingFileNames) {
        // retainAll reports a change only when something was dropped, so a call that drops nothing
        // leaves the store clean.
        if (images.keySet().retainAll(new HashSet<>(existingFileNames))) {
            dirty = true;
        }
    }
}
