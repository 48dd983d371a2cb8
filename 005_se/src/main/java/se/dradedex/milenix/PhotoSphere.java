/*
 * Reads, writes and removes the GPano panorama properties in an image's XMP metadata, and decides
 * whether an album image is a photo sphere. Model links each annotated field to a GPano property
 * name through reflection. Its read copies the properties that are present into the fields. Its
 * write either clears every GPano property or rewrites only the values that differ from a fresh
 * Model. deleteXmpData removes all panorama data, and addAutoCalculatedFields adds the crop and
 * size properties that Model does not hold. isPhotoSphere checks the XMP only for images that
 * isPotentialPhotoSphere has already accepted as 2:1.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.properties.XMPProperty;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Objects;

import se.dradedex.util.FileFilters;

/**
 * Support for the Google Photo Sphere image metadata
 */
public class PhotoSphere {
	/**
	 * Property names in the GPano namespace (XmpManager.gpano_NS); every name here is removed by
	 * deleteXmpData, and the nine Model fields reach theirs through the XMP annotation.
	 */
	public static final String USE_PANORAMA_VIEWER = "UsePanoramaViewer";
	public static final String PROJECTION_TYPE = "ProjectionType";
	/**
	 * The only projection type that write keeps and that isPhotoSphere accepts.
	 */
	public static final String PROJECTION_TYPE_DEFAULT = "equirectangular";
	public static final String POSE_HEADING_DEGREES = "PoseHeadingDegrees";
	public static final String POSE_PITCH_DEGREES = "PosePitchDegrees";
	public static final String POSE_ROLL_DEGREES = "PoseRollDegrees";
	public static final String INITIAL_VIEW_HEADING_DEGREES = "InitialViewHeadingDegrees";
	public static final String INITIAL_VIEW_PITCH_DEGREES = "InitialViewPitchDegrees";
	public static final String INITIAL_VIEW_ROLL_DEGREES = "InitialViewRollDegrees";
	public static final String INITIAL_HORIZONTAL_FOV_DEGREES = "InitialHorizontalFOVDegrees";
	public static final String CROPPED_AREA_IMAGE_WIDTH_PIXELS = "CroppedAreaImageWidthPixels";
	public static final String CROPPED_AREA_IMAGE_HEIGHT_PIXELS = "CroppedAreaImageHeightPixels";
	public static final String CROPPED_AREA_LEFT_PIXELS = "CroppedAreaLeftPixels";
	public static final String CROPPED_AREA_TOP_PIXELS = "CroppedAreaTopPixels";
	public static final String FULL_PANO_WIDTH_PIXELS = "FullPanoWidthPixels";
	public static final String FULL_PANO_HEIGHT_PIXELS = "FullPanoHeightPixels";
	
	/**
	 * Editable panorama settings, each bound by its XMP annotation to one GPano property; the
	 * initial field values also serve as the defaults that write leaves out of the metadata.
	 */
	public static class Model {
		@XMP(PhotoSphere.USE_PANORAMA_VIEWER)
		boolean usePanoramaViewer;
		@XMP(PhotoSphere.PROJECTION_TYPE)
		String projectionType = "";
		@XMP(PhotoSphere.INITIAL_HORIZONTAL_FOV_DEGREES)
		double fieldOfView = 70;
		@XMP(PhotoSphere.POSE_HEADING_DEGREES)
		double poseHeading = 0;
		@XMP(PhotoSphere.POSE_PITCH_DEGREES)
		double posePitch = 0;
		@XMP(PhotoSphere.POSE_ROLL_DEGREES)
		double poseRoll = 0;
		@XMP(PhotoSphere.INITIAL_VIEW_HEADING_DEGREES)
		int initialViewHeading = 0;
		@XMP(PhotoSphere.INITIAL_VIEW_PITCH_DEGREES)
		int initialViewPitch = 0;
		@XMP(PhotoSphere.INITIAL_VIEW_ROLL_DEGREES)
		int initialViewRoll = 0;

		/**
		 * Doubles are hashed from their bit patterns, the same way equals compares them, so equal
		 * models give equal hashes.
		 */
		@Override
		public int hashCode() {
			int hash = 3;
			hash = 59 * hash + Objects.hashCode(this.projectionType);
			hash = 59 * hash + (int) (Double.doubleToLongBits(this.fieldOfView) ^ (Double.doubleToLongBits(this.fieldOfView) >>> 32));
			hash = 59 * hash + (int) (Double.doubleToLongBits(this.poseHeading) ^ (Double.doubleToLongBits(this.poseHeading) >>> 32));
			hash = 59 * hash + (int) (Double.doubleToLongBits(this.posePitch) ^ (Double.doubleToLongBits(this.posePitch) >>> 32));
			hash = 59 * hash + (int) (Double.doubleToLongBits(this.poseRoll) ^ (Double.doubleToLongBits(this.poseRoll) >>> 32));
			hash = 59 * hash + this.initialViewHeading;
			hash = 59 * hash + this.initialViewPitch;
			hash = 59 * hash + this.initialViewRoll;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Model other = (Model) obj;
			// Comparing bit patterns makes NaN equal to NaN, but 0.0 differs from -0.0.
			if (Double.doubleToLongBits(this.fieldOfView) != Double.doubleToLongBits(other.fieldOfView)) {
				return false;
			}
			if (Double.doubleToLongBits(this.poseHeading) != Double.doubleToLongBits(other.poseHeading)) {
				return false;
			}
			if (Double.doubleToLongBits(this.posePitch) != Double.doubleToLongBits(other.posePitch)) {
				return false;
			}
			if (Double.doubleToLongBits(this.poseRoll) != Double.doubleToLongBits(other.poseRoll)) {
				return false;
			}
			if (this.initialViewHeading != other.initialViewHeading) {
				return false;
			}
			if (this.initialViewPitch != other.initialViewPitch) {
				return false;
			}
			if (this.initialViewRoll != other.initialViewRoll) {
				return false;
			}
			if (!Objects.equals(this.projectionType, other.projectionType)) {
				return false;
			}
			return true;
		}

		/**
		 * Kept at runtime so read and write can find it by reflection; value is the GPano property
		 * name without namespace.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target({ElementType.FIELD})
		public @interface XMP {
			String value();
		}

		public String getProjectionType() {
			return projectionType;
		}

		public void setProjectionType(String projectionType) {
			this.projectionType = projectionType;
		}

		public double getFieldOfView() {
			return fieldOfView;
		}

		public void setFieldOfView(double fieldOfView) {
			this.fieldOfView = fieldOfView;
		}

		public double getPoseHeading() {
			return poseHeading;
		}

		public void setPoseHeading(double poseHeading) {
			this.poseHeading = poseHeading;
		}

		public double getPosePitch() {
			return posePitch;
		}

		public void setPosePitch(double posePitch) {
			this.posePitch = posePitch;
		}

		public double getPoseRoll() {
			return poseRoll;
		}

		public void setPoseRoll(double poseRoll) {
			this.poseRoll = poseRoll;
		}

		public int getInitialViewHeading() {
			return initialViewHeading;
		}

		public void setInitialViewHeading(int initialViewHeading) {
			this.initialViewHeading = initialViewHeading;
		}

		public int getInitialViewPitch() {
			return initialViewPitch;
		}

		public void setInitialViewPitch(int initialViewPitch) {
			this.initialViewPitch = initialViewPitch;
		}

		public int getInitialViewRoll() {
			return initialViewRoll;
		}

		public void setInitialViewRoll(int initialViewRoll) {
			this.initialViewRoll = initialViewRoll;
		}

		/**
		 * A fresh instance whose field values are the defaults write compares against; it carries
		 * no XMP annotation, so the reflective loops skip it.
		 */
		private static final Model defaultModel = new Model();

		/**
		 * Walks the annotated fields and parses each property that is present into the field's
		 * type; an absent property leaves the field as it was. Only double, int and String fields
		 * are filled, so the boolean flag is never read back.
		 */
		public void read(XMPMeta meta) throws XMPException {
			for (Field field : getClass().getDeclaredFields()) {
				try {
					XMP annotation = field.getAnnotation(XMP.class);
					if (annotation != null) {
						XMPProperty prop = meta.getProperty(XmpManager.gpano_NS, annotation.value());
						if (prop != null) {
							if (field.getType() == double.class) {
								field.setDouble(this, Double.parseDouble(prop.getValue()));
							} else if (field.getType() == int.class) {
								field.setInt(this, (int) Double.parseDouble(prop.getValue()));
							} else if (field.getType() == String.class) {
								field.set(this, prop.getValue());
							}
						}
					}
				} catch (XMPException | IllegalAccessException | IllegalArgumentException ex) {
					// Wraps the failure with the field name; non-numeric text, for example, raises
					// NumberFormatException, an IllegalArgumentException, and the message then
					// shows which property was bad.
					throw new RuntimeException("For " + field.getName(), ex);
				}
			}
		}

		public void write(XMPMeta meta) throws XMPException {
			// Any other projection, the empty default included, removes all GPano data, including
			// the crop and size properties.
			if (!projectionType.equals(PROJECTION_TYPE_DEFAULT)) {
				PhotoSphere.deleteXmpData(meta);
			} else {
				try {
					// Set before the loop, so the flag differs from the default model's false and
					// is always written alongside the other properties.
					usePanoramaViewer = true;
					for (Field field : getClass().getDeclaredFields()) {
						XMP annotation = field.getAnnotation(XMP.class);
						if (annotation != null) {
							// Deleting first means a value set back to its default disappears
							// instead of leaving an older value in the metadata.
							meta.deleteProperty(XmpManager.gpano_NS, annotation.value());
							// Compares the boxed value with the same-named field of defaultModel;
							// for example, fieldOfView 90.0 is written, while 70.0 is left out.
							if (!field.get(this).equals(defaultModel.getClass().getDeclaredField(field.getName()).get(defaultModel)))
								meta.setProperty(XmpManager.gpano_NS, annotation.value(), field.get(this));
						}
					}
				} catch (XMPException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

	}

	/**
	 * Removes all fifteen GPano properties: the nine that Model maps plus the six crop and size
	 * values from addAutoCalculatedFields.
	 */
	public static void deleteXmpData(XMPMeta meta) {
		meta.deleteProperty(XmpManager.gpano_NS, USE_PANORAMA_VIEWER);
		meta.deleteProperty(XmpManager.gpano_NS, PROJECTION_TYPE);
		meta.deleteProperty(XmpManager.gpano_NS, POSE_HEADING_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, POSE_PITCH_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, POSE_ROLL_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, INITIAL_VIEW_HEADING_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, INITIAL_VIEW_PITCH_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, INITIAL_VIEW_ROLL_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, INITIAL_HORIZONTAL_FOV_DEGREES);
		meta.deleteProperty(XmpManager.gpano_NS, CROPPED_AREA_IMAGE_WIDTH_PIXELS);
		meta.deleteProperty(XmpManager.gpano_NS, CROPPED_AREA_IMAGE_HEIGHT_PIXELS);
		meta.deleteProperty(XmpManager.gpano_NS, CROPPED_AREA_LEFT_PIXELS);
		meta.deleteProperty(XmpManager.gpano_NS, CROPPED_AREA_TOP_PIXELS);
		meta.deleteProperty(XmpManager.gpano_NS, FULL_PANO_WIDTH_PIXELS);
		meta.deleteProperty(XmpManager.gpano_NS, FULL_PANO_HEIGHT_PIXELS);
	}

	public static BufferedImage scaleToPowerOfTwo(BufferedImage bi, AlbumBean engine) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		// The largest target is 8192 by 4096; each side is halved on its own until it no longer
		// exceeds the image.
		int w = 8192;
		int h = 4096;
		while (w > width)
			w >>= 1;
		while (h > height)
			h >>= 1;
		// Example: 6000×3000 gives 4096×2048 and is scaled, while a 4096×2048 image is returned as
		// is; because the sides halve separately, 5000×1500 gives 4096×1024.
		if (w == width && h == height)
			return bi;
		return engine.scaleToFit(bi, new Dimension(w, h), AlbumBean.SCALE_MEDIUM);
	}

	public static boolean isPotentialPhotoSphere(AlbumObject ao) {
		if (ao.getCategory() == Category.image) {
			try {
				FileFilters.BasicImageInfo info = ao.getImageInfo();
				// Requires an exact 2:1 ratio, so 4000×2000 passes and 4000×2001 fails; image info
				// that cannot be read counts as no sphere.
				return info.width == info.height * 2;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isPhotoSphere(AlbumObject ao) {
		if (!isPotentialPhotoSphere(ao)) {
			return false;
		}
		XmpManager mgr = ao.getXmpManager();
		if (mgr != null) {
			try {
				XMPMeta meta = mgr.getXMPMeta();

				// When the property is absent, the comparison below fails, so the method returns
				// false.
				String projectionType = meta.getPropertyString(XmpManager.gpano_NS, PROJECTION_TYPE);

				if (!PROJECTION_TYPE_DEFAULT.equals(projectionType))
					return false;
				return true;
			} catch (XMPException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * 
	 * Add automatically calculated XMP fields, that are saved along with the manually set fields
	 * 
	 */
	static void addAutoCalculatedFields(AlbumObject ao, BufferedImage im) throws XMPException {
		
		// Declares the whole image as the full panorama with the crop at 0,0, so crop and full
		// sizes are equal, e.g. 8192 by 4096 in both; without an XMP manager nothing is written.
		int width = im.getWidth();
		int height = im.getHeight();

		XmpManager mgr = ao.getXmpManager();
		if (mgr != null) {
			
			XMPMeta meta = mgr.getXMPMeta();
			
			meta.setPropertyInteger(XmpManager.gpano_NS, CROPPED_AREA_IMAGE_WIDTH_PIXELS, width);
			meta.setPropertyInteger(XmpManager.gpano_NS, CROPPED_AREA_IMAGE_HEIGHT_PIXELS, height);
			meta.setPropertyInteger(XmpManager.gpano_NS, CROPPED_AREA_LEFT_PIXELS, 0);
			meta.setPropertyInteger(XmpManager.gpano_NS, CROPPED_AREA_TOP_PIXELS, 0);
			meta.setPropertyInteger(XmpManager.gpano_NS, FULL_PANO_WIDTH_PIXELS, width);
			meta.setPropertyInteger(XmpManager.gpano_NS, FULL_PANO_HEIGHT_PIXELS, height);
			
		}
	}
}
