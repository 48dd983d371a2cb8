package net.milenix.tags;

import java.util.List;

import se.dradedex.milenix.AlbumObject;

/**
 * A source of {@link Tag}s for media objects. Each provider is identified by
 * its {@linkplain #getKind() kind}.
 */
public interface TagProvider {

    /**
     * Identifier of this provider, used to look it up in {@link TagProviders#get(String)}.
     */
    String getKind();

    /**
     * Human-facing name of this group of tags.
     */
    String getDisplayName();

    /**
     * Name used for tags of this provider that have no name.
     */
    String getUnnamedName();

    /**
     * The tags this provider has for {@code ao}.
     *
     * @param ao                the media object
     * @param includePredicted  whether to include predicted tags
     * @return the tags
     */
    List<Tag> getTags(AlbumObject ao, boolean includePredicted);
}
