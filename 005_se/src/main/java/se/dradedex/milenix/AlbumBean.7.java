package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

	private final ImageInfoFormatter formatter = new ImageInfoFormatter();

	/* Options */
	Template slideTemplate;
	public AST slideAST;
	private boolean mediaRSS = true;
	private boolean widgetInjection = true;
	/**
	 * Used as a fraction, so the default of 25 becomes 0.25 in scaleToFit.
	 */
	private int sharpenPercent = 25;
	private transient ArrayList albumBeanListeners;
	private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
	private boolean acceleratedScaling = true;

	private String indexPageName = "index";
	private String framesetPageName;
	private boolean urlEncode = true;
	private String slideDirectory = "slides";

	// Internal
	private String thumbnailPrefix = "";
	private String closeupPrefix = "";
	private String pageExtension = ".html";
	private String textEncoding;
	private boolean writeUTF8 = true;
	boolean forceJPEGThumbs = false;
	boolean forceJPEGImages = false;

	OutputFormat outputFormat = OutputFormat.JPEG;

	private DateFormat df = new SafeSimpleDateFormat();
	/**
	 * Uses a fixed English locale so day and month names do not follow the default locale.
	 */
	private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	private File slidesDir;

	/* Resource path */
	private File resDir;

	private PageNamer pageNamer;

	private ChainedObjects chainedObjects = null;   

	private SkinProperties skinProperties = new SkinProperties(skinDir);
	
	// Evaluator shared by the page templates; slides are evaluated in it under a lock
	ASTEvaluator evaluator;
	
	// Fill a replacer with all Printable objects found in the Map
	static Replacer fillReplacer(Replacer repl, Map map) {
		// Each printable, non-null value is registered under its key prefixed with "$". Keys must
		// be Strings.
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null && Template.isPrintable(e.getValue()))
				repl.add("$" + (String) e.getKey(), e.getValue().toString());
		}
		return repl;
	}

	private String getMileNixWeb() {
		// The frameset page name, when set, takes precedence over the index page name.
		return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
	}

	private String getExistingWeb(File dir) {
		// The album's own start page is checked first, and then common index names in this order.
		// Returns null when none exists.
		String[] indexFiles = {
				getMileNixWeb(),
				"index.htm",
				"index.html",
				"index.jsp",
				"index.asp",
				"index.php3"
		};
		for (String indexFile : indexFiles) {
			File test = new File(dir, indexFile);
			if (test.exists())
				return indexFile;
		}
		return null;
	}

	public String getTargetThumbName(String name) {
		return getTargetThumbName(name, outputFormat.getExtension());
	}

	public String getTargetThumbName(String name, String defExt) {
		String targetName = thumbnailPrefix + doGetTargetName(name, true, defExt);
		if (isWebSafeNames())
			targetName = IO.webSafe(targetName);
		return targetName;
	}

	public String getTargetName(String name) {
		String targetName = closeupPrefix + doGetTargetName(name, false);
		if (isWebSafeNames())
			targetName = IO.webSafe(targetName);
		return targetName;
	}

	private String doGetTargetName(String name, boolean thumbs) {
		return doGetTargetName(name, thumbs, outputFormat.getExtension());
	}

	// Extension is a parameter, so thumbnails can get
	// another extension than 'jpg' if image is an htt.
	private String doGetTargetName(String name, boolean thumbs, String defExt) {
		// Rule order matters. HTT and existing JPEG names are settled before the force-JPEG flags,
		// and the flags win over the PNG and GIF rules. With JPEG output, "a.JPG" stays "a.JPG"
		// and "b.htt" becomes "b.html". "c.gif" becomes "c.png" unless forced, in which case it
		// becomes "c.jpg". A name without a dot is returned unchanged.
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex == -1)
			return name;
		String ext = name.substring(dotIndex + 1).toLowerCase();
		if (ext.equals("htt"))
			// If file format is HTT we want to get the resulting format
			return name.substring(0, dotIndex) + getPageExtension();
		// Special case with JPG: do NOT change name of JPEG/JPG files.
		if (outputFormat == OutputFormat.JPEG && (ext.equals("jpg") || ext.equals("jpeg")))
			return name;
		if ((thumbs && forceJPEGThumbs) || (!thumbs && forceJPEGImages))
			return name.substring(0, dotIndex + 1) + defExt;
		if (ext.equals("png"))
			return name;
		// GIF images are written as PNG
		if (ext.equals("gif"))
			return name.substring(0, dotIndex + 1) + "png";
		return name.substring(0, dotIndex + 1) + defExt;
	}

	static File[] toFileArray(AlbumObject[] objects) {
		// A null array gives null, not an empty array.
		if (objects == null)
			return null;
		File[] files = new File[objects.length];
		for (int i = 0; i < objects.length; i++)
			files[i] = objects[i].getFile();
		return files;
	}

	private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
		if (slideTemplate != null) {
			File slidesDir = new File(outputDir, slideDirectory);
			String resPath = (resDir != null ? IO.relativePath(resDir, slidesDir) : "../gifs");
			String stylePath = (resDir != null ? IO.relativePath(resDir, slidesDir) + '/' + "styles.css": "../styles.css");
			// The file array is built once and shared by every slide's "files" variable.
			File[] files = toFileArray(objects);
			for (int i = 0; i < objects.length; i++) {
				Scope locals = objects[i].getVars();
				locals.put("resPath", resPath);
				locals.put("stylePath", stylePath);
				addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory), true);
				locals.put("files", files);
				locals.put("currentObjects", objects);
				// Numbering is 1-based for templates.
				locals.put("imageNum", i + 1);
				locals.put("totalImages", objects.length);
				locals.put("currentPage", encode(pageNamer.getSlideName(objects[i].getFile())));
				locals.put("firstPage", encode(pageNamer.getSlideName(objects[0].getFile())));
				locals.put("lastPage", encode(pageNamer.getSlideName(objects[objects.length-1].getFile())));
				// A neighbour from the chained objects takes precedence over the neighbour in this
				// array. The array neighbour is used only when the chain has none.
				if (getChainedObjects() != null) {
					// Do the chained objects have neighbors? If so, what are they?
					AlbumObject prev = chainedObjects.getPrevious(objects[i], false);
					if (prev != null) {
						locals.put("previous", prev.getVars());
						locals.putNotNull("previousPage",
								chainedObjects.getPreviousPath(objects[i], false));
					} else if (i > 0) {
						locals.put("previous", objects[i-1].getVars());
						locals.put("previousPage", encode(pageNamer.getSlideName(objects[i-1].getFile())));
					}
					AlbumObject next = chainedObjects.getNext(objects[i], false);
					if (next != null) {
						locals.put("next", next.getVars());
						locals.putNotNull("nextPage",
								chainedObjects.getNextPath(objects[i], false));
					} else if (i < objects.length - 1) {
						locals.put("next", objects[i+1].getVars());
						locals.put("nextPage", encode(pageNamer.getSlideName(objects[i+1].getFile())));
					}
				} else {
					if (i > 0) {
						locals.put("previous", objects[i-1].getVars());
						locals.put("previousPage", encode(pageNamer.getSlideName(objects[i-1].getFile())));
					}
					if (i < objects.length - 1) {
						locals.put("next", objects[i+1].getVars());
						locals.put("nextPage", encode(pageNamer.getSlideName(objects[i+1].getFile())));
					}
				}
			}
		}
	}

	void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException, ScriptException {
		Scope locals = ao.getVars().name("Slide");

		Scope fix = new Scope(locals).name("Fix");
		fix.put("currentDate", df.format(new Date()));
		fix.put("rootPath", rootPath);
		fix.put("widgetJavaScript", getWidgetInjectionCode("slide", rootPath, false));

		// The evaluator is shared between pages, so scope entry, evaluation and scope exit must
		// all happen under its lock. Scopes are exited in reverse order of entry.
		synchronized (evaluator) {
			evaluator.enterScope(locals.getOuter()); // Add slide-specific stuff
			evaluator.enterScope(locals);
			evaluator.enterScope(fix);
			String slideContent = slideAST.eval(evaluator);
			// Media RSS code is injected before the widget code, so widget injection sees the
			// RSS-modified page.
			if (mediaRSS)
				slideContent = injectMediaRssCode(slideContent, true);
			if (widgetInjection && skinProperties.isAutoWidgetInjection())
				slideContent = injectWidgetCode(slideContent, "slide", rootPath);
			File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
			IO.writeChangedTextFile(slideContent, f, (writeUTF8 ? "UTF-8" : textEncoding));
			evaluator.exitScope(fix);
			evaluator.exitScope(locals);
			evaluator.exitScope(locals.getOuter());
		}
	}

	/**
	 * Adds all picture information from the image info to the Map
	 */
	private void addImageInfo(AlbumObject ao, Map<String, Object> variables) throws MetadataException {
		Metadata metadata = ao.getMetadata().getMetadata();
		if (metadata == null)
			// If no metadata just write empty strings
			metadata = new Metadata();
		// Set the date format to use also by the image info formatter
        formatter.setDateFormat(df);
		ExifIFD0Directory exifIDF0Dir = null;
		if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
			exifIDF0Dir = (ExifIFD0Directory)metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			// Make and model are set only as a pair. If either is missing, neither variable
			// appears.
			if (exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MAKE) && exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {
				variables.put("cameraMake", exifIDF0Dir.getString(ExifIFD0Directory.TAG_MAKE));
				variables.put("cameraModel", exifIDF0Dir.getString(ExifIFD0Directory.TAG_MODEL));
			}
		}
		// A camera date of 0 means none is known, so both date variables stay unset.
		if (ao.getMetadata().getRealCameraDate() != 0) {
			variables.put("originalDate",
					new FormattedDate(new Date(ao.getMetadata().getRealCameraDate()), df));
			variables.put("originalDateRSS",
					mediaRssDf.format(new Date(ao.getMetadata().getRealCameraDate())));
		}
		if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
		    ExifSubIFDDirectory exifDir = (ExifSubIFDDirectory)metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		    ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);

		    // Did you know that JPEG files can contain multiple dates? A normal one, the date when the image was created,
		    // even when the image was scanned as a separate step, and then the "real date", i.e. the date when
		    // the camera shot the picture. Do not confuse them, and choose that one which fits your needs in your
		    // template. When JPEG files were freshly scanned the original date doesn't exist in the file.

			variables.put("digitizedDate",
			        formatter.format(exifDir, ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED));
            if (exifDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH))
			    variables.put("resolution", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) + " x " + formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT));

		    // Try to read Flash firing setting
            variables.put("flash", desc.getFlashDescription());

		    // Try to read the focal length of the lens
		    variables.put("focalLength", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FOCAL_LENGTH));
		    // exifIDF0Dir may still be null here when the image has no IFD0 directory.
		    String focalLength35mm = formatter.format35mmEq(exifIDF0Dir, exifDir);
		    if (focalLength35mm != null)
		    	variables.put("focalLength35mm", focalLength35mm);
		    // Try to read the shutter speed
		    variables.put("exposureTime", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
		    // Try to read the F stop number
		    variables.put("aperture", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FNUMBER));
		    // Distance from focused object
			variables.put("focusDistance", formatter.format(exifDir, ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE));
			// Metering mode (spot, center etc.)
			variables.put("meteringMode", desc.getDescription(ExifSubIFDDirectory.TAG_METERING_MODE));
			// Optical sensor type
			variables.put("sensorType", formatter.format(exifDir, ExifSubIFDDirectory.TAG_SENSING_METHOD));
			// Compression level of image
			variables.put("compressionLevel", formatter.format(exifDir, 259));
			// Original image width, dpi
			variables.put("originalWidthDpi", formatter.format(exifDir, ExifSubIFDDirectory.TAG_X_RESOLUTION));
			// Original image height, dpi
			variables.put("originalHeightDpi", formatter.format(exifDir, ExifSubIFDDirectory.TAG_Y_RESOLUTION));
			// ISO equivalent
			variables.put("isoEquivalent", formatter.format(exifDir, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
		}
		if (metadata.containsDirectoryOfType(GpsDirectory.class)) {
		    GpsDirectory dir = (GpsDirectory)metadata.getFirstDirectoryOfType(GpsDirectory.class);
	        ExtendedGpsDescriptor desc = new ExtendedGpsDescriptor(dir);
	        variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
		}
		XmpManager xmp = ao.getXmpManager();
		if (xmp != null) {
			try {
				Double latitude = xmp.getGpsLatitude();
				if (latitude != null) {
					variables.put("gpsLatitude", GeoLocation.decimalToDegreesMinutesSecondsString(latitude));
					// Longitude and the combined location are read only when a latitude exists.
					Double longitude = xmp.getGpsLongitude();
					if (longitude != null) {
						variables.put("gpsLongitude", GeoLocation.decimalToDegreesMinutesSecondsString(longitude));
						variables.put("gpsLocation", XmpManager.toGpsLocation(latitude, longitude));
					}
				}
				String projectionType = xmp.getXMPMeta().getPropertyString(
						"http://ns.google.com/photos/1.0/panorama/", "ProjectionType");
				variables.put("projectionType", projectionType);
			} catch (XMPException e) {}
		}
		String author = "", photographer = "", objectName = "", keywords = ao.getKeywords(),
		    copyright = "", copyrightURL = "", category = "", headline = "", price = "";
		if (metadata.containsDirectoryOfType(IptcDirectory.class)) {
		    IptcDirectory dir = (IptcDirectory)metadata.getFirstDirectoryOfType(IptcDirectory.class);
		    author = dir.getString(IptcDirectory.TAG_WRITER_EDITOR, textEncoding);
		    photographer = dir.getString(592, textEncoding);
		    objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME, textEncoding);
		    headline = dir.getString(IptcDirectory.TAG_HEADLINE, textEncoding);
		    copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE, textEncoding);
		    category = dir.getString(IptcDirectory.TAG_CATEGORY, textEncoding);
		}
		// When XMP reading is on, its creator, rights and price replace the IPTC values. If an
		// XMPException is thrown partway through, the fields assigned before it keep their new
		// values.
		if (isReadXmp()) {
			XmpManager xmp1 = ao.getXmpManager();
			if (xmp1 != null) {
				try {
					author = xmp1.getCreator();
					copyright = xmp1.getRights();
					copyrightURL = xmp1.getRightsURL();
					price = xmp1.getMileNixProperty("Price", "");
				} catch (XMPException e) {}
			}
		}
		variables.put("author", author);
		// The author is also available under two other names
		variables.put("writer", author);
		variables.put("creator", author);
		variables.put("photographer", photographer);
		variables.put("objectName", objectName);
		variables.put("headline", headline);
		variables.put("keywords", keywords);
		variables.put("copyright", copyright);
		variables.put("copyrightURL", copyrightURL);
		variables.put("category", category);
		variables.put("price", price);
		// Outside compatibility mode, all tags are read up front. Otherwise they are read lazily
		// on first access.
		if ((!Config.getConfig().isCompatibilityMode()) &&
				(!skinProperties.isCompatibilityMode()))
			// Read all meta tags and insert them into an ordinary Map directly
			variables.put("meta", getMetaObjectContent(metadata));
		else
			// Do the lazy reading, only reading the Map items when necessary
			variables.put("meta", new MetaObjectCache(this, metadata, ao.getFile()));
		if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
			XmpDirectory dir = (XmpDirectory)metadata.getFirstDirectoryOfType(XmpDirectory.class);
			variables.put("xmp", new PrintSafeHashMap(dir.getXmpProperties()));
		}
	}

	/**
	 * Returns the meta object from an image info (always non-null)
	 */
	Map getMetaObjectContent(Metadata imageInfo) {
		Map meta = new PrintSafeHashMap();
		// Directory names become key prefixes, so "IPTC" gives "Iptc.". All Exif directories share
		// the empty prefix, so a tag name present in both IFD0 and SubIFD keeps whichever value
		// was read last. A directory with an empty name keeps the bare "." prefix.
		for (Directory dir : imageInfo.getDirectories()) {
			String prefix = dir.getName() + ".";
			if (prefix.equalsIgnoreCase("exif.") || prefix.equalsIgnoreCase("Exif SubIFD.") || prefix.equalsIgnoreCase("Exif IFD0."))
				prefix = ""; // Exif tags get no prefix
			else if (prefix.length() >= 2)
				// Make first char capital
				prefix = Character.toUpperCase(prefix.charAt(0)) + prefix.substring(1).toLowerCase();
			for (Tag tag : dir.getTags()) {
			    Object rawData = dir.getObject(tag.getTagType());
			    if (rawData instanceof StringValue) {
			    	StringValue sv = (StringValue)rawData;
			    	// We need to set the correct charset onto the string here.
			    	String val = (sv.getCharset() != null ? sv.toString() :
			    		sv.toString(Charset.forName(getTextEncoding())));
			    	meta.put(prefix + tag.getTagName(), val);
			    } else
			    	meta.put(prefix + tag.getTagName(), tag.getDescription());
			}
		}
		// XMP properties are added after all directory tags under "xmp.", so they never collide
		// with the prefixes above.
		if (imageInfo.containsDirectoryOfType(XmpDirectory.class)) {
			XmpDirectory dir = (XmpDirectory)imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
			for (Map.Entry<String, String> e : dir.getXmpProperties().entrySet())
				meta.put("xmp." +  e.getKey(), e.getValue());
		}
		return meta;
	}

	private static boolean exists(String s) {
        // A string of only whitespace counts as absent.
        return s != null && s.trim().length() > 0;
    }

	BufferedImage createBufferedImage(Image img) {
	    int iw = img.getWidth(this);
	    int ih = img.getHeight(this);
	    return createBufferedImage(img, iw, ih);
	}

	/**
	 * The copy keeps the source's BufferedImage type when there is one, otherwise it uses
	 * TYPE_INT_BGR. The input image is flushed after drawing.
	 */
	private BufferedImage createBufferedImage(Image img, int iw, int ih) {
		// 4 is BufferedImage.TYPE_INT_BGR
		int type = 4;
		if (img instanceof BufferedImage)
			// If image already contains a buffered image, use its type in the created image
			type = ((BufferedImage)img).getType();
		BufferedImage bi = new BufferedImage(iw, ih, type);
	    Graphics2D g = bi.createGraphics();

	    g.drawImage(img, 0, 0, null);
	    g.dispose();
	    img.flush();
	    return bi;
	}

	/**
	 * Will perform scaling of image, if image is larger than boundingBox.
	 * If scaling is performed sharpening will also be done.
	 * Otherwise if the image is a BufferedImage, it will be returned, or if
	 * it's not a BufferedImage it will be converted into a BufferedImage, and
	 * then returned. Thus this method will always return a BufferedImage.
	 */
	BufferedImage scaleToFit(Image image, Dimension boundingBox, String method) {
		return scaleToFit(image, boundingBox, method, sharpenPercent / 100f);
	}

	/**
	 * Will perform scaling of image, if image is larger than boundingBox.
	 * If scaling AND sharpenAmount >= 0.05 sharpening will be done, except for the
	 * "ScaleFast" method.
	 * Otherwise if the image is a BufferedImage, it will be returned, or if
	 * it's not a BufferedImage it will be converted into a BufferedImage, and
	 * then returned. Thus this method will always return a BufferedImage.
	 */
	BufferedImage scaleToFit(Image image, Dimension boundingBox,
			String method, float sharpenAmount) {
		int width = (int)image.getWidth(this);
		int height = (int)image.getHeight(this);

		// An image that already fits is returned as the same instance when it is a BufferedImage.
		// Otherwise it is copied, and the copy step flushes the original.
		if (width <= boundingBox.width && height <= boundingBox.height)
			// Scaling not needed
			return (image instanceof BufferedImage) ? (BufferedImage)image : createBufferedImage(image);

		Dimension dim = GraphicsUtilities.fitWithinBounds(width, height, boundingBox);
		ImageScaler scaler = ImageScaler.getScaler(method, acceleratedScaling, smoothScalingType);
		BufferedImage bufImage = scaler.scale(image, dim.width, dim.height);
		image.flush();

		// Sharpening runs only when the image was actually downscaled, at 5 percent or more, and
		// never for "ScaleFast". The source image is flushed first, so callers must not draw it
		// again after a scaled result comes back.
		if (sharpenAmount >= 0.05 && !"ScaleFast".equals(method)) {
			// Do sharpen image
			BufferedImageOp sharpenOp = getSharpenOperation((int)(sharpenAmount * 100));
			bufImage = sharpenOp.filter(bufImage, null);
		}
		return bufImage;
	}

	/**
	 * Returns the scaled dimension, truncated.
	 */
	public static Dimension getScaledDim(Dimension dim, double scale) {
		// A scale of exactly 1.0 returns the same Dimension instance. Other scales truncate, so
		// 0.5 applied to 801x601 gives 400x300.
		if (scale == 1.0)
			return dim;
		return new Dimension((int)(scale * dim.width), (int)(scale * dim.height));
	}

	/**
	 * The sharpen kernel sums to 1 (centre 7/3, four edges -1/4 each, four corners -1/12 each),
	 * and so does the identity kernel, so any blend of the two keeps overall brightness.
	 * EDGE_NO_OP copies the one-pixel border unfiltered.
	 */
	private static BufferedImageOp getSharpenOperation(int percent) {
		// Blend of a 3x3 sharpen kernel and the identity kernel
		float[] sharpenKernel = new float[] {
				-1/12f, -1/4f, -1/12f,
				-1/4f,  7/3f,  -1/4f,
				-1/12f, -1/4f, -1/12f
		};
		float[] originalKernel = new float[] {
			    0f, 0f, 0f,
			    0f, 1f, 0f,
			    0f, 0f, 0f
			};
		// Simulate lowered percent
		float w = (float)(percent / 120.0);
		float[] resultingKernel = new float[sharpenKernel.length];
		for (int i = 0; i < resultingKernel.length; i++)
			resultingKernel[i] = w*sharpenKernel[i] + (1-w)*originalKernel[i];
		BufferedImageOp op = new ConvolveOp( new Kernel(3, 3, resultingKernel),
					ConvolveOp.EDGE_NO_OP, null);
		// Sharpen image
		return op;
	}
	
	private void myAssert(boolean test, String msg) throws IllegalArgumentException {
		if (!test)
			throw new IllegalArgumentException(msg);
	}

	/**
	 * 'x' and space both separate the parts, after lowercasing. "640x480" and "640 480" give
	 * 640x480, and a lone "640" gives 640x640. If no width could be parsed, for example "abc",
	 * this throws IllegalArgumentException.
	 */
	static Dimension parseSize(String sizeString) throws IllegalArgumentException {
		String size = sizeString.toLowerCase();
		StringTokenizer tokens = new StringTokenizer(size, "x ");
		int w = 0;
		try {
			w = Integer.parseInt(tokens.nextToken());
			int h = Integer.parseInt(tokens.nextToken());
			if (w < 0 || h < 0)
				throw new Exception();
			return new Dimension(w, h);
		} catch (Exception ex) {
			// If width explicitly set, make square, otherwise give up
			if (w != 0)
				return new Dimension(w, w);
			throw new IllegalArgumentException(Msg.get("engine.invalidSizeError", sizeString));
		}
	}
	
	private String encode(String s) {
		if (!urlEncode)
			// Don't encode, just return string
			return s;
		return IO.urlEncode(s);
	}

	private static boolean isSupportedImage(AlbumObject ao) {
		return isSupportedImage(ao.getFile());
	}

	static boolean isSupportedImage(File file) {
		return FileFilters.isFileSupported(file);
	}

	/**
	 * This method can be called to remove a recently added AlbumBeanListener.
	 * @see #addAlbumBeanListener
	 */
	@Override
	public synchronized void removeAlbumBeanListener(AlbumBeanListener listener) {
		if (albumBeanListeners == null || !albumBeanListeners.contains(listener))
			return;
		// Listener lists are copy-on-write, so a list already handed out for notification is never
		// modified. Removing a listener that is not registered changes nothing.
		ArrayList list = (ArrayList)albumBeanListeners.clone();
		list.remove(listener);
		albumBeanListeners = list;
	}

	/**
	 * This method can be called to remove all recently added AlbumBeanListeners.
	 * @see #addAlbumBeanListener
	 */
	public synchronized void removeAllAlbumBeanListeners() {
		// Just set list to null
		albumBeanListeners = null;
	}

	/**
	 * Use this method to add an AlbumBeanListener to the engine. The class will
	 * get progress updates during album generation and other status update
	 * related things.
	 *
	 * @see #removeAlbumBeanListener
	 * @see #removeAllAlbumBeanListeners
	 */
	@Override
	public synchronized void addAlbumBeanListener(AlbumBeanListener listener) {
		ArrayList list;
		if (albumBeanListeners == null)
			list = new ArrayList(2);
		else
			// Create a copy
			list = (ArrayList)albumBeanListeners.clone();
		// Adding a listener that is already registered changes nothing.
		if (!list.contains(listener)) {
			list.add(listener);
			albumBeanListeners = list;
		}
	}

}
