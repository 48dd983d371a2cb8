package net.milenix.tags;

/**
 * A tag of a media object from a {@link TagProvider}, such as the name of a person on a photo.
 * A confirmed tag was set or accepted by the user; a confident one was recognized with enough
 * certainty to be used. A tag without a name stands for something not named yet.
 */
public final class Tag {

    private final String kind;
    private final String name;
    private final boolean confirmed;
    private final boolean confident;
    private final float score;

    /**
     * A tag that is confident exactly when it is confirmed.
     */
    public Tag(String kind, String name, boolean confirmed, float score) {
        this(kind, name, confirmed, confirmed, score);
    }

    public Tag(String kind, String name, boolean confirmed, boolean confident, float score) {
        this.kind = kind;
        this.name = name;
        this.confirmed = confirmed;
        // A confirmed tag is always confident.
        this.confident = confirmed || confident;
        this.score = score;
    }

    /** The kind of the provider the tag is from. */
    public String getKind() {
        return kind;
    }

    /** The name, or {@code null} when not named. */
    public String getName() {
        return name;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isConfident() {
        return confident;
    }

    /** How certain a recognized tag is, 0 to 1. */
    public float getScore() {
        return score;
    }

    public boolean isUnnamed() {
        return name == null;
    }

    @Override
    public String toString() {
        return name == null ? "?" : confident ? name : name + "?";
    }
}
