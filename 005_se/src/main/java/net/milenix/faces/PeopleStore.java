package net.milenix.faces;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * The persistent face library: people, their exemplars and negatives, the
 * embedding model they were trained on, and remembered merges.
 */
public final class PeopleStore {

    static final int MAGIC = 0x4A41_5050;   // "JAPP"

    /** The version {@link #save()} writes: version 3 plus the per-person excluded flag. */
    static final int VERSION = 4;

    /** The newest version without the excluded flag. */
    private static final int VERSION_WITHOUT_EXCLUDED = 3;

    /** One byte per person after the id and name when the store contains exclusions. */
    private static final int FLAG_EXCLUDED = 0x01;

    /**
     * A recognized name for a face, with the similarity it scored.
     */
    public static final class Match {
        private final Person person;
        private final float score;

        Match(Person person, float score) {
            this.person = person;
            this.score = score;
        }

        public Person person() {
            return person;
        }

        public float score() {
            return score;
        }

        @Override
        public String toString() {
            return person.name() + " (" + score + ")";
        }
    }

    private final Path file;
    private String modelId;
    private int vectorDim;
    /**
     * Insertion order is kept, and it decides save order, which person findByName returns first,
     * and the order of equal scores in matches.
     */
    private final Map<String, Person> people = new LinkedHashMap<>();

    /**
     * People merged away, old id to surviving id. Faces remember a rejected
     * person's id, so resolving an id here (through get/isRejected) keeps them
     * rejected after a merge.
     */
    private final Map<String, String> mergedInto = new HashMap<>();

    /**
     * Set by changed() and cleared only after a successful save.
     */
    private boolean dirty;
    private Runnable onSaved;
    /** True while the main file is the broken copy that load fell back from. */
    private boolean loadedFromBackup;

    private PeopleStore(Path file, String modelId, int vectorDim) {
        this.file = file;
        this.modelId = modelId;
        this.vectorDim = vectorDim;
    }

    /** Loads the store, falling back to its backup, or creating an empty one for the current model. */
    public static PeopleStore load(Path file, String modelId, int vectorDim) throws IOException {
        Path bak = backupOf(file);
        IOException first = null;
        for (Path p : List.of(file, bak)) {
            if (!Files.exists(p)) {
                continue;
            }
            try {
                // readBody gets the main path even when reading the backup, so a store adopted
                // from the backup saves back over the main file.
                PeopleStore s = BinaryIO.readFile(p, MAGIC, VERSION, (in, v) -> readBody(file, in, v));
                s.dirty = p == bak;     // adopting a backup must get written back over the broken original
                s.loadedFromBackup = p == bak;
                return s;
            } catch (IOException e) {
                // Keeps the first error, which is the main file's error when both files fail.
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
        // Only reached when neither file exists. The new store is not dirty, so saveIfChanged
        // writes nothing until something changes.
        return new PeopleStore(file, modelId, vectorDim);
    }

    private static PeopleStore readBody(Path file, DataInputStream in, int version) throws IOException {
        String modelId = BinaryIO.readString(in);
        // The dimension is stored in 16 bits, so it must be between 1 and 65535 to survive a round
        // trip.
        int vectorDim = in.readUnsignedShort();
        int count = in.readInt();
        if (vectorDim == 0 || count < 0) {
            throw new BinaryIO.CorruptFileException("Bad header");
        }
        PeopleStore s = new PeopleStore(file, modelId, vectorDim);
        for (int i = 0; i < count; i++) {
            Person p = new Person(BinaryIO.readString(in), BinaryIO.readString(in));
            // The flag byte exists only from version 4. People in older files load as included.
            if (version >= VERSION) {
                p.setExcluded((in.readUnsignedByte() & FLAG_EXCLUDED) != 0);
            }
            readExemplars(in, vectorDim, p.positives);
            readExemplars(in, vectorDim, p.negatives);
            s.people.put(p.id(), p);
        }
        if (version >= VERSION_WITHOUT_EXCLUDED) {      // files before version 3 have no merge table
            int redirects = in.readInt();
            if (redirects < 0) {
                throw new BinaryIO.CorruptFileException("Bad redirect count");
            }
            for (int i = 0; i < redirects; i++) {
                // A repeated old id overwrites the earlier entry.
                s.mergedInto.put(BinaryIO.readString(in), BinaryIO.readString(in));
            }
        }
        return s;
    }

    /**
     * The field order must match writeExemplars exactly: folder, file, x, y, w, h, addedAt, then
     * the vector.
     */
    private static void readExemplars(DataInputStream in, int vectorDim, List<Exemplar> into) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new BinaryIO.CorruptFileException("Bad exemplar count");
        }
        for (int i = 0; i < n; i++) {
            String folder = BinaryIO.readString(in);
            String fileName = BinaryIO.readString(in);
            float x = in.readFloat(), y = in.readFloat(), w = in.readFloat(), h = in.readFloat();
            long addedAt = in.readLong();
            into.add(new Exemplar(BinaryIO.readVector(in, vectorDim), folder, fileName, x, y, w, h, addedAt));
        }
    }

    /** Writes the store, keeping the previous saved copy as the backup. */
    public void save() throws IOException {
        if (!loadedFromBackup && Files.exists(file)) {
            // The copy is taken before writing. If the write fails, the backup still holds the
            // last saved state for load to fall back on.
            Files.copy(file, backupOf(file), StandardCopyOption.REPLACE_EXISTING);
        }
        // Write only the newest version that can hold the content, so a store with
        // no exclusions stays in the version 3 format.
        int version = people.values().stream().anyMatch(Person::isExcluded) ? VERSION : VERSION_WITHOUT_EXCLUDED;
        BinaryIO.writeFile(file, MAGIC, version, out -> writeBody(out, version));
        loadedFromBackup = false;
        // Cleared only after the write succeeds. A failed save leaves the store dirty, so
        // saveIfChanged tries again.
        dirty = false;
        if (onSaved != null) {
            onSaved.run();
        }
    }

    /** Called after every save. */
    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    /** Saves only when something changed since the last save. */
    public void saveIfChanged() throws IOException {
        if (dirty) {
            save();
        }
    }

    private void writeBody(DataOutputStream out, int version) throws IOException {
        BinaryIO.writeString(out, modelId);
        out.writeShort(vectorDim);
        out.writeInt(people.size());
        for (Person p : people.values()) {
            BinaryIO.writeString(out, p.id());
            BinaryIO.writeString(out, p.name());
            if (version >= VERSION) {
                out.writeByte(p.isExcluded() ? FLAG_EXCLUDED : 0);
            }
            writeExemplars(out, p.positives);
            writeExemplars(out, p.negatives);
        }
        // The merge table is written in both versions, because version 3 readers already expect
        // it.
        out.writeInt(mergedInto.size());
        for (Map.Entry<String, String> e : mergedInto.entrySet()) {
            BinaryIO.writeString(out, e.getKey());
            BinaryIO.writeString(out, e.getValue());
        }
    }

    private static void writeExemplars(DataOutputStream out, List<Exemplar> list) throws IOException {
        out.writeInt(list.size());
        for (Exemplar e : list) {
            BinaryIO.writeString(out, e.sourceFolder());
            BinaryIO.writeString(out, e.sourceFile());
            out.writeFloat(e.x());
            out.writeFloat(e.y());
            out.writeFloat(e.w());
            out.writeFloat(e.h());
            out.writeLong(e.addedAt());
            BinaryIO.writeVector(out, e.embedding());
        }
    }

    private static Path backupOf(Path file) {
        // For example, people.dat gets the backup people.dat.bak.
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    public String modelId() {
        return modelId;
    }

    public int vectorDim() {
        return vectorDim;
    }

    /** True when there are unsaved changes. */
    public boolean isDirty() {
        return dirty;
    }

    /** True when the stored exemplars come from a different model or dimension. */
    public boolean needsReembedding(String currentModelId, int currentVectorDim) {
        // An empty store never needs re-embedding, whatever model it names.
        return !people.isEmpty() && (!modelId.equals(currentModelId) || vectorDim != currentVectorDim);
    }

    /**
     * Recomputes every exemplar embedding through the supplied embedder when the
     * model changes. Exemplars without a source, or that cannot be embedded to the
     * new dimension, are dropped.
     */
    public void reembed(String newModelId, int newVectorDim, Function<Exemplar, float[]> embedder) {
        for (Person p : people.values()) {
            reembedList(p.positives, newVectorDim, embedder);
            reembedList(p.negatives, newVectorDim, embedder);
        }
        modelId = newModelId;
        vectorDim = newVectorDim;
        // Marks the store dirty even if nothing was dropped. A person whose exemplars were all
        // dropped keeps an empty list and then matches nothing.
        changed();
    }

    private static void reembedList(List<Exemplar> list, int newVectorDim, Function<Exemplar, float[]> embedder) {
        ListIterator<Exemplar> it = list.listIterator();
        while (it.hasNext()) {
            Exemplar old = it.next();
            // The embedder is not called for exemplars without a source. A null result or a wrong
            // length drops the exemplar.
            float[] v = old.hasSource() ? embedder.apply(old) : null;
            if (v != null && v.length == newVectorDim) {
                it.set(new Exemplar(v, old.sourceFolder(), old.sourceFile(), old.x(), old.y(), old.w(), old.h(), old.addedAt()));
            } else {
                it.remove();
            }
        }
    }

    public Collection<Person> people() {
        // The view is read-only, but the Person objects in it are live.
        return Collections.unmodifiableCollection(people.values());
    }

    public Person get(String id) {
        if (id == null) {
            return null;
        }
        // Only one redirect step is followed. merge rewrites older entries, so targets always
        // point at a person who was never merged away.
        String target = mergedInto.get(id);
        return people.get(target != null ? target : id);
    }

    /** True when this person is rejected in the given face, directly or through a remembered merge. */
    public boolean isRejected(Face face, Person p) {
        for (String id : face.rejected()) {
            // Compared by identity, so a merged-away id matches the surviving Person object.
            if (get(id) == p) {
                return true;
            }
        }
        return false;
    }

    public Optional<Person> findByName(String name) {
        // Case-insensitive. When two names differ only by case, the earlier person in store order
        // wins.
        return people.values().stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst();
    }

    public Person addPerson(String name) {
        // Names are not checked for uniqueness. Only the random id tells people apart.
        Person p = new Person(UUID.randomUUID().toString(), name);
        people.put(p.id(), p);
        changed();
        return p;
    }

    public void rename(Person p, String newName) {
        p.setName(newName);
        changed();
    }

    /**
     * Marks the person as excluded. Their faces stay, so including them again
     * needs no re-recognition.
     */
    public void exclude(Person p) {
        if (!p.isExcluded()) {
            p.setExcluded(true);
            changed();
        }
    }

    /** Undoes {@link #exclude(Person)}. */
    public void include(Person p) {
        if (p.isExcluded()) {
            p.setExcluded(false);
            changed();
        }
    }

    /** Removes the person and forgets merges pointing at them. */
    public void removePerson(Person p) {
        // Redirects to this person are dropped, so rejections by their id resolve to null and no
        // longer block anyone.
        if (people.remove(p.id()) != null) {
            mergedInto.values().removeIf(p.id()::equals);
            changed();
        }
    }

    /** Moves every exemplar and negative of {@code from} onto {@code into}, which takes {@code from}'s place. */
    public void merge(Person from, Person into) {
        // Merging a person into themselves, or involving someone not in the store, does nothing
        // and leaves the store clean. The survivor keeps its own name and excluded flag.
        if (from == into || !people.containsKey(from.id()) || !people.containsKey(into.id())) {
            return;
        }
        for (Exemplar e : from.positives) {
            into.negatives.removeIf(n -> n.isSameFace(e));      // a face cannot be both
            if (into.positives.stream().noneMatch(n -> n.isSameFace(e))) {
                into.positives.add(e);
            }
        }
        // A face that into already has as a positive is not added as a negative; into's positives
        // win.
        for (Exemplar e : from.negatives) {
            boolean known = into.positives.stream().anyMatch(n -> n.isSameFace(e))
                    || into.negatives.stream().anyMatch(n -> n.isSameFace(e));
            if (!known) {
                into.negatives.add(e);
            }
        }
        // The combined lists may exceed MAX_EXAMPLES.
        trim(into.positives);
        trim(into.negatives);
        people.remove(from.id());

        // Faces remember a rejected person's id, not the person - so the rejections
        // follow the merge through this table.
        mergedInto.replaceAll((old, target) -> target.equals(from.id()) ? into.id() : target);
        mergedInto.put(from.id(), into.id());
        changed();
    }

    // ---- training ----

    public void addPositive(Person p, Exemplar e) {
        // Other people keep this face as a positive; assign removes it from them first.
        checkDim(e);
        p.negatives.removeIf(n -> n.isSameFace(e));     // a face cannot be both
        // Replaces an earlier copy of the same face instead of adding a duplicate.
        p.positives.removeIf(n -> n.isSameFace(e));
        p.positives.add(e);
        changed();
    }

    /** Assigns this face to {@code p}, taking it off any other person first - a face has one name. */
    public void assign(Person p, Exemplar e) {
        for (Person other : people.values()) {
            if (other != p && other.positives.removeIf(n -> n.isSameFace(e))) {
                changed();
            }
        }
        addPositive(p, e);
    }

    public void addNegative(Person p, Exemplar e) {
        checkDim(e);
        p.positives.removeIf(n -> n.isSameFace(e));
        p.negatives.removeIf(n -> n.isSameFace(e));
        p.negatives.add(e);
        changed();
    }

    // ---- smart training ----

    /**
     * At least this many exemplars a person needs before a face is treated as
     * already covered.
     */
    static final int MIN_EXAMPLES = 5;

    /**
     * Below this score a face is not covered by the existing exemplars and is kept
     * as an example.
     */
    static final float TEACH_BELOW = 0.80f;

    /** Upper bound on exemplars kept per person so the store stays small. */
    static final int MAX_EXAMPLES = 100;

    /**
     * Teaches that the face is {@code p}, taking it off every other person. Returns
     * false when the face was already known or already well covered by {@code p}'s exemplars.
     */
    public boolean learn(Person p, Exemplar e) {
        // Checked before anything is modified, so a wrong dimension leaves the store untouched.
        checkDim(e);
        for (Person other : people.values()) {
            if (other != p && other.positives.removeIf(n -> n.isSameFace(e))) {
                changed();
            }
        }
        // This removal happens even when learn returns false, so a false result can still leave
        // the store dirty.
        if (p.negatives.removeIf(n -> n.isSameFace(e))) {
            changed();
        }
        // An existing copy is kept as it is, unlike in addPositive.
        if (p.positives.stream().anyMatch(n -> n.isSameFace(e))) {
            return false;
        }
        // With at least 5 positives, a face whose best score is 0.85 (0.85 >= 0.80) is skipped.
        // With 4 positives, every new face is added.
        if (p.positives.size() >= MIN_EXAMPLES && p.positiveScore(e.embedding()) >= TEACH_BELOW) {
            return false;
        }
        p.positives.add(e);
        trim(p.positives);
        changed();
        return true;
    }

    /** Teaches that the face is not {@code p}. Returns false when it was already a negative. */
    public boolean learnNot(Person p, Exemplar e) {
        checkDim(e);
        if (p.positives.removeIf(n -> n.isSameFace(e))) {
            changed();
        }
        if (p.negatives.stream().anyMatch(n -> n.isSameFace(e))) {
            return false;
        }
        p.negatives.add(e);
        trim(p.negatives);
        changed();
        return true;
    }

    public Optional<Match> identify(float[] embedding, float threshold) {
        return identify(embedding, threshold, Collections.emptyList());
    }

    /**
     * The best match for the embedding. Empty when nobody matches or the best
     * match is an excluded person.
     */
    public Optional<Match> identify(float[] embedding, float threshold, Collection<String> rejectedIds) {
        List<Match> all = matches(embedding, threshold, rejectedIds);
        // Only the top match is checked. An excluded best match empties the result even when a
        // lower-ranked included person also matched.
        return all.isEmpty() || all.get(0).person().isExcluded() ? Optional.empty() : Optional.of(all.get(0));
    }

    /**
     * Every person not rejected whose positives reach {@code threshold} and beat
     * their negatives, best first.
     */
    public List<Match> matches(float[] embedding, float threshold, Collection<String> rejectedIds) {
        List<Match> result = new ArrayList<>();
        for (Person p : people.values()) {
            // Rejected ids are resolved through get, so a rejection survives the rejected person
            // being merged.
            if (rejectedIds.stream().anyMatch(id -> get(id) == p)) {
                continue;
            }
            float pos = p.positiveScore(embedding);
            // A tie with the negatives is a loss: pos 0.72 against neg 0.72 is skipped. With no
            // negatives the negative score is -1, so any pos at or above the threshold wins.
            if (pos < threshold || p.negativeScore(embedding) >= pos) {
                continue;
            }
            result.add(new Match(p, pos));
        }
        // The sort is stable, so equal scores keep store order.
        result.sort(Comparator.comparingDouble(Match::score).reversed());
        return result;
    }

    /**
     * Every face in one folder's record that scores at least {@code threshold}
     * for the person and beats their negatives, keyed by "file#index".
     */
    public static Map<String, Float> findInFolder(Person person, FaceStore folder, float threshold) {
        // Keys use the face's index in its image's list. For example, "a.jpg#2" is the third face.
        // The faces' own rejections are not consulted here.
        Map<String, Float> hits = new LinkedHashMap<>();
        if (person.isExcluded()) {
            // An excluded person is not found in images.
            return hits;
        }
        for (Map.Entry<String, ImageFaces> e : folder.images().entrySet()) {
            List<Face> faces = e.getValue().faces();
            for (int i = 0; i < faces.size(); i++) {
                float[] emb = faces.get(i).embedding();
                if (emb == null) {
                    continue;
                }
                float pos = person.positiveScore(emb);
                if (pos >= threshold && person.negativeScore(emb) < pos) {
                    hits.put(e.getKey() + "#" + i, pos);
                }
            }
        }
        return hits;
    }

    private void changed() {
        dirty = true;
    }

    /** Points every exemplar stored at {@code from} (a file or a folder) at {@code to}. */
    public boolean relocate(String from, String to) {
        boolean changed = false;
        for (Person p : people.values()) {
            changed |= relocate(p.positives, from, to);
            changed |= relocate(p.negatives, from, to);
        }
        if (changed) {
            changed();
        }
        return changed;
    }

    private static boolean relocate(List<Exemplar> list, String from, String to) {
        boolean changed = false;
        ListIterator<Exemplar> it = list.listIterator();
        while (it.hasNext()) {
            Exemplar e = it.next();
            // Exemplars without a source file are never moved.
            if (e.sourceFile().isEmpty()) {
                continue;
            }
            // With from "/a/b", "/a/b/c/x.jpg" becomes to + "/c/x.jpg". "/a/bc/x.jpg" is left
            // alone because the separator must follow from.
            String path = e.sourceFolder() + File.separator + e.sourceFile();
            String moved = path.equals(from) ? to
                    : path.startsWith(from + File.separator) ? to + path.substring(from.length()) : null;
            if (moved != null) {
                File f = new File(moved);
                it.set(new Exemplar(e.embedding(), f.getParent(), f.getName(),
                        e.x(), e.y(), e.w(), e.h(), e.addedAt()));
                changed = true;
            }
        }
        return changed;
    }

    /** Forgets an exemplar wherever it occurs. */
    public boolean forget(Exemplar e) {
        boolean removed = false;
        for (Person p : people.values()) {
            removed |= p.positives.removeIf(n -> n.isSameFace(e));
            removed |= p.negatives.removeIf(n -> n.isSameFace(e));
        }
        if (removed) {
            changed();
        }
        return removed;
    }

    public void removeExemplar(Person p, Exemplar e) {
        // The non-short-circuit | makes both lists get checked. remove uses equals, not
        // isSameFace.
        if (p.positives.remove(e) | p.negatives.remove(e)) {
            changed();
        }
    }

    private void checkDim(Exemplar e) {
        if (e.embedding().length != vectorDim) {
            throw new IllegalArgumentException("Expected " + vectorDim + "-D embedding, got " + e.embedding().length);
        }
    }

    /**
     * Drops the exemplar closest to its peers when the list outgrows the cap, so
     * the remaining examples keep the widest spread.
     */
    private static void trim(List<Exemplar> list) {
        // Removes one exemplar per pass and recomputes everything after each removal. Ties drop
        // the earliest index, because only a strictly higher score replaces the candidate.
        while (list.size() > MAX_EXAMPLES) {
            int drop = 0;
            float dropScore = -2;
            for (int i = 0; i < list.size(); i++) {
                float nearest = -2;
                for (int j = 0; j < list.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    nearest = Math.max(nearest, Vectors.dot(list.get(i).embedding(), list.get(j).embedding()));
                }
                if (nearest > dropScore) {
                    dropScore = nearest;
                    drop = i;
                }
            }
            list.remove(drop);
        }
    }
}
