package net.milenix.faces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One named person and their exemplar embeddings.
 *
 * Recognition takes the best match against the positives rather than an
 * average. Negatives are faces that must never carry this name.
 */
public final class Person {

    private final String id;
    private String name;

    /** Whether the person is excluded; an excluded person keeps their name and faces. */
    private boolean excluded;

    /** Faces that are this person, from any source file. */
    final List<Exemplar> positives = new ArrayList<>();

    /** Faces that are not this person (e.g. a look-alike sibling). */
    final List<Exemplar> negatives = new ArrayList<>();

    Person(String id, String name) {
        // The id and name are never null.
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    /**
     * Package-private, so renames go through PeopleStore.rename, which marks the store dirty.
     */
    void setName(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public boolean isExcluded() {
        return excluded;
    }

    /**
     * Package-private, so changes go through PeopleStore.exclude and include, which mark the store
     * dirty.
     */
    void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public List<Exemplar> positives() {
        return Collections.unmodifiableList(positives);
    }

    public List<Exemplar> negatives() {
        return Collections.unmodifiableList(negatives);
    }

    public float positiveScore(float[] embedding) {
        return maxScore(positives, embedding);
    }

    public float negativeScore(float[] embedding) {
        return maxScore(negatives, embedding);
    }

    private static float maxScore(List<Exemplar> list, float[] emb) {
        // An empty list scores -1. A person with no negatives never loses to them, and one with no
        // positives only reaches a threshold of -1 or below.
        float best = -1;
        for (Exemplar e : list) {
            // The best single exemplar counts, so one close example is enough even if the others
            // are far.
            best = Math.max(best, Vectors.dot(e.embedding(), emb));
        }
        return best;
    }

    @Override
    public String toString() {
        return name + (excluded ? ", excluded" : "") + " (" + positives.size() + " faces)";
    }
}
