package net.milenix.faces;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.awt.Dimension;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.XmpManager;

/**
 * Reads and writes the face regions stored in the XMP metadata of a photo:
 * MWG region lists and Microsoft Photo region lists.
 * <p>
 * When syncing with the face list:
 * - Existing rectangle regions are paired with the faces and only updated where the name,
 *   type or description changed, or where a manual face was moved.
 * - Faces without a matching region are appended, regions without a matching face are
 *   removed when requested.
 * - Point and circle regions are never touched.
 * <p>
 * MWG regions may be stored in upright or in raw coordinates, which is detected per file.
 * Microsoft Photo regions are treated as raw coordinates.
 */
public final class XmpFaceRegions {
	public static final String MWG_RS_NS = "http://www.metadataworkinggroup.com/schemas/regions/";
	public static final String STDIM_NS = "http://ns.adobe.com/xap/1.0/sType/Dimensions#";
	public static final String STAREA_NS = "http://ns.adobe.com/xmp/sType/Area#";
	public static final String MS_PHOTO_NS = "http://ns.microsoft.com/photo/1.2/";

	private static final String MWG_LIST = "mwg-rs:Regions/mwg-rs:RegionList";
	private static final String MWG_DIMS = "mwg-rs:Regions/mwg-rs:AppliedToDimensions";
	private static final String MS_LIST = "MP:RegionInfo/MPRI:Regions";

	public static final String FACE_TYPE = "Face";

	/**
	 * Source of the detected faces, used to tell which orientation the regions of a 180 degree rotated image use.
	 */
	static volatile Function<AlbumObject, List<Face>> detectedFaces = ao -> Collections.emptyList();

	/** Minimum match score for regions of the same kind */
	static final float SAME_IOU = 0.3f;

	/** The formatter is kept (and synchronized) because it is not thread safe */
	private static final DecimalFormat FORMAT = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	static {
		XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
		try {
			registry.registerNamespace(MWG_RS_NS, "mwg-rs");
			registry.registerNamespace(STDIM_NS, "stDim");
			registry.registerNamespace(STAREA_NS, "stArea");
		} catch (XMPException ex) {
			// A failed registration is only logged, and later path lookups with these prefixes may
			// then fail.
			System.err.println("Could not register XMP region namespaces: " + ex);
		}
	}

	/** The file format of the regions */
	enum Source {MWG, MS}

	/** The shape of a region */
	public enum Shape {RECTANGLE, CIRCLE, POINT}

	/**
	 * A region read from the XMP metadata, with normalized left/top coordinates and size.
	 */
	public static final class Region {
		private final String name, type, description;
		private final float x, y, w, h;
		private final Shape shape;
		final Source source;
		/** The 1-based array index of the region in the region list of its source */
		final int index;

		Region(String name, String type, float x, float y, float w, float h, Source source, int index) {
			// A region without a positive width and height becomes a point.
			this(name, type, null, x, y, w, h, w > 0 && h > 0 ? Shape.RECTANGLE : Shape.POINT, source, index);
		}

		/**
		 * @param x     left border, for points the point x
		 * @param y     top border, for points the point y
		 * @param w     rectangle: width, circle: diameter, point: 0
		 * @param h     rectangle: height, circle: diameter, point: 0
		 */
		Region(String name, String type, String description, float x, float y, float w, float h, Shape shape, Source source, int index) {
			// Blank text is stored as null so comparisons treat empty and missing alike.
			this.name = name == null || name.trim().isEmpty() ? null : name.trim();
			this.type = type == null || type.trim().isEmpty() ? null : type.trim();
			this.description = description == null || description.trim().isEmpty() ? null : description.trim();
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.shape = shape;
			this.source = source;
			this.index = index;
		}

		/**
		 * @return The trimmed description of the region or null when there is none
		 */
		public String description() {
			return description;
		}

		/**
		 * @return Shape of this region, Rectangle, Circle or Point (without an area)
		 */
		public Shape shape() {
			return shape;
		}

		/**
		 * @param f The face to compare with
		 * @return True if both have the same kind (person region compared to a detected face, other types compared literally)
		 */
		boolean sameKind(Face f) {
			// The type is non-null here, because isPerson is true for a null type.
			return isPerson() ? f.isFace() : type.equalsIgnoreCase(f.type());
		}

		/**
		 * @return Trimmed name of this region or null when there is none
		 */
		public String name() {
			return name;
		}

		/**
		 * @return Name of the region type
		 */
		public String type() {
			return type;
		}

		/**
		 * @return Normalized x value of the left border
		 */
		public float x() {
			return x;
		}

		/**
		 * @return Normalized y value of the top border
		 */
		public float y() {
			return y;
		}

		/**
		 * @return Normalized width of this region
		 */
		public float w() {
			return w;
		}

		/**
		 * @return Normalized height of this region
		 */
		public float h() {
			return h;
		}

		/**
		 * @return True if the region has a positive width and height (not a point)
		 */
		public boolean hasArea() {
			return w > 0 && h > 0;
		}

		/**
		 * @return True if this is a person region (face or unset/empty type)
		 */
		public boolean isPerson() {
			return type == null || type.trim().isEmpty() || FACE_TYPE.equalsIgnoreCase(type.trim());
		}

		/**
		 * @return The iou (intersection/union) of this and the given face, 0 for points
		 */
		public float overlap(Face face) {
			return hasArea() ? Exemplar.iou(x, y, w, h, face.x(), face.y(), face.w(), face.h()) : 0;
		}

		/**
		 * @return True if the face center is within this region
		 */
		public boolean contains(Face face) {
			float cx = face.x() + face.w() / 2, cy = face.y() + face.h() / 2;
			return hasArea() && cx >= x && cx <= x + w && cy >= y && cy <= y + h;
		}

		@Override
		public String toString() {
			return "Region[" + name + " " + type + " " + shape + " " + x + "," + y + " " + w + "x" + h + (description == null ? "" : " \"" + description + "\"") + "]";
		}
	}

	private XmpFaceRegions() {
	}

	/**
	 * Read all regions from the XMP metadata of the given object, rotated by the object's orientation
	 * when they are stored in raw coordinates
	 * @param ao The album object
	 * @return The regions found, can be empty but not null
	 */
	public static List<Region> read(AlbumObject ao) {
		XmpManager mgr = ao.getXmpManager();
		if (mgr == null)
			return Collections.emptyList();
		try {
			XMPMeta meta = mgr.getXMPMeta();
			List<Region> mwg = readMWG(meta);
			if (!mwg.isEmpty())
				return isUpright(ao, meta, mwg) ? mwg : rotate(mwg, ao.getOrientation().getAngle());
			if (meta.doesPropertyExist(MS_PHOTO_NS, MS_LIST))
				return rotate(readMS(meta), ao.getOrientation().getAngle());
			return Collections.emptyList();
		} catch (XMPException | RuntimeException ex) {
			return Collections.emptyList();
		}
	}

	/**
	 * Read the distinct names of the person regions from the XMP metadata of the given object
	 * @param ao The album object
	 * @return The names of the persons, can be empty but not null
	 */
	public static List<String> personNames(AlbumObject ao) {
		List<String> names = new ArrayList<>();
		// Names keep their first-seen order, and duplicates are compared case-sensitively.
		for (Region r : read(ao))
			if (r.name() != null && r.isPerson() && !names.contains(r.name()))
				names.add(r.name());
		return names;
	}

	private static List<Region> readMWG(XMPMeta meta) throws XMPException {
		List<Region> result = new ArrayList<>();
		if (!meta.doesPropertyExist(MWG_RS_NS, MWG_LIST))
			return result;
		int count = meta.countArrayItems(MWG_RS_NS, MWG_LIST);
		for (int i = 1; i <= count; i++) {
			String item = MWG_LIST + "[" + i + "]";
			String name = string(meta, MWG_RS_NS, item + "/mwg-rs:Name");
			String type = string(meta, MWG_RS_NS, item + "/mwg-rs:Type");
			String description = string(meta, MWG_RS_NS, item + "/mwg-rs:Description");
			Double x = number(meta, MWG_RS_NS, item + "/mwg-rs:Area/stArea:x");
			Double y = number(meta, MWG_RS_NS, item + "/mwg-rs:Area/stArea:y");
			Double d = number(meta, MWG_RS_NS, item + "/mwg-rs:Area/stArea:d");
			Double w = number(meta, MWG_RS_NS, item + "/mwg-rs:Area/stArea:w");
			Double h = number(meta, MWG_RS_NS, item + "/mwg-rs:Area/stArea:h");
			// Items without a center are skipped, but i still advances, so index stays the
			// position in the XMP array.
			if (x == null || y == null)
				continue;
			if (w != null && h != null)
				result.add(new Region(name, type, description, (float) (x - w / 2), (float) (y - h / 2), w.floatValue(), h.floatValue(), Shape.RECTANGLE, Source.MWG, i));
			else if (d != null)
				result.add(new Region(name, type, description, (float) (x - d / 2), (float) (y - d / 2), d.floatValue(), d.floatValue(), Shape.CIRCLE, Source.MWG, i));
			else
				result.add(new Region(name, type, description, x.floatValue(), y.floatValue(), 0, 0, Shape.POINT, Source.MWG, i));
		}
		return result;
	}

	private static List<Region> readMS(XMPMeta meta) throws XMPException {
		List<Region> result = new ArrayList<>();
		int count = meta.countArrayItems(MS_PHOTO_NS, MS_LIST);
		for (int i = 1; i <= count; i++) {
			String item = MS_LIST + "[" + i + "]";
			String rect = string(meta, MS_PHOTO_NS, item + "/MPReg:Rectangle");
			String name = string(meta, MS_PHOTO_NS, item + "/MPReg:PersonDisplayName");
			if (rect == null)
				continue;
			// Some writers store the rectangle with comma decimals, like "0,25, 0,3, 0,1, 0,2". A
			// comma followed by a space is taken as the separator and a bare comma as the decimal
			// point, giving "0.25,0.3,0.1,0.2". A string that already has a dot is left alone.
			if (rect.contains(", ") && !rect.contains("."))
				rect = rect.replaceAll(", ", "@").replaceAll(",", ".").replaceAll("@", ",");
			String[] c = rect.replace(" ", "").split(",");
			if (c.length < 4)
				continue;
			try {
				result.add(new Region(name, FACE_TYPE, Float.parseFloat(c[0]), Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3]), Source.MS, i));
			} catch (NumberFormatException ex) {
				// ignore malformed entries
			}
		}
		return result;
	}

	/**
	 * @return True if the regions use the upright (rotated) coordinates rather than the raw coordinates
	 */
	private static boolean isUpright(AlbumObject ao, XMPMeta meta, List<Region> mwg) {
		// A 180 degree turn keeps the aspect ratio, so the applied-to dimensions can't show the
		// base. Instead the regions are scored against the detected faces both as stored and
		// turned back by 180. Without detected faces the regions count as raw.
		if (normalize(ao.getOrientation().getAngle()) == 180) {
			List<Face> faces = detectedFaces.apply(ao);
			return !faces.isEmpty() && matchScore(mwg, faces) > matchScore(rotate(mwg, 180), faces);
		} else {
			Double iw = number(meta, MWG_RS_NS, MWG_DIMS + "/stDim:w"), ih = number(meta, MWG_RS_NS, MWG_DIMS + "/stDim:h");
			if (iw == null || ih == null)
				return false;
			try {
				Dimension raw = ao.getImageInfo().getSize();
				// For 90 and 270 degrees the stored dimensions are upright when their aspect
				// differs from the raw image size. At 0 degrees, or for a square image, this is
				// false, which is harmless because the rotation is the identity there.
				return (iw > ih) != (raw.width > raw.height);
			} catch (IOException | RuntimeException ex) {
				return false;
			}
		}
	}

	private static float matchScore(List<Region> regions, List<Face> faces) {
		float sum = 0;
		for (Region r : regions) {
			float best = 0;
			for (Face f : faces)
				best = Math.max(best, match(r, f));
			sum += best;
		}
		return sum;
	}

	/**
	 * @return Match quality for a region and a mileNix face: 0 no match, larger is better.
	 * Same kind compared over iou with a fallback for regions containing the face center,
	 * different kind only matched over a very strict (0.9) iou when retyping is allowed
	 */
	static float match(Region r, Face f) {
		return match(r, f, false);
	}

	private static float match(Region r, Face f, boolean allowRetype) {
		if (r.shape() == Shape.POINT)
			return 0;
		if (!r.sameKind(f))
			return allowRetype ? (r.overlap(f) >= 0.9f ? r.overlap(f) : 0) : 0;
		float score = r.overlap(f);
		// A large region around a small face can have a low iou. If it contains the face center it
		// is lifted to the threshold, so it still matches, but only just.
		if (score < SAME_IOU && r.contains(f))
			score = SAME_IOU;
		return score >= SAME_IOU ? score : 0;
	}

	/**
	 * @return The person region with an area best matching the given face, null when there is none
	 */
	static Region bestMatch(List<Region> regions, Face face) {
		Region best = null;
		float bestScore = 0;
		for (Region r : regions) {
			// Only person regions with an area can be returned, so circles and rectangles qualify
			// but points never do.
			if (!r.isPerson() || !r.hasArea())
				continue;
			float score = match(r, face);
			if (score > bestScore) {
				best = r;
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * @return For each region, the index of the matching face or -1 when unmatched. Best matches claim faces first
	 */
	static int[] pair(List<Region> regions, List<Face> faces) {
		return pair(regions, faces, false);
	}

	private static int[] pair(List<Region> regions, List<Face> faces, boolean allowRetype) {
		int[] result = new int[regions.size()];
		Arrays.fill(result, -1);
		boolean[] used = new boolean[faces.size()];
		List<float[]> candidates = new ArrayList<>();
		for (int r = 0; r < regions.size(); r++)
			for (int f = 0; f < faces.size(); f++) {
				float score = match(regions.get(r), faces.get(f), allowRetype);
				if (score > 0)
					candidates.add(new float[]{score, r, f});
			}
		// The sort is descending and stable, so equal scores keep region-then-face order. Each
		// region and each face is claimed at most once by the highest remaining score. With
		// regions A, B and face F scored 0.8 and 0.5, A gets F and B stays unmatched even if no
		// other face fits B.
		candidates.sort((a, b) -> Float.compare(b[0], a[0]));
		for (float[] c : candidates) {
			int r = (int) c[1], f = (int) c[2];
			if (result[r] < 0 && !used[f]) {
				result[r] = f;
				used[f] = true;
			}
		}
		return result;
	}

	/**
	 * A FNV-1a hash of the regions
	 * @param regions The regions
	 * @return The hash, never zero
	 */
	public static long stamp(List<Region> regions) {
		// These are the 64-bit FNV offset basis and prime. The hash runs over UTF-16 chars, not
		// bytes.
		long h = 0xcbf29ce484222325L;
		StringBuilder sb = new StringBuilder();
		for (Region r : regions)
			sb.append(r.name).append('|').append(r.type).append('|').append(r.description).append('|').append(r.shape).append('|').append(r.x).append(',').append(r.y).append(',').append(r.w).append(',').append(r.h).append('\n');
		for (char c : sb.toString().toCharArray()) {
			h ^= c;
			h *= 0x100000001b3L;
		}
		// Zero is mapped to 1 so the result is never zero. Null fields hash as the text "null",
		// and floats hash as their decimal text.
		return h == 0 ? 1 : h;
	}

	/**
	 * Update, create and remove regions in the XMP metadata to match the given faces.
	 * Faces go to the MWG list (only non-face regions when the file has only Microsoft Photo regions)
	 * and, when the file has Microsoft Photo regions, face regions also go to that list.
	 * Empty region structures left behind are removed.
	 *
	 * @param ao           The album object
	 * @param faces        The faces to write
	 * @param names        The names of the faces, parallel with the faces
	 * @param removeOthers True to remove rectangle regions without a matching face
	 * @return The number of regions created, updated or removed, 0 when the metadata did not change
	 * @throws IOException If the metadata could not be read or written
	 */
	public static int sync(AlbumObject ao, List<Face> faces, List<String> names, boolean removeOthers) throws IOException {
		XmpManager mgr = ao.getXmpManager();
		if (mgr == null)
			throw new IOException("Can't write XMP metadata to " + ao.getFile());
		try {
			XMPMeta meta = mgr.getXMPMeta();
			List<Region> mwg = readMWG(meta);
			// An MS-only file keeps its faces in the MS list alone. Only non-face regions are
			// written to MWG, because the MS list holds no types.
			boolean hasMS = meta.doesPropertyExist(MS_PHOTO_NS, MS_LIST), msOnly = hasMS && mwg.isEmpty();
			// Empty MWG lists count as raw, so new regions go into a file without MWG regions in
			// raw coordinates. Upright files keep their base, with a write angle of 0.
			boolean upright = !mwg.isEmpty() && isUpright(ao, meta, mwg);
			int angle = ao.getOrientation().getAngle(), mwgAngle = upright ? 0 : angle;
			Dimension raw = ao.getImageInfo().getSize();
			List<Face> toMWG = new ArrayList<>(), toMS = new ArrayList<>();
			List<String> mwgNames = new ArrayList<>(), msNames = new ArrayList<>();
			// names must be at least as long as faces, since both are read by the same index.
			for (int i = 0; i < faces.size(); i++) {
				Face f = faces.get(i);
				if (!msOnly || !f.isFace()) {
					toMWG.add(f);
					mwgNames.add(names.get(i));
				}
				if (hasMS && f.isFace()) {
					toMS.add(f);
					msNames.add(names.get(i));
				}
			}
			// Order inside each list matters. Updates run while the read indices are still valid.
			// Deletions run next in descending index order, and appends come last so they use the
			// shrunken count.
			int changes = syncList(meta, Source.MWG, rotate(mwg, mwgAngle), toMWG, mwgNames, removeOthers, mwgAngle, raw);
			if (hasMS)
				changes += syncList(meta, Source.MS, rotate(readMS(meta), angle), toMS, msNames, removeOthers, angle, raw);
			// Emptied lists are dropped together with their parent structure, so no empty region
			// block is left behind.
			if (meta.doesPropertyExist(MWG_RS_NS, MWG_LIST) && meta.countArrayItems(MWG_RS_NS, MWG_LIST) == 0)
				meta.deleteProperty(MWG_RS_NS, "mwg-rs:Regions");
			if (hasMS && meta.countArrayItems(MS_PHOTO_NS, MS_LIST) == 0)
				meta.deleteProperty(MS_PHOTO_NS, "MP:RegionInfo");
			if (changes > 0)
				mgr.save();
			return changes;
		} catch (XMPException ex) {
			throw new IOException("Could not write regions to " + ao.getFile() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Remove all person regions from the MWG list and all Microsoft Photo regions from the metadata of the file
	 * (MWG regions of other types are kept).
	 * @param ao The album object
	 * @return The number of removed regions, 0 when the file had no removable region
	 * @throws IOException If the metadata could not be read or written
	 */
	public static int removePeople(AlbumObject ao) throws IOException {
		XmpManager mgr = ao.getXmpManager();
		if (mgr == null)
			throw new IOException("Can't write XMP metadata to " + ao.getFile());
		try {
			XMPMeta meta = mgr.getXMPMeta();
			int removed = 0;
			List<Region> mwg = readMWG(meta);
			// Deleting from the back keeps the indices of the earlier items valid. r.index is used
			// rather than i because readMWG skips items without a center.
			for (int i = mwg.size() - 1; i >= 0; i--) {
				Region r = mwg.get(i);
				if (r.isPerson()) {
					meta.deleteArrayItem(MWG_RS_NS, MWG_LIST, r.index);
					removed++;
				}
			}
			if (meta.doesPropertyExist(MWG_RS_NS, MWG_LIST) && meta.countArrayItems(MWG_RS_NS, MWG_LIST) == 0)
				meta.deleteProperty(MWG_RS_NS, "mwg-rs:Regions");
			if (meta.doesPropertyExist(MS_PHOTO_NS, MS_LIST)) {
				// All MS items count as removed, including those readMS would skip as malformed.
				removed += meta.countArrayItems(MS_PHOTO_NS, MS_LIST);
				meta.deleteProperty(MS_PHOTO_NS, "MP:RegionInfo");
			}
			if (removed > 0)
				mgr.save();
			return removed;
		} catch (XMPException ex) {
			throw new IOException("Could not remove regions from " + ao.getFile() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Sync one format: keep existing entries of matching rectangles,
	 * update attribution only where it changed, remove rectangles without
	 * a face (only when allowed), then append new regions in the target format.
	 */
	private static int syncList(XMPMeta meta, Source target, List<Region> existing, List<Face> faces, List<String> names, boolean removeOthers, int angle, Dimension raw) throws XMPException {
		// Only rectangles take part, so circles and points are never paired, updated or removed.
		List<Region> areas = new ArrayList<>();
		for (Region r : existing)
			if (r.shape() == Shape.RECTANGLE)
				areas.add(r);
		int changes = 0;
		// Retyping is allowed here, so a region of another type with an iou of at least 0.9 is
		// reused and gets the face's type, instead of a duplicate being appended.
		int[] paired = pair(areas, faces, true);
		boolean[] written = new boolean[faces.size()];
		// removals are deleted in descending index order so that the remaining indices stay valid
		List<Region> removed = new ArrayList<>();
		for (int i = 0; i < areas.size(); i++) {
			Region r = areas.get(i);
			int f = paired[i];
			if (f < 0) {
				if (removeOthers)
					removed.add(r);
			} else {
				written[f] = true;
				if (update(meta, r, faces.get(f), names.get(f), angle))
					changes++;
			}
		}
		removed.sort((a, b) -> Integer.compare(b.index, a.index));
		for (Region r : removed) {
			meta.deleteArrayItem(r.source == Source.MWG ? MWG_RS_NS : MS_PHOTO_NS, r.source == Source.MWG ? MWG_LIST : MS_LIST, r.index);
			changes++;
		}
		// Faces left unmatched become new regions in the target format.
		for (int f = 0; f < faces.size(); f++)
			if (!written[f]) {
				if (target == Source.MWG)
					appendMWG(meta, faces.get(f), names.get(f), angle, raw);
				else
					appendMS(meta, faces.get(f), names.get(f), angle);
				changes++;
			}
		return changes;
	}

	/**
	 * Update an existing region, rewriting the stored area only when a manual face moved
	 * and only rewriting attribution that actually changed.
	 * @return True if anything was written
	 */
	private static boolean update(XMPMeta meta, Region r, Face face, String name, int angle) throws XMPException {
		boolean changed = false;
		// Only manual faces rewrite the stored area, so detected faces never shift a region
		// another tool wrote. The tolerance is 0.002 in normalized units, and both sides are
		// upright because the existing regions were rotated before the call.
		boolean moved = face.isManual() && (Math.abs(r.x() - face.x()) > 0.002f || Math.abs(r.y() - face.y()) > 0.002f || Math.abs(r.w() - face.w()) > 0.002f || Math.abs(r.h() - face.h()) > 0.002f);
		float[] c = storedCenter(face, angle);
		String item = (r.source == Source.MWG ? MWG_LIST : MS_LIST) + "[" + r.index + "]";
		if (r.source == Source.MWG) {
			changed |= setOrDelete(meta, MWG_RS_NS, item + "/mwg-rs:Name", r.name(), name);
			// an unset type already means a person, so it stays unset for faces
			String type = r.type() == null && face.isFace() ? null : face.type();
			changed |= setOrDelete(meta, MWG_RS_NS, item + "/mwg-rs:Type", r.type(), type);
			changed |= setOrDelete(meta, MWG_RS_NS, item + "/mwg-rs:Description", r.description(), face.description());
			if (moved) {
				meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:x", round(c[0]));
				meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:y", round(c[1]));
				meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:w", round(c[2]));
				meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:h", round(c[3]));
				changed = true;
			}
		} else {
			changed |= setOrDelete(meta, MS_PHOTO_NS, item + "/MPReg:PersonDisplayName", r.name(), name);
			if (moved) {
				meta.setProperty(MS_PHOTO_NS, item + "/MPReg:Rectangle", msRectangle(c));
				changed = true;
			}
		}
		return changed;
	}

	/** Set the property to the given value or remove it when the value is empty */
	private static boolean setOrDelete(XMPMeta meta, String ns, String path, String current, String value) throws XMPException {
		// Blank or whitespace values delete the property. Since Region trims its fields, a value
		// that differs only in surrounding spaces is not a change.
		String v = value == null || value.trim().isEmpty() ? null : value.trim();
		if (Objects.equals(current, v))
			return false;
		if (v == null)
			meta.deleteProperty(ns, path);
		else
			meta.setProperty(ns, path, v);
		return true;
	}

	private static double round(double d) {
		synchronized (FORMAT) {
			// This rounds to six decimals, for example 0.1234567 becomes 0.123457. The English
			// symbols make the formatted text use a dot, so parseDouble can read it back.
			return Double.parseDouble(FORMAT.format(d));
		}
	}

	/**
	 * @param face  A face in upright coordinates
	 * @param angle The rotation angle of the coordinate base (0, 90, 180 or 270)
	 * @return The centered normalized values as stored in that base [x, y, w, h]
	 */
	private static float[] storedCenter(Face face, int angle) {
		float cx = face.x() + face.w() / 2, cy = face.y() + face.h() / 2, w = face.w(), h = face.h();
		// This is the inverse of rotate(). At 90 degrees an upright center (0.2, 0.3) becomes the
		// raw (0.7, 0.2), and rotate by 90 brings back (0.2, 0.3). Width and height swap for 90
		// and 270.
		float[] c = rotateCenter(cx, cy, -angle);
		boolean swap = normalize(angle) % 180 != 0;
		return new float[]{c[0], c[1], swap ? h : w, swap ? w : h};
	}

	/**
	 * Append a new region in the MWG format, adding the applied-to dimensions when missing
	 */
	private static void appendMWG(XMPMeta meta, Face face, String name, int angle, Dimension raw) throws XMPException {
		// Dimensions are added only when no width is stored, and always from the raw image size in
		// pixels.
		if (!meta.doesPropertyExist(MWG_RS_NS, MWG_DIMS + "/stDim:w")) {
			meta.setProperty(MWG_RS_NS, MWG_DIMS + "/stDim:unit", "pixel");
			meta.setProperty(MWG_RS_NS, MWG_DIMS + "/stDim:w", raw.width + "");
			meta.setProperty(MWG_RS_NS, MWG_DIMS + "/stDim:h", raw.height + "");
		}
		float[] c = storedCenter(face, angle);
		// The array is created on first append. The new item is always last, so its index is the
		// item count.
		meta.appendArrayItem(MWG_RS_NS, MWG_LIST, new PropertyOptions().setArray(true), "", new PropertyOptions().setStruct(true));
		String item = MWG_LIST + "[" + meta.countArrayItems(MWG_RS_NS, MWG_LIST) + "]";
		meta.setProperty(MWG_RS_NS, item + "/mwg-rs:Area/stArea:unit", "normalized");
		meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:x", round(c[0]));
		meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:y", round(c[1]));
		meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:w", round(c[2]));
		meta.setPropertyDouble(MWG_RS_NS, item + "/mwg-rs:Area/stArea:h", round(c[3]));
		if (name != null && !name.trim().isEmpty())
			meta.setProperty(MWG_RS_NS, item + "/mwg-rs:Name", name.trim());
		// Unlike update, the type is always written here, even for plain faces.
		meta.setProperty(MWG_RS_NS, item + "/mwg-rs:Type", face.type());
		if (face.description() != null)
			meta.setProperty(MWG_RS_NS, item + "/mwg-rs:Description", face.description());
	}

	/** The MS region is a comma separated list: left, top, width, height */
	private static String msRectangle(float[] c) {
		// With center 0.5, 0.4 and size 0.2 x 0.1 this writes "0.4, 0.35, 0.2, 0.1".
		return round(c[0] - c[2] / 2) + ", " + round(c[1] - c[3] / 2) + ", " + round(c[2]) + ", " + round(c[3]);
	}

	/**
	 * Append a new region in the Microsoft Photo format
	 */
	private static void appendMS(XMPMeta meta, Face face, String name, int angle) throws XMPException {
		float[] c = storedCenter(face, angle);
		meta.appendArrayItem(MS_PHOTO_NS, MS_LIST, new PropertyOptions().setArray(true), "", new PropertyOptions().setStruct(true));
		String item = MS_LIST + "[" + meta.countArrayItems(MS_PHOTO_NS, MS_LIST) + "]";
		meta.setProperty(MS_PHOTO_NS, item + "/MPReg:Rectangle", msRectangle(c));
		if (name != null && !name.trim().isEmpty())
			meta.setProperty(MS_PHOTO_NS, item + "/MPReg:PersonDisplayName", name.trim());
	}

	private static int normalize(int degrees) {
		// Java's % keeps the sign, so -90 has to be lifted to 270.
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	/**
	 * Rotate a normalized point by the given angle in degrees (angle -90 is the inverse of 90)
	 */
	static float[] rotateCenter(float x, float y, int degrees) {
		return switch (normalize(degrees)) {
			// Turning the point (0.2, 0.3) by 90 gives (0.3, 0.8).
			case 90 -> new float[]{y, 1 - x};
			case 180 -> new float[]{1 - x, 1 - y};
			case 270 -> new float[]{1 - y, x};
			default -> new float[]{x, y};
		};
	}

	/** Transform regions between the upright and the raw coordinate base */
	private static List<Region> rotate(List<Region> regions, int angle) {
		if (normalize(angle) == 0)
			return regions;
		boolean swap = normalize(angle) % 180 != 0;
		List<Region> result = new ArrayList<>(regions.size());
		for (Region r : regions) {
			float[] c = rotateCenter(r.x + r.w / 2, r.y + r.h / 2, angle);
			float w = swap ? r.h : r.w, h = swap ? r.w : r.h;
			// Index and source are kept so later writes address the original array item.
			result.add(new Region(r.name, r.type, r.description, c[0] - w / 2, c[1] - h / 2, w, h, r.shape, r.source, r.index));
		}
		return result;
	}

	private static String string(XMPMeta meta, String ns, String path) {
		try {
			// Any lookup that throws is treated like a missing property and yields null.
			return meta.getPropertyString(ns, path);
		} catch (XMPException ex) {
			return null;
		}
	}

	private static Double number(XMPMeta meta, String ns, String path) {
		try {
			// A value that can't be read as a number yields null, so the item is skipped or
			// treated as lacking that field.
			return meta.getPropertyDouble(ns, path);
		} catch (XMPException ex) {
			return null;
		}
	}
}
