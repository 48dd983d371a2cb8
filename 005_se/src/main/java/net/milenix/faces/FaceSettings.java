package net.milenix.faces;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Config;

/**
 * The per-project face settings stored in the properties of the project root.
 * <ul>
 * <li>{@code faceRecognition}: {@code on} or {@code off}, absent means inherit the
 * global {@link Config#isFaceAnalysis() analysis setting}</li>
 * <li>{@code faceMatchLevel}: match level, 0 to 3, default 1</li>
 * <li>{@code faceMinSize}: minimum detection size in percent, 0 to 50, default 5</li>
 * </ul>
 * Values are cached per root file and only invalidated by this class's own
 * set calls. Changes fire {@link #addChangeListener listeners}.
 */
public final class FaceSettings {

	public static final String ENABLED = "faceRecognition";
	public static final String MATCH_LEVEL = "faceMatchLevel";
	public static final String MIN_SIZE = "faceMinSize";

	private static final String ON = "on";
	private static final String OFF = "off";

	/** The number of match levels, 0..3. */
	public static final int LEVELS = 4;
	public static final int DEFAULT_MATCH_LEVEL = 1;

	/** Presets for the minimum detection size, in percent. */
	public static final int[] MIN_SIZES = { 0, 2, 5, 10, 20 };
	public static final int DEFAULT_MIN_SIZE = 5;

	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	/** Cached per-root values (root file → values), valid until this class's own set calls. */
	private static final Map<File, Values> cache = new HashMap<>();

	private static final class Values {
		final Boolean enabled;
		final int matchLevel;
		final int minSize;

		Values( Boolean enabled, int matchLevel, int minSize ) {
			this.enabled = enabled;
			this.matchLevel = matchLevel;
			this.minSize = minSize;
		}
	}

	private FaceSettings() {
	}

	/**
	 * A null root gets fresh defaults. A root with no file is read from its properties on every
	 * call and never cached.
	 */
	private static Values values( AlbumObject root ) {
		if ( root == null )
			return new Values( null, DEFAULT_MATCH_LEVEL, DEFAULT_MIN_SIZE );
		File key = key( root );
		synchronized ( cache ) {
			Values v = key == null ? null : cache.get( key );
			if ( v != null )
				return v;
			AlbumObjectProperties props = root.getProperties();
			Object enabled = props.get( ENABLED );
			// Any value other than "on" or "off" reads as absent, meaning inherit. Stored numbers
			// are clamped on read: match level 7 reads as 3, minimum size -1 as 0.
			v = new Values(
				ON.equals( enabled ) ? Boolean.TRUE : OFF.equals( enabled ) ? Boolean.FALSE : null,
				clamp( intValue( props.get( MATCH_LEVEL ), DEFAULT_MATCH_LEVEL ), 0, LEVELS - 1 ),
				clamp( intValue( props.get( MIN_SIZE ), DEFAULT_MIN_SIZE ), 0, 50 ) );
			if ( key != null )
				cache.put( key, v );
			return v;
		}
	}

	/** The cache key: the root's absolute file, or null if it has none. */
	private static File key( AlbumObject root ) {
		File f = root.getFile();
		return f == null ? null : f.getAbsoluteFile();
	}

	/** A non-number falls back to the default. */
	private static int intValue( Object o, int def ) {
		// Fractions are truncated, so 2.9 gives 2. A string such as "3" is not a Number and gives
		// the default.
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	private static int clamp( int v, int min, int max ) {
		return Math.max( min, Math.min( max, v ) );
	}

	/**
	 * The explicit enable setting: {@code Boolean.TRUE} or {@code FALSE} if set,
	 * null if absent (inherit the global {@link Config#isFaceAnalysis()}).
	 */
	public static Boolean getEnabledSetting( AlbumObject root ) {
		return values( root ).enabled;
	}

	/** Resolved enable state: the project setting, falling back to the global default. */
	public static boolean isEnabled( AlbumObject root ) {
		// Without a project this is always false, whatever the global default.
		if ( root == null )
			return false;
		Boolean set = values( root ).enabled;
		return set != null ? set : Config.getConfig().isFaceAnalysis();
	}

	/** Sets the project setting; null removes it, so the project inherits the global default. */
	public static void setEnabled( AlbumObject root, Boolean enabled ) {
		if ( enabled == null )
			remove( root, ENABLED );
		else
			put( root, ENABLED, enabled ? ON : OFF );
	}

	/** Match level, 0 to 3; the default is 1. */
	public static int getMatchLevel( AlbumObject root ) {
		return values( root ).matchLevel;
	}

	public static void setMatchLevel( AlbumObject root, int level ) {
		// Clamped before storing, so setMatchLevel( 9 ) stores 3.
		put( root, MATCH_LEVEL, clamp( level, 0, LEVELS - 1 ) );
	}

	/** Minimum detection size in percent, 0 to 50; the default is 5. */
	public static int getMinSize( AlbumObject root ) {
		return values( root ).minSize;
	}

	public static void setMinSize( AlbumObject root, int percent ) {
		put( root, MIN_SIZE, clamp( percent, 0, 50 ) );
	}

	/** Sets a property; equal values are no-ops (no save, no listeners). */
	private static void put( AlbumObject root, String key, Object value ) {
		if ( root == null )
			return;
		AlbumObjectProperties props = root.getProperties();
		// The value is never null here. Equal means equals() on the stored object, so a value of
		// another type counts as a change.
		if ( value.equals( props.get( key ) ) )
			return;
		props.put( key, value );
		// Saved before changed() clears the cache and runs the listeners, so a listener reading
		// back sees the new value.
		props.save();
		changed( root );
	}

	private static void remove( AlbumObject root, String key ) {
		if ( root == null )
			return;
		AlbumObjectProperties props = root.getProperties();
		if ( props.get( key ) == null )
			return;
		props.remove( key );
		props.save();
		changed( root );
	}

	private static void changed( AlbumObject root ) {
		File key = key( root );
		synchronized ( cache ) {
			if ( key != null )
				cache.remove( key );
		}
		// Listeners run on the caller's thread, outside the cache lock. The copy-on-write list
		// lets a listener remove itself while they run.
		listeners.forEach( Runnable::run );
	}

	public static void addChangeListener( Runnable l ) {
		listeners.add( l );
	}

	public static void removeChangeListener( Runnable l ) {
		listeners.remove( l );
	}

}
