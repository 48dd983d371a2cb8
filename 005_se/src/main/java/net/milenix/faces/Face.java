package net.milenix.faces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One face (or other marked region) on an image, with its box, detector score and optional print.
 *
 * <p>Beside the geometry, a {@code Face} can carry the <b>user's</b> tagging state: which person the
 * face belongs to, which persons were explicitly denied, whether the mark was drawn by hand, and a
 * note. {@link Face#withUserDataOf(Face)} carries that state over to another face.
 *
 * <p>The embedding (print) is optional: a mark may have a position but no print.
 */
public final class Face {

  /**
   * The default face type — a normal face. An empty or missing type is also read as a face.
   */
  public static final String FACE = "Face";

  private final float x;
  private final float y;
  private final float w;
  private final float h;
  private final float score;
  private final float[] embedding;
  /** The assigned person, or {@code null} when unassigned. */
  private final String personId;
  /** Persons this face was explicitly denied. */
  private final List<String> rejected;
  /** {@code true} when drawn by the user instead of being found by the detector. */
  private final boolean manual;
  /**
   * What this mark is: {@link #FACE} for a normal face, otherwise a named region kind. Normalized so
   * it is never null and never blank.
   */
  private final String type;
  /** Free-text note; {@code null} when there is none. */
  private final String description;

  /**
   * A face with a print.
   *
   * @param embedding raw embedding; stored as a unit vector
   */
  public Face(float x, float y, float w, float h, float score, float[] embedding) {
    // This throws IllegalArgumentException on a null or empty print. Use of(..., type,
    // description) for a mark without a print.
    this(x, y, w, h, score, Vectors.normalize(requireEmbedding(embedding)), null, Collections.emptyList(), false, FACE, null);
  }

  /**
   * Internal constructor that receives an already-normalized embedding (or {@code null}).
   */
  private Face(float x, float y, float w, float h, float score, float[] normalizedEmbedding, String personId, List<String> rejected, boolean manual, String type, String description) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.score = score;
    // An empty id counts as unassigned, so personId() is either null or non-empty.
    this.personId = personId == null || personId.isEmpty() ? null : personId;
    // The list is copied, so later changes to the caller's list do not reach this face. rejected
    // must not be null.
    this.rejected = rejected.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(rejected));
    this.manual = manual;
    // The type must be set before the embedding line below, which reads this.type.
    this.type = normalizeType(type);
    // A whitespace-only note becomes null, so hasUserData and sameData treat it as no note.
    this.description = description == null || description.trim().isEmpty() ? null : description.trim();
    // A non-face region never carries a print.
    this.embedding = FACE.equals(this.type) ? normalizedEmbedding : null;
  }

  private static float[] requireEmbedding(float[] embedding) {
    if (embedding == null || embedding.length == 0) {
      throw new IllegalArgumentException("embedding required");
    }
    return embedding;
  }

  /** {@code null} or empty input → {@code null} (position only); otherwise the normalized print. */
  private static float[] normalized(float[] embedding) {
    // This is lenient, unlike requireEmbedding: a null or empty print gives a position-only mark
    // instead of an exception.
    return embedding == null || embedding.length == 0 ? null : Vectors.normalize(embedding);
  }

  /** The type normalized: {@code null}, blank and any case of {@code "Face"} all become {@link #FACE}. */
  static String normalizeType(String type) {
    if (type == null || type.trim().isEmpty() || FACE.equalsIgnoreCase(type.trim())) {
      return FACE;
    }
    // Only "Face" is matched ignoring case. Other types keep their case and are only trimmed.
    return type.trim();
  }

  /** A detected face with a print and user data. */
  static Face of(float x, float y, float w, float h, float score, float[] embedding, String personId, List<String> rejected) {
    return of(x, y, w, h, score, embedding, personId, rejected, false);
  }

  /** As {@link #of(float, float, float, float, float, float[], String, List)}, with an explicit manual flag. */
  static Face of(float x, float y, float w, float h, float score, float[] embedding, String personId, List<String> rejected, boolean manual) {
    // This is strict: a null or empty print throws.
    return new Face(x, y, w, h, score, Vectors.normalize(requireEmbedding(embedding)), personId, rejected, manual, FACE, null);
  }

  /**
   * As {@link #of(float, float, float, float, float, float[], String, List, boolean)}, with an explicit type and
   * description; the embedding may be {@code null} here.
   */
  static Face of(float x, float y, float w, float h, float score, float[] embedding, String personId, List<String> rejected, boolean manual, String type, String description) {
    return new Face(x, y, w, h, score, normalized(embedding), personId, rejected, manual, type, description);
  }

  /** A face the user drew, with its print. */
  static Face manual(float x, float y, float w, float h, float[] embedding) {
    // A drawn face gets score 1, since no detector rated it.
    return of(x, y, w, h, 1f, embedding, null, Collections.emptyList(), true);
  }

  /**
   * A mark the user drew that is <b>not</b> a face: no identity, no print, just a named, described
   * region.
   */
  static Face region(float x, float y, float w, float h, String type, String description) {
    // The manual flag is always true. Even with type "Face", the mark has no print.
    return new Face(x, y, w, h, 1f, null, null, Collections.emptyList(), true, type, description);
  }

  /** The same face with a new box and a newly computed print; marked as manual. */
  Face withBox(float x, float y, float w, float h, float[] embedding) {
    // Moving the box makes the mark manual, and the print is replaced, or dropped when embedding
    // is null or empty.
    return new Face(x, y, w, h, score, normalized(embedding), personId, rejected, true, type, description);
  }

  /** The same face with a new print. */
  Face withEmbedding(float[] embedding) {
    // On a region the constructor still discards the print, because the type is not FACE.
    return new Face(x, y, w, h, score, normalized(embedding), personId, rejected, manual, type, description);
  }

  /**
   * The same face without its print.
   */
  Face withoutEmbedding() {
    // This returns the same instance when there is no print to drop.
    return embedding == null ? this : new Face(x, y, w, h, score, null, personId, rejected, manual, type, description);
  }

  /**
   * The same mark with a different {@linkplain #type() type}. Keeps the box, manual flag, note and user
   * data, but drops any print.
   *
   * @return this, unchanged, when {@code newType} normalizes to the current type
   */
  Face withType(String newType) {
    String t = normalizeType(newType);
    // The old print is dropped even when the new type is FACE. It needs a fresh withEmbedding.
    return t.equals(type) ? this : new Face(x, y, w, h, score, null, personId, rejected, manual, t, description);
  }

  /** The same face with a (possibly {@code null}) note. */
  Face withDescription(String newDescription) {
    // The stored print is already a unit vector. The private constructor does not normalize it
    // again.
    return new Face(x, y, w, h, score, embedding, personId, rejected, manual, type, newDescription);
  }

  /**
   * This face carrying the user data (person, denials, manual flag, note) of {@code previous}.
   */
  Face withUserDataOf(Face previous) {
    // Box, print and type stay those of this face. The manual flag is ORed, so a mark manual on
    // either side stays manual.
    return new Face(x, y, w, h, score, embedding, previous.personId, previous.rejected, manual || previous.manual, type, previous.description);
  }

  public boolean isManual() {
    return manual;
  }

  /**
   * The mark's type: {@link #FACE} for a normal face, otherwise a named region kind.
   * Never null, never blank.
   */
  public String type() {
    return type;
  }

  /** {@code true} for a normal face. */
  public boolean isFace() {
    return FACE.equals(type);
  }

  /** The free-text note, or {@code null} when there is none. */
  public String description() {
    return description;
  }

  /**
   * {@code true} when this face carries anything set by the user.
   */
  public boolean hasUserData() {
    // A non-face type counts as user data, since the detector only produces faces.
    return manual || personId != null || !rejected.isEmpty() || description != null || !isFace();
  }

  /** The assigned person's id, or {@code null} when unassigned. */
  public String personId() {
    return personId;
  }

  /** The persons this face was explicitly denied (possibly empty, never null). */
  public List<String> rejected() {
    return rejected;
  }

  public boolean isRejected(String personId) {
    return rejected.contains(personId);
  }

  /** The same face assigned to {@code id} (which also clears any denial of that person). */
  public Face withPerson(String id) {
    List<String> r = new ArrayList<>(rejected);
    // Clearing the denial keeps "assigned" and "denied" mutually exclusive. withPerson(null)
    // simply unassigns.
    r.remove(id);
    return new Face(x, y, w, h, score, embedding, id, r, manual, type, description);
  }

  /**
   * The same face with {@code id} additionally denied; when that person was the assignment, the tag
   * is removed too — the two are mutually exclusive.
   */
  public Face withRejected(String id) {
    List<String> r = new ArrayList<>(rejected);
    // This keeps the list free of duplicates.
    if (!r.contains(id)) {
      r.add(id);
    }
    // id must not be null; id.equals throws otherwise.
    return new Face(x, y, w, h, score, embedding, id.equals(personId) ? null : personId, r, manual, type, description);
  }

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

  public float score() {
    return score;
  }

  /** {@code true} when this face has a print; region marks never do. */
  public boolean hasEmbedding() {
    return embedding != null;
  }

  /** The unit print, or {@code null} when there is none. */
  public float[] embedding() {
    return embedding;
  }

  /** Dot product of the print with another vector, or -1 when this face has no print. */
  public float similarity(float[] other) {
    // -1 is the lowest cosine between unit vectors, so a face without a print ranks below any real
    // match.
    return embedding == null ? -1f : Vectors.dot(embedding, other);
  }

  /**
   * {@code true} when {@code o} describes the same mark (same box, type and user data) — ignores
   * the print and the score.
   */
  boolean sameData(Face o) {
    // Floats are compared exactly, and the order of the denial list counts.
    return x == o.x && y == o.y && w == o.w && h == o.h && manual == o.manual && type.equals(o.type) && Objects.equals(description, o.description)
        && Objects.equals(personId, o.personId) && rejected.equals(o.rejected);
  }

  @Override
  public String toString() {
    // Locale.ROOT keeps "." as the decimal separator whatever the default locale is.
    return String.format(Locale.ROOT, "Face[%.3f,%.3f %.3fx%.3f score=%.2f%s%s%s%s%s]", x, y, w, h, score, isFace() ? "" : " type=" + type,
        personId == null ? "" : " person=" + personId, manual ? " manual" : "", embedding == null ? " no-print" : "",
        description == null ? "" : " \"" + description + "\"");
  }
}
