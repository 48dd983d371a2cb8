package se.dradedex.imaging.exif;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.TimeZone;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * Formats camera data for album pages: dates in the album's date format, "1/250 s", "f/2.8",
 * "50 mm" and so on.
 */
public class ImageInfoFormatter {
	private DateFormat dateFormat = DateFormat.getDateTimeInstance();

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * The value of tag in dir as text, or null when dir lacks it. Dates are given in local time,
	 * as cameras store them.
	 */
	public String format(Directory dir, int tag) {
		if (dir == null || !dir.containsTag(tag)) {
			return null;
		}
		Rational r = dir.getRational(tag);
		switch (tag) {
		case ExifDirectoryBase.TAG_DATETIME:
		case ExifDirectoryBase.TAG_DATETIME_ORIGINAL:
		case ExifDirectoryBase.TAG_DATETIME_DIGITIZED:
			Date date = dir.getDate(tag, TimeZone.getDefault());
			return date != null ? dateFormat.format(date) : dir.getString(tag);
		case ExifDirectoryBase.TAG_EXPOSURE_TIME:
			if (r == null || r.isZero()) {
				break;
			}
			// Fractions of a second are shown as 1/n, e.g. 10/2500 gives "1/250 s"
			return (r.doubleValue() < 1 ? "1/" + Math.round(1 / r.doubleValue()) : number(r.doubleValue())) + " s";
		case ExifDirectoryBase.TAG_FNUMBER:
			return r != null ? "f/" + number(r.doubleValue()) : null;
		case ExifDirectoryBase.TAG_FOCAL_LENGTH:
			return r != null ? number(r.doubleValue()) + " mm" : null;
		case ExifDirectoryBase.TAG_SUBJECT_DISTANCE:
			// 0xFFFFFFFF means infinity, 0 unknown: the descriptor has words for those
			if (r == null || r.getNumerator() == 0xFFFFFFFFL || r.isZero()) {
				break;
			}
			return number(r.doubleValue()) + " m";
		case ExifDirectoryBase.TAG_X_RESOLUTION:
		case ExifDirectoryBase.TAG_Y_RESOLUTION:
			return r != null ? String.valueOf(Math.round(r.doubleValue())) : null;
		case ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH:
		case ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT:
		case ExifDirectoryBase.TAG_ISO_EQUIVALENT:
			return dir.getString(tag);
		default:
		}
		return dir.getDescription(tag);
	}

	/**
	 * The focal length as on a 35 mm camera, e.g. "75 mm": stored by the camera, or else worked
	 * out from the focal length and the size of the sensor (36 mm across on 35 mm film). Null
	 * when it cannot be known. ifd0 may be null.
	 */
	public String format35mmEq(ExifIFD0Directory ifd0, ExifSubIFDDirectory exif) {
		if (exif == null) {
			return null;
		}
		Integer eq = exif.getInteger(ExifDirectoryBase.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
		if (eq != null && eq > 0) {
			return eq + " mm";
		}
		Rational focal = exif.getRational(ExifDirectoryBase.TAG_FOCAL_LENGTH);
		Rational planeRes = exif.getRational(ExifDirectoryBase.TAG_FOCAL_PLANE_X_RESOLUTION);
		Integer width = exif.getInteger(ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH);
		Integer height = exif.getInteger(ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT);
		if (width == null && ifd0 != null) {
			width = ifd0.getInteger(ExifDirectoryBase.TAG_IMAGE_WIDTH);
		}
		if (focal == null || focal.isZero() || planeRes == null || planeRes.isZero() || width == null) {
			return null;
		}
		Integer unit = exif.getInteger(ExifDirectoryBase.TAG_FOCAL_PLANE_RESOLUTION_UNIT);
		// Resolution units: 2 inch (the default), 3 centimetre, 4 millimetre, 5 micrometre
		double unitMm = unit == null || unit == 2 ? 25.4 : unit == 3 ? 10 : unit == 4 ? 1 : unit == 5 ? 0.001 : 25.4;
		double longSide = Math.max(width, height != null ? height : 0);
		double sensorMm = longSide / planeRes.doubleValue() * unitMm;
		if (sensorMm <= 0) {
			return null;
		}
		return Math.round(focal.doubleValue() * 36 / sensorMm) + " mm";
	}

	private static String number(double d) {
		return new DecimalFormat("0.#").format(d);
	}
}
