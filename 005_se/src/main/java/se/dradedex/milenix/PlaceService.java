/*
 * Turns GPS coordinates into place names through a web service and keeps the results in a map that
 * is loaded from, and saved to, a tab-separated file in the configuration directory. getPlace
 * rounds the coordinates into a language-tagged cache key and returns cached answers, including
 * remembered failures. Otherwise it calls lookupLocation, stores the result and schedules a save
 * one second later. load replaces the whole map, while save holds the map's lock during writing.
 * getInstance hands out one shared instance.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milenix.resty.web.RobustResty;
import net.milenix.resty.web.XMLResource;

import se.dradedex.util.DigestUtil;

/**
 * Class for reverse geocoding GPS coordinates to places using a REST web
 * service.
 *
 * Implemented as a singleton, and caching service, persisting to storage.
 *
 */
public class PlaceService {

	private static PlaceService theInstance;
	private static final String DB_NAME = "places-cache.txt";
	/**
	 * US symbols keep '.' as the decimal separator whatever the default locale; "0.###" rounds to
	 * three places and drops trailing zeros, so 18.100 becomes "18.1".
	 */
	private final DecimalFormat threeDec = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
	/**
	 * The place service's address: the system property milenix.placeService, by default the
	 * stand-in service on this machine (see the stubs module).
	 */
	private static final String ENDPOINT_URL = System.getProperty("milenix.placeService",
			"http://localhost:8585/integration/findNearbyPlace");
	private static final String SALT = "YOUR_SALT";

	public static class PlaceException extends Exception {
		public PlaceException(String message) {
			super(message);
		}
	}

	public static class Place implements Serializable, Comparable<Place> {

		public String name;
		public String region;
		public String iso2Country;

		/**
		 * Name and country must be non-empty, while region may be null.
		 */
		public Place(String name, String region, String country) {
			if (isEmpty(name) || isEmpty(country)) {
				throw new IllegalArgumentException("Illegal arguments to Location: '" + name + "' and '" + country + "'");
			}
			this.name = name;
			this.region = region;
			this.iso2Country = country;
		}

		/**
		 * ISO-2 country - region - place
		 */
		public String getName() {
			// For example, name "Solna", region "Stockholm" and country "SE" give "SE - Stockholm
			// - Solna"; compareTo sorts on this, so by country, then region, then name.
			return iso2Country + " - " + (region != null ? region + " - " : "") + name;
		}

		@Override
		public String toString() {
			return name + ", " + (region != null ? region + ", " : "") + iso2Country;
		}

		private boolean isEmpty(String s) {
			return s == null || s.length() == 0;
		}

		@Override
		public int compareTo(Place o) {
			return getName().compareTo(o.getName());
		}
	}
	/**
	 * Maps a key to a Place, or to null when the service could not name the location; containsKey
	 * tells such negative hits apart from keys never looked up.
	 */
	private Map<String, Place> db = Collections.synchronizedMap(new HashMap<>());
	private final RobustResty resty = new RobustResty();
	private ScheduledFuture delayedSave;

	public PlaceService() {

		// An IOException, such as a missing file on first run, is ignored and leaves an empty
		// cache.
		try {
			load();
		} catch (IOException e) {
		}
	}

	public void load() throws IOException {
		db = Collections.synchronizedMap(new HashMap<>());
		File f = new File(MiniConfig.getMiniConfig().configDir, DB_NAME);

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				// Line format is key, name, region, country separated by tabs; a shorter line
				// becomes a negative hit for its first token.
				String[] tokens = line.split("\t");
				if (tokens.length >= 4) {
					db.put(tokens[0], new Place(tokens[1], tokens[2], tokens[3]));
				} else
					db.put(tokens[0], null);
			}
		}
	}

	/**
	 * Cancelling the pending task means a burst of cache misses ends in a single write, one second
	 * after the last miss.
	 */
	private void scheduleSave() {
		if (delayedSave != null)
			delayedSave.cancel(false);

		delayedSave = MileNixUtilities.schedule(() -> {
			try {
				save();
			} catch (IOException ex) {
				Logger.getLogger(PlaceService.class.getName()).log(Level.SEVERE, null, ex);
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}

	private synchronized void save() throws IOException {

		File f = new File(MiniConfig.getMiniConfig().configDir, DB_NAME);

		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {

			// A local reference keeps the same map locked and iterated even if load swaps in a new
			// one; iterating a synchronized map requires holding its lock.
			Map<String, Place> current = db;
			synchronized (current) {
				for (Map.Entry<String, Place> e : current.entrySet()) {
					if (e.getValue() != null) {
						out.println(e.getKey() + "\t" + e.getValue().name + "\t" + e.getValue().region + "\t" + e.getValue().iso2Country);
					} else
						out.println(e.getKey());

				}
			}
		}
	}

	/**
	 * Build the lookup key for the cache
	 */
	private String toKey(String gpsLocation, boolean useLocalNames) {
		// The prefix keeps names in different languages apart: "local:" for local names, otherwise
		// the default language plus a colon, and nothing for English. Example: "59.32938,18.06871"
		// with local names gives "local:59.329,18.069".
		String lang;
		if (useLocalNames) {
			lang = "local:";
		} else {
			lang = Locale.getDefault().getLanguage();
			if ("en".equals(lang)) {
				lang = "";
			} else {
				lang = lang + ":";
			}
		}

		String[] tokens = gpsLocation.split(",");
		double lat = Double.parseDouble(tokens[0]);
		double lng = Double.parseDouble(tokens[1]);

		return (lang + threeDec.format(lat) + "," + threeDec.format(lng));
	}

	private String toGpsLocation(String key) {
		// Strips the prefix so the lookup uses the rounded coordinates from the key, and every
		// point sharing a key gets the same answer.
		int colonIndex = key.indexOf(':');
		if (colonIndex >= 0) {
			return key.substring(colonIndex + 1);
		} else
			return key;
	}

	/**
	 * Get the place for the AlbumObject's GPS location
	 */
	public Place getPlace(AlbumObject ao) {
		return getPlace(ao, true);
	}

	public Place getPlace(AlbumObject ao, boolean useLocalNames) {
		try {
			String loc = ao.getGpsLocation();
			if (loc == null) {
				return null;
			}
			return getPlace(loc, useLocalNames);
		} catch (IOException ex) {
			Logger.getLogger(PlaceService.class.getName()).log(Level.FINE, null, ex);
			return null;
		}
	}

	/**
	 * Get the place for the GPS location
	 */
	public Place getPlace(String gpsLocation) throws IOException {
		return getPlace(gpsLocation, true);
	}

	public Place getPlace(String gpsLocation, boolean useLocalNames) throws IOException {
		String key = toKey(gpsLocation, useLocalNames);
		Place loc = db.get(key);

		// A null from get is either a negative hit or a miss; only a miss triggers the lookup.
		if (loc == null && !db.containsKey(key)) {
			if (MileNix.logger.isLoggable(Level.FINE)) {
				System.out.println("Place service: Cache miss looking up " + key + ". Cache size: " + db.size());
			}
			// Not in the cache; look up
			try {
				// An IOException leaves before the put, so nothing is cached and the lookup is
				// retried on the next call.
				loc = lookupLocation(toGpsLocation(key), useLocalNames);
				db.put(key, loc);
			} catch (PlaceException ex) {
				// Place not found; keep the negative hit
				db.put(key, null);
			}

			scheduleSave();
		}
		return loc;
	}

	public static synchronized PlaceService getInstance() {
		if (theInstance == null) {
			theInstance = new PlaceService();
		}
		return theInstance;
	}

	public Place lookupLocation(String gpsLocation, boolean useLocalNames) throws IOException, PlaceException {

		// Expects "lat,lng" in decimal degrees.
		String[] tokens = gpsLocation.split(",");
		double lat = Double.parseDouble(tokens[0]);
		double lng = Double.parseDouble(tokens[1]);
		return lookupLocation(lat, lng, useLocalNames);
	}

	public Place lookupLocation(double lat, double lng, boolean useLocalNames) throws IOException, PlaceException {

		// Unlike the cache key, English is sent as its language code here.
		String lang = useLocalNames ? "local" : Locale.getDefault().getLanguage();

		// The hash is DigestUtil.md5 over SALT, lat, lng and SALT, built from the same number text
		// as the query parameters.
		String url = ENDPOINT_URL
				+ "?lat=" + lat
				+ "&lng=" + lng
				+ "&lang=" + lang
				+ "&username=YOUR_USERNAME"
				+ "&style=full"
				+ "&hash=" + DigestUtil.md5(SALT + lat + lng + SALT);

		XMLResource xmlRes = resty.xml(url);

		try {
			String message = (String) xmlRes.get("//status/@message", String.class);
			// A non-empty status message becomes a PlaceException, which getPlace caches as a
			// negative hit.
			if (message.length() > 0) {
				throw new PlaceException(message);
			} else {
				String name = (String) xmlRes.get("//name", String.class);
				String cc = (String) xmlRes.get("//countryCode", String.class);
				String region = (String) xmlRes.get("//region", String.class);
				// A blank region falls back to adminName1.
				if (region.isBlank()) {
					region = (String) xmlRes.get("//adminName1", String.class);
				}
				return new Place(name, region, cc);
			}
		} catch (PlaceException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure, including Place's IllegalArgumentException for an empty name or
			// country code, becomes an IOException, which getPlace does not cache.
			throw new IOException(ex);
		}
	}
}
