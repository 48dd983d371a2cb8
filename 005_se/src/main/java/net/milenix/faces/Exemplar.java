package net.milenix.faces;

import java.io.File;

/**
 * One face image attached to a person as a known example ("this is what this person looks like").
 *
 * <p>A person keeps these as individual examples. The embedding is normalized to unit length on
 * construction so the match score is a plain dot product.
 *
 * <p>The source location (folder + file name + box) lets each example be shown as a small crop of
 * its picture, and is used to recognize a face that already serves as an example.
 */
public final class Exemplar {

  /**
   * Two detections in the same source image whose boxes overlap at least this IoU are treated as the
   * same face, not as separate examples.
   */
  static final float SAME_FACE_IOU = 0.5f;

  private final float[] embedding;
  private final String sourceFolder;
  private final String sourceFile;
  private final float x;
  private final float y;
  private final float w;
  private final float h;
  private final long addedAt;

  /** @throws IllegalArgumentException if the embedding is empty. Source fields may be empty string / 0. */
  public Exemplar(float[] embedding, String sourceFolder, String sourceFile, float x, float y, float w, float h, long addedAt) {
    if (embedding == null || embedding.length == 0) {
      throw new IllegalArgumentException("embedding required");
    }
    // The print is normalized once here, so a match score against another unit print is a plain
    // dot product.
    this.embedding = Vectors.normalize(embedding);
    // Null folder and file become "", so the equals calls below never see null. An empty file name
    // means "no source" for hasSource.
    this.sourceFolder = sourceFolder == null ? "" : sourceFolder;
    this.sourceFile = sourceFile == null ? "" : sourceFile;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.addedAt = addedAt;
  }

  /** Build an exemplar from a face on an image file, recording its current source location. */
  public static Exemplar of(Face face, File imageFile) {
    // The path is made absolute so that folder comparisons match however the file was given. A
    // null parent becomes "" in the constructor.
    File abs = imageFile.getAbsoluteFile();
    return new Exemplar(face.embedding(), abs.getParent(), abs.getName(), face.x(), face.y(), face.w(), face.h(), System.currentTimeMillis());
  }

  /** Unit-length embedding. */
  public float[] embedding() {
    return embedding;
  }

  public String sourceFolder() {
    return sourceFolder;
  }

  public String sourceFile() {
    return sourceFile;
  }

  /** Box of this example in its source image. */
  public float x() {
    return x;
  }

  public float y() {
    return y;
  }

  public float w() {
    return w;
  }

  public float h() {
    return h;
  }

  /** Epoch millis when this example was added. */
  public long addedAt() {
    return addedAt;
  }

  /** This example carries a source file and a non-empty box. */
  public boolean hasSource() {
    // Without a file name and a positive box this example never matches any face through
    // isSameFace or isFace.
    return !sourceFile.isEmpty() && w > 0 && h > 0;
  }

  /**
   * {@code true} when {@code other} shows the same face as this example in the same source photo.
   */
  public boolean isSameFace(Exemplar other) {
    return hasSource()
        && other.hasSource()
        && sourceFile.equals(other.sourceFile)
        && sourceFolder.equals(other.sourceFolder)
        && iou(x, y, w, h, other.x, other.y, other.w, other.h) >= SAME_FACE_IOU;
  }

  /** {@code true} when this example is the face {@code face} on {@code imageFile}. */
  public boolean isFace(File imageFile, Face face) {
    File abs = imageFile.getAbsoluteFile();
    return hasSource()
        && sourceFile.equals(abs.getName())
        && sourceFolder.equals(abs.getParent())
        && iou(x, y, w, h, face.x(), face.y(), face.w(), face.h()) >= SAME_FACE_IOU;
  }

  /** Intersection-over-union of two boxes. */
  static float iou(float ax, float ay, float aw, float ah, float bx, float by, float bw, float bh) {
    // Overlap along each axis. For example, (0,0,2,2) and (1,1,2,2) give ix = iy = 1, inter = 1,
    // union = 4 + 4 - 1 = 7, so IoU is about 0.14, well below SAME_FACE_IOU.
    float ix = Math.min(ax + aw, bx + bw) - Math.max(ax, bx);
    float iy = Math.min(ay + ah, by + bh) - Math.max(ay, by);
    // Boxes that touch or do not overlap return 0. Without this check, two negative overlaps would
    // multiply into a positive area.
    if (ix <= 0 || iy <= 0) {
      return 0f;
    }
    float inter = ix * iy;
    float union = aw * ah + bw * bh - inter;
    // This guards the division when both boxes have zero or negative area.
    return union <= 0 ? 0f : inter / union;
  }

  @Override
  public String toString() {
    return "Exemplar[" + sourceFolder + File.separator + sourceFile + " " + x + "," + y + " " + w + "x" + h + "]";
  }
}
