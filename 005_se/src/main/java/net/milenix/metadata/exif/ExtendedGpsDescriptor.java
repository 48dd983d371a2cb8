package net.milenix.metadata.exif;

import java.text.DecimalFormat;

import com.drew.lang.Rational;
import com.drew.metadata.exif.GpsDescriptor;
import com.drew.metadata.exif.GpsDirectory;

/**
 * GPS descriptions for album texts.
 */
public class ExtendedGpsDescriptor extends GpsDescriptor {

	public ExtendedGpsDescriptor(GpsDirectory directory) {
		super(directory);
	}

	/**
	 * The altitude in metres, negative below sea level, e.g. "-12.5 metres".
	 */
	@Override
	public String getGpsAltitudeDescription() {
		Rational altitude = _directory.getRational(GpsDirectory.TAG_ALTITUDE);
		if (altitude == null) {
			return null;
		}
		Integer ref = _directory.getInteger(GpsDirectory.TAG_ALTITUDE_REF);
		double metres = (ref != null && ref == 1 ? -1 : 1) * altitude.doubleValue();
		return new DecimalFormat("0.#").format(metres) + " metres";
	}

	/**
	 * Reads an XMP GPS coordinate, "DDD,MM.mmk" or "DDD,MM,SSk" with k one of N, S, E or W, as
	 * decimal degrees, negative for south and west: "59,19.8N" gives 59.33. A plain decimal
	 * number is read as it is. Null for text that is no coordinate.
	 */
	public static Double formatDouble(String coordinate) {
		String s = coordinate.trim();
		if (s.isEmpty()) {
			return null;
		}
		char ref = Character.toUpperCase(s.charAt(s.length() - 1));
		double sign = 1;
		if ("NSEW".indexOf(ref) >= 0) {
			sign = ref == 'S' || ref == 'W' ? -1 : 1;
			s = s.substring(0, s.length() - 1);
		}
		try {
			String[] parts = s.split(",");
			double degrees = Double.parseDouble(parts[0].trim());
			if (parts.length > 1) {
				degrees += Double.parseDouble(parts[1].trim()) / 60;
			}
			if (parts.length > 2) {
				degrees += Double.parseDouble(parts[2].trim()) / 3600;
			}
			return sign * degrees;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
