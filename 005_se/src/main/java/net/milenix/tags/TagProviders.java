package net.milenix.tags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milenix.faces.FaceTagProvider;

import se.dradedex.milenix.AlbumObject;

/**
 * Holds the registered {@link TagProvider}s. The face provider is registered
 * by default; further providers can be added at runtime via
 * {@link #register(TagProvider)}.
 */
public final class TagProviders {

    /**
     * Copy-on-write, so get(), names() and all() can iterate while register() adds a provider on
     * another thread; each loop sees the list as it was when the loop began.
     */
    private static final List<TagProvider> providers = new CopyOnWriteArrayList<>();

    /** Listeners notified by {@link #fireChanged()}. */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    static {
        // built-in providers; more can be added via register()
        providers.add(new FaceTagProvider());
    }

    private TagProviders() {
    }

    /** All registered providers, in registration order. */
    public static List<TagProvider> all() {
        // A read-only view, not a copy: providers registered later still show up in it.
        return Collections.unmodifiableList(providers);
    }

    /**
     * The provider with the given {@linkplain TagProvider#getKind() kind},
     * or {@code null} if none is registered.
     */
    public static TagProvider get(String kind) {
        for (final TagProvider p : providers) {
            if (p.getKind().equals(kind)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Deduplicated names of the confident tags for {@code ao} across every
     * provider, in first-encountered order. Same as {@code names(ao, false)}.
     */
    public static List<String> names(AlbumObject ao) {
        return names(ao, false);
    }

    /**
     * Deduplicated (case-insensitive) tag names for {@code ao} across every
     * provider, in first-encountered order. When {@code confirmedOnly} is
     * {@code true} only confirmed tags count; otherwise confident tags do.
     */
    public static List<String> names(AlbumObject ao, boolean confirmedOnly) {
        final List<String> names = new ArrayList<>();
        // Names are compared case-insensitively, so "Anna" and "anna" count once and the spelling
        // met first is the one kept.
        final TreeSet<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (final TagProvider p : providers) {
            // Predicted tags are never asked for here, whatever confirmedOnly is.
            for (final Tag t : p.getTags(ao, false)) {
                // seen.add comes last, so a tag that fails the filter does not block a later
                // qualifying tag with the same name.
                if (t.getName() != null && (confirmedOnly ? t.isConfirmed() : t.isConfident()) && seen.add(t.getName())) {
                    names.add(t.getName());
                }
            }
        }
        return names;
    }

    /** Adds a provider. */
    public static void register(TagProvider provider) {
        providers.add(provider);
    }

    /** Registers a listener invoked whenever a change is announced
     *  (see {@link #fireChanged()}). */
    public static void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Removes a change listener. */
    public static void removeChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Tells every listener that the tag state changed, so UI can refresh. */
    public static void fireChanged() {
        // Listeners run on the calling thread, in registration order; adding or removing one
        // during the loop does not affect this pass.
        for (final Runnable listener : listeners) {
            listener.run();
        }
    }
}
