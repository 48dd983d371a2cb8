package se.dradedex.milenix;

import net.milenix.util.CaseInsensitiveHashMap;

/**
 * A folder's children by key, matched regardless of case.
 */
public class NameMap extends CaseInsensitiveHashMap<AlbumObject> {
}
