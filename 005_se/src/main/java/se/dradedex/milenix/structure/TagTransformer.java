package se.dradedex.milenix.structure;

import static se.dradedex.milenix.structure.Support.sortFolders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import net.milenix.tags.Tag;
import net.milenix.tags.TagProvider;
import net.milenix.tags.TagProviders;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

/**
 * Groups AlbumObjects into virtual folders based on the tags returned by one
 * or several {@link TagProvider}s, and optionally by keyword. A single file can
 * therefore be placed in several of the resulting sub-folders, as it may carry
 * more than one tag.
 */
public class TagTransformer implements Transformer<TagTransformer> {

    /**
     * Tag kinds (the {@link TagProvider} ids) to group by. More than one kind
     * groups by tag <i>type</i>: each kind gets its own top level folder,
     * subdivided into folders per tag name. A single kind is grouped flat, by
     * tag name only.
     */
    private List<String> kinds = new ArrayList<>(Collections.singletonList("people"));

    /**
     * Include uncertain suggestions in addition to confirmed tags. Unconfident
     * tags are collected in a separate folder, with one sub-folder per name.
     */
    private boolean includeSuggestions = true;

    /**
     * Include a folder for unnamed tags, per tag kind that yields unnamed
     * tags.
     */
    private boolean includeUnnamed;

    /** Group by keyword. */
    private boolean includeKeywords = true;

    /** Folder key used for keywords when grouping by kind. */
    private static final String KEYWORDS_KIND = "keywords";

    /** @return the tag kinds currently grouped by */
    public List<String> getKinds() {
        return new ArrayList<>(kinds);
    }

    /** @param kinds the tag kinds (provider ids) to group by */
    public void setKinds(List<String> kinds) {
        this.kinds = new ArrayList<>(kinds);
    }

    /** @return whether uncertain suggestions are included */
    public boolean isIncludeSuggestions() {
        return includeSuggestions;
    }

    /** @param includeSuggestions whether to include uncertain suggestions */
    public void setIncludeSuggestions(boolean includeSuggestions) {
        this.includeSuggestions = includeSuggestions;
    }

    /** @return whether a folder for unnamed tags is included per tag kind */
    public boolean isIncludeUnnamed() {
        return includeUnnamed;
    }

    /** @param includeUnnamed whether to include a folder for unnamed tags */
    public void setIncludeUnnamed(boolean includeUnnamed) {
        this.includeUnnamed = includeUnnamed;
    }

    /** @return whether keywords are grouped */
    public boolean isIncludeKeywords() {
        return includeKeywords;
    }

    /** @param includeKeywords whether to group by keyword */
    public void setIncludeKeywords(boolean includeKeywords) {
        this.includeKeywords = includeKeywords;
    }

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        if (newRoot instanceof ViewAlbumObject) {
            // Remember the view so it is rebuilt when tags change
            register((ViewAlbumObject) newRoot);
        }
        List<TagProvider> providers = new ArrayList<>();
        for (String kind : kinds) {
            TagProvider p = TagProviders.get(kind);
            if (p != null) {
                providers.add(p);
            }
        }
        // This counts resolved providers, not configured kinds. Ids unknown to TagProviders are
        // dropped, so [people, x] without a provider x groups flat. Keywords never count towards
        // this.
        boolean byKind = providers.size() > 1;
        // One map serves the whole transform, so every file with the same key lands in the same
        // folder. When grouping by kind, keys carry a "kind/" prefix, which keeps equal names of
        // different kinds apart.
        Map<String, VirtualFolder> folders = new HashMap<>();

        // Folders for unnamed tags, moved to the end after sorting.
        Set<VirtualFolder> unnamedFolders = new LinkedHashSet<>();

        // Unconfident tags don't get a folder of their own: they are collected
        // per parent folder and by name.
        Map<VirtualFolder, Map<String, Set<AlbumObject>>> uncertain = new LinkedHashMap<>();
        // Oldest first (camera date, else last modified), so files are added to each folder
        // chronologically.
        Support.toStream(tree, false)
                .sorted((o1, o2) -> Long.compare(getCameraDate(o1), getCameraDate(o2)))
                .forEach(ao -> add(ao, newRoot, providers, byKind, folders, unnamedFolders, uncertain));

        List<AlbumObject> children = newRoot instanceof ViewAlbumObject ? ((ViewAlbumObject) newRoot).safeGetChildren() : newRoot.getChildren();
        sortFolders(children);

        // Folders for uncertain and unnamed tags are created or moved after
        // sorting, so they end up last among their siblings.
        List<VirtualFolder> last = new ArrayList<>();
        // Uncertain folders go into the list before unnamed ones, so where both share a parent,
        // the unnamed folder ends up last.
        uncertain.forEach((parent, byName) -> last.add(uncertainFolder(parent, byName)));
        last.addAll(unnamedFolders);
        for (VirtualFolder f : last) {
            // For the root this is the list sorted above, which for a view is safeGetChildren().
            List<AlbumObject> siblings = f.getParent() == newRoot ? children : f.getParent().getChildren();
            // A folder is only moved if it is found among the siblings.
            if (siblings.remove(f)) {
                siblings.add(f);
            }
        }

        return newRoot;
    }

    /**
     * Creates the folder collecting uncertain tags under {@code parent}, with
     * one sub-folder per tag name. Its display name shows the number of files.
     */
    private static VirtualFolder uncertainFolder(VirtualFolder parent, Map<String, Set<AlbumObject>> byName) {
        // A set, so a file filed under several uncertain names counts once: one file with Ann and
        // Bo gives a count of 1.
        Set<AlbumObject> images = new HashSet<>();
        byName.values().forEach(images::addAll);
        String name = Msg.get("view.tagUncertain");
        // The count is only part of the display name, not of the folder name
        VirtualFolder folder = new CountingFolder(parent, name,
                images.size());
        parent.add(folder);

        // This map is fresh per uncertain folder, and the names in it are already case-unique.
        Map<String, VirtualFolder> subFolders = new HashMap<>();
        byName.entrySet().stream().sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER)).forEach(e -> {
            VirtualFolder sub = folder(folder, key(e.getKey()), e.getKey(), subFolders);
            e.getValue().forEach(sub::addFileOf);
        });
        return folder;
    }

    /**
     * Whether the album object lies inside a folder of uncertain tags.
     *
     * @param ao the album object
     * @return {@code true} if an ancestor is a folder of uncertain tags
     */
    public static boolean isForReview(AlbumObject ao) {
        // A null object, or one with no CountingFolder ancestor, gives false.
        for (AlbumObject p = ao == null ? null : ao.getParent(); p != null; p = p.getParent()) {
            if (p instanceof CountingFolder) {
                return true;
            }
        }
        return false;
    }

    /** The folder of uncertain tags, showing its file count in its display name. */
    private static final class CountingFolder extends VirtualFolder {

        private final int count;

        CountingFolder(VirtualFolder parent, String name, int count) {
            super(new VirtualDirectory(parent.getFile(), name), parent, parent.getFactory());
            this.count = count;
        }

        @Override
        public String getDisplayName() {
            return getName() + " (" + count + ")";
        }
    }

    private void add(AlbumObject ao, VirtualFolder root, List<TagProvider> providers, boolean byKind,
            Map<String, VirtualFolder> folders, Set<VirtualFolder> unnamedFolders,
            Map<VirtualFolder, Map<String, Set<AlbumObject>>> uncertain) {
        // Kept per file, so the same file never lands twice in one folder. For example, in flat
        // mode a tag "Ann" and a keyword "ann" share the key ann.
        Set<VirtualFolder> addedTo = new HashSet<>();
        for (TagProvider provider : providers) {
            List<Tag> tags = provider.getTags(ao, includeSuggestions);
            // Skipped before its kind folder is made, so a kind folder only exists if some file
            // has tags of that kind.
            if (tags.isEmpty()) {
                continue;
            }
            VirtualFolder parent = byKind ? folder(root, provider.getKind(), provider.getDisplayName(), folders) : root;
            String prefix = byKind ? provider.getKind() + "/" : "";
            boolean unnamed = false;
            for (Tag tag : tags) {
                if (tag.isUnnamed()) {
                    unnamed = true;
                    continue;
                }
                if (!tag.isConfident()) {
                    // Not confident enough for a folder of its own; collected
                    // under the uncertain folder instead.
                    Map<String, Set<AlbumObject>> byName = uncertain.computeIfAbsent(parent,
                            p -> new LinkedHashMap<>());
                    String name = tag.getName().trim();
                    for (String existing : byName.keySet()) {
                        if (existing.equalsIgnoreCase(name)) {
                            // Names differing only by case share one folder;
                            // keeps the first spelling seen.
                            name = existing;
                            break;
                        }
                    }
                    byName.computeIfAbsent(name, n -> new LinkedHashSet<>()).add(ao);
                    continue;
                }
                addOnce(ao, folder(parent, prefix + key(tag.getName()), tag.getName(), folders), addedTo);
            }
            if (unnamed && includeUnnamed) {
                // "\0" can never come out of key(), since trim strips it. The unnamed folder
                // therefore never shares a key with a named one.
                VirtualFolder f = folder(parent, prefix + "\0", provider.getUnnamedName(), folders);
                unnamedFolders.add(f);
                addOnce(ao, f, addedTo);
            }
        }
        if (includeKeywords) {
            // Unlike the provider folders, the keywords folder is created for every file, even one
            // without keywords.
            VirtualFolder parent = byKind ? folder(root, KEYWORDS_KIND, Msg.get("edit.keywords"), folders) : root;
            String prefix = byKind ? KEYWORDS_KIND + "/" : "";
            for (String keyword : ao.getKeywordSet()) {
                if (!keyword.trim().isEmpty()) {
                    addOnce(ao, folder(parent, prefix + key(keyword), keyword.trim(), folders), addedTo);
                }
            }
        }
    }

    /**
     * Key that folder names are compared and de-duplicated by, trimmed and lower
     * cased - two spellings that only differ by case must not end up in two
     * separate folders.
     */
    private static String key(String name) {
        // For example, " Ann " and "ANN" both give "ann". Locale.ROOT keeps the result independent
        // of the default locale.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** Adds {@code ao} to {@code folder}, unless it was already added to that folder. */
    private static void addOnce(AlbumObject ao, VirtualFolder folder, Set<VirtualFolder> addedTo) {
        if (addedTo.add(folder)) {
            folder.addFileOf(ao);
        }
    }

    private static VirtualFolder folder(VirtualFolder parent, String key, String name, Map<String, VirtualFolder> folders) {
        VirtualFolder folder = folders.get(key);
        if (folder == null) {
            // The first name seen for a key names the folder. Separators become '-', e.g. "AC/DC"
            // gives "AC-DC", so a name never adds a path level.
            String safe = name.replace('/', '-').replace('\\', '-');
            folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), safe), parent, parent.getFactory());
            parent.add(folder);
            folders.put(key, folder);
        }
        return folder;
    }

    private static long getCameraDate(AlbumObject ao) {
        long cameraDate = ao.getCameraDate();
        return cameraDate != 0 ? cameraDate : ao.getLastModified();
    }

    // --- Views rebuilt when tags change ---

    /** Views built by this transformer, rebuilt when tags change. */
    private static final Set<ViewAlbumObject> views = Collections.newSetFromMap(new WeakHashMap<>());

    /** Rechecks pending views a little while later, while they are still being built. */
    private static Timer retryTimer;

    static {
        // Registered once, when the class loads.
        TagProviders.addChangeListener(TagTransformer::tagsChanged);
    }

    private static void register(ViewAlbumObject view) {
        synchronized (views) {
            views.add(view);
        }
    }

    private static void tagsChanged() {
        List<ViewAlbumObject> snapshot;
        synchronized (views) {
            // Copied under the lock, so invalidate and fireModelChanged run without holding it.
            snapshot = new ArrayList<>(views);
        }
        boolean retry = false;
        for (ViewAlbumObject view : snapshot) {
            // A view still being built stays registered and is retried later.
            if (view.isBuilding()) {
                retry = true;
                continue;
            }
            synchronized (views) {
                // Dropped once rebuilt. Transforming the view again registers it anew.
                views.remove(view);
            }
            view.invalidate();
            view.fireModelChanged();
        }
        if (retry) {
            if (retryTimer == null) {
                // One shared one-shot timer. Each restart() moves the recheck to a second after
                // the latest change, and the timer fires on the event thread.
                retryTimer = new Timer(1000, e -> tagsChanged());
                retryTimer.setRepeats(false);
            }
            retryTimer.restart();
        }
    }

    @Override
    public TagTransformer copy() {
        // Copies all four settings that equals and hashCode compare.
        TagTransformer copy = new TagTransformer();
        copy.kinds = new ArrayList<>(kinds);
        copy.includeSuggestions = includeSuggestions;
        copy.includeUnnamed = includeUnnamed;
        copy.includeKeywords = includeKeywords;
        return copy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kinds, includeSuggestions, includeUnnamed, includeKeywords);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TagTransformer other = (TagTransformer) obj;
        return includeSuggestions == other.includeSuggestions
                && includeUnnamed == other.includeUnnamed
                && includeKeywords == other.includeKeywords
                && Objects.equals(kinds, other.kinds);
    }

    @Override
    public String toString() {
        // With the defaults this gives "TagTransformer[people] +uncertain +keywords".
        return "TagTransformer" + kinds
                + (includeSuggestions ? " +uncertain" : "")
                + (includeUnnamed ? " +unnamed" : "")
                + (includeKeywords ? " +keywords" : "");
    }
}
