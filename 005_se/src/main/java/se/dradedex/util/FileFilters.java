package se.dradedex.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import net.milenix.OutputFormat;
import net.milenix.jlibraw.LibRawImageReaderSpi;

import se.dradedex.io.CachedFile;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;

/**
 * Knows the kinds of files an album may hold, and reads and writes images. Images are read by the
 * ImageIO readers for their type, trying each in turn (see ImageLoader), with commons-imaging for
 * the types in sanselanTypes.
 */
public class FileFilters {

	/**
	 * Options for reading images.
	 */
	public enum ReaderFlag {
		/** Leave the colors as stored instead of converting them by the embedded color profile. */
		DONT_APPLY_COLOR_PROFILE
	}

	/** Types read with commons-imaging (formerly named Sanselan), which ImageIO does not read. */
	public static final Set<String> sanselanTypes = Set.of("psd", "pcx", "dcx", "ico", "icns", "pnm", "pbm", "pgm", "ppm", "pam",
			"xbm", "xpm", "hdr", "rgbe");

	private static final String IMAGE = "Image file", RAW = "Camera raw file", VIDEO = "Media file", FLASH = "Flash Video",
			AUDIO = "Audio file", WEB = "Web page", DOCUMENT = "Document", ARCHIVE = "Archive";

	private static final Map<String, FileType> types = new HashMap<>();
	private static Set<String> readableTypes;

	static {
		type("JPEG image", IMAGE, "image/jpeg", "image", "jpg", "jpeg", "jpe", "jfif");
		type("PNG image", IMAGE, "image/png", "image", "png");
		type("GIF image", IMAGE, "image/gif", "image", "gif");
		type("BMP image", IMAGE, "image/bmp", "image", "bmp");
		type("TIFF image", IMAGE, "image/tiff", "image", "tif", "tiff");
		type("WebP image", IMAGE, "image/webp", "image", "webp");
		type("HEIF image", IMAGE, "image/heif", "image", "heic", "heif");
		type("AVIF image", IMAGE, "image/avif", "image", "avif");
		type("Photoshop image", IMAGE, "image/vnd.adobe.photoshop", "image", "psd");
		type("SVG image", IMAGE, "image/svg+xml", "image", "svg");
		type("Image", IMAGE, null, "image", "pcx", "dcx", "ico", "icns", "pnm", "pbm", "pgm", "ppm", "pam", "xbm", "xpm", "hdr",
				"rgbe", "wbmp", "tga");
		type("Camera raw image", RAW, null, "image", "cr2", "cr3", "crw", "nef", "nrw", "arw", "srf", "sr2", "orf", "rw2", "raf",
				"dng", "pef", "srw", "x3f", "3fr", "erf", "kdc", "mrw", "mos", "raw", "rwl", "iiq");
		type("Video", VIDEO, "video/mp4", "video", "mp4", "m4v");
		type("QuickTime video", VIDEO, "video/quicktime", "video", "mov", "qt");
		type("AVI video", VIDEO, "video/x-msvideo", "video", "avi");
		type("MPEG video", VIDEO, "video/mpeg", "video", "mpg", "mpeg", "m2v");
		type("AVCHD video", VIDEO, "video/mp2t", "video", "mts", "m2ts", "ts");
		type("Windows Media video", VIDEO, "video/x-ms-wmv", "video", "wmv");
		type("Matroska video", VIDEO, "video/x-matroska", "video", "mkv");
		type("WebM video", VIDEO, "video/webm", "video", "webm");
		type("3GPP video", VIDEO, "video/3gpp", "video", "3gp", "3g2");
		type("Flash Video", FLASH, "video/x-flv", "video", "flv", "f4v");
		type("MP3 audio", AUDIO, "audio/mpeg", "audio", "mp3");
		type("AAC audio", AUDIO, "audio/mp4", "audio", "m4a", "aac");
		type("WAV audio", AUDIO, "audio/wav", "audio", "wav");
		type("Ogg audio", AUDIO, "audio/ogg", "audio", "ogg", "oga", "opus");
		type("FLAC audio", AUDIO, "audio/flac", "audio", "flac");
		type("AIFF audio", AUDIO, "audio/aiff", "audio", "aif", "aiff");
		type("Windows Media audio", AUDIO, "audio/x-ms-wma", "audio", "wma");
		type("Web page template", WEB, "text/html", "webpage", "htt");
		type("Web page", WEB, "text/html", "webpage", "html", "htm");
		type("Web Location", WEB, null, "weblocation", "webloc");
		type("PDF document", DOCUMENT, "application/pdf", "document", "pdf");
		type("Text document", DOCUMENT, "text/plain", "document", "txt");
		type("Rich text document", DOCUMENT, "application/rtf", "document", "rtf");
		type("Word document", DOCUMENT, "application/msword", "document", "doc", "docx");
		type("Excel spreadsheet", DOCUMENT, "application/vnd.ms-excel", "document", "xls", "xlsx");
		type("PowerPoint presentation", DOCUMENT, "application/vnd.ms-powerpoint", "document", "ppt", "pptx");
		type("ZIP archive", ARCHIVE, "application/zip", "archive", "zip");
	}

	private static void type(String name, String category, String mimeType, String icon, String... extensions) {
		for (String ext : extensions) {
			types.put(ext, new FileType(name, category, mimeType, icon));
		}
	}

	/**
	 * A kind of file.
	 */
	public static class FileType {
		/** E.g. "JPEG image" or "Web page template". */
		public final String name;
		/** E.g. "Image file", "Audio file" or "Media file" (videos). */
		public final String category;
		/** The MIME type, or null if there is no common one. */
		public final String mimeType;
		final String icon;

		FileType(String name, String category, String mimeType, String icon) {
			this.name = name;
			this.category = category;
			this.mimeType = mimeType;
			this.icon = icon;
		}
	}

	/**
	 * Size and format of an image, read from its header without decoding the pixels.
	 */
	public static class BasicImageInfo {
		public final int width;
		public final int height;
		/** The format as named by its reader, e.g. "jpeg" or "png". */
		public final String formatName;
		private final boolean raw;

		BasicImageInfo(int width, int height, String formatName, boolean raw) {
			this.width = width;
			this.height = height;
			this.formatName = formatName;
			this.raw = raw;
		}

		/**
		 * True for camera raw images.
		 */
		public boolean isRaw() {
			return raw;
		}

		/**
		 * The stored size; orientation is not applied.
		 */
		public Dimension getSize() {
			return new Dimension(width, height);
		}
	}

	private FileFilters() {
	}

	private static String ext(File f) {
		String ext = IO.extensionOf(f).toLowerCase(Locale.ROOT);
		// Camera thumbnails are JPEG images
		return "thm".equals(ext) ? "jpg" : ext;
	}

	public static FileType getFileType(File f) {
		return f.isDirectory() ? null : types.get(IO.extensionOf(f).toLowerCase(Locale.ROOT));
	}

	/**
	 * The category of the file's type, e.g. "Audio file", or null for folders and unknown types.
	 */
	public static String getFileCategory(File f) {
		FileType ft = getFileType(f);
		return ft != null ? ft.category : null;
	}

	/**
	 * True for a JPEG file, by its extension.
	 */
	public static boolean isJPEGImage(File f) {
		FileType ft = types.get(IO.extensionOf(f).toLowerCase(Locale.ROOT));
		return ft != null && "image/jpeg".equals(ft.mimeType);
	}

	/**
	 * True when the file is an image this program can read. Camera thumbnail (THM) files are no
	 * album images.
	 */
	public static boolean isFileSupported(File f) {
		String ext = IO.extensionOf(f).toLowerCase(Locale.ROOT);
		if (ext.isEmpty() || "thm".equals(ext) || f.isDirectory()) {
			return false;
		}
		return getReadableTypes().contains(ext) || LibRawImageReaderSpi.isFormatSupported(ext);
	}

	private static synchronized Set<String> getReadableTypes() {
		if (readableTypes == null) {
			Set<String> set = new HashSet<>(sanselanTypes);
			for (String suffix : ImageIO.getReaderFileSuffixes()) {
				set.add(suffix.toLowerCase(Locale.ROOT));
			}
			// The JDK reader reads JPEG files whatever their extension
			set.addAll(List.of("jpe", "jfif"));
			readableTypes = set;
		}
		return readableTypes;
	}

	/**
	 * True when the file is shown by an icon of its kind rather than by its own picture: folders
	 * and files that are no readable images.
	 */
	public static boolean hasIcon(File f) {
		return f.isDirectory() || !isFileSupported(f);
	}

	/**
	 * The icon image of the file's kind: "folder.png", the extension's own ("pdf.png") or the
	 * kind's ("audio.png", "video.png", "document.png"...), else "file.png". Icons are looked up in
	 * the "icons" folder of the engine's skin, then in the program's "res/icons". Null if none is
	 * there.
	 */
	public static File getIconFor(File f, AlbumBean engine) {
		List<String> names = new ArrayList<>();
		if (f.isDirectory()) {
			names.add("folder.png");
		} else {
			String ext = IO.extensionOf(f).toLowerCase(Locale.ROOT);
			if (!ext.isEmpty()) {
				names.add(ext + ".png");
			}
			FileType ft = types.get(ext);
			if (ft != null) {
				names.add(ft.icon + ".png");
			}
			names.add("file.png");
		}
		List<File> dirs = new ArrayList<>();
		if (engine != null && engine.skinDir != null) {
			dirs.add(new File(engine.skinDir, "icons"));
		}
		dirs.add(new File(Config.getConfig().progDir, "res/icons"));
		for (File dir : dirs) {
			for (String name : names) {
				File icon = new File(dir, name);
				if (icon.exists()) {
					return icon;
				}
			}
		}
		return null;
	}

	private static boolean isRaw(String ext) {
		FileType ft = types.get(ext);
		return (ft != null && RAW.equals(ft.category)) || (LibRawImageReaderSpi.isFormatSupported(ext) && !"image/jpeg".equals(ft != null ? ft.mimeType : null));
	}

	/**
	 * The readers for an image: first those registered for its extension, then any other that
	 * recognizes the content of iis (which may be null).
	 */
	public static Iterator<ImageReader> getImageReaders(String ext, ImageInputStream iis) {
		List<ImageReader> readers = new ArrayList<>();
		Set<Class<?>> providers = new HashSet<>();
		for (Iterator<ImageReader> it = ImageIO.getImageReadersBySuffix(ext.toLowerCase(Locale.ROOT)); it.hasNext();) {
			ImageReader r = it.next();
			if (providers.add(r.getOriginatingProvider() != null ? r.getOriginatingProvider().getClass() : r.getClass())) {
				readers.add(r);
			}
		}
		if (iis != null) {
			for (Iterator<ImageReader> it = ImageIO.getImageReaders(iis); it.hasNext();) {
				ImageReader r = it.next();
				if (providers.add(r.getOriginatingProvider() != null ? r.getOriginatingProvider().getClass() : r.getClass())) {
					readers.add(r);
				}
			}
		}
		return readers.iterator();
	}

	/**
	 * Reads the size and format of an image without decoding it.
	 */
	public static BasicImageInfo getBasicImageInfo(File file) throws IOException {
		String ext = ext(file);
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null) {
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			for (Iterator<ImageReader> it = getImageReaders(ext, iis); it.hasNext();) {
				ImageReader r = it.next();
				try {
					r.setInput(iis, true, true);
					int index = r.getMinIndex();
					return new BasicImageInfo(r.getWidth(index), r.getHeight(index), r.getFormatName().toLowerCase(Locale.ROOT), isRaw(ext));
				} catch (IOException | RuntimeException ex) {
					iis.seek(0);
				} finally {
					r.dispose();
				}
			}
		}
		if (sanselanTypes.contains(ext)) {
			try {
				ImageInfo info = Imaging.getImageInfo(file);
				return new BasicImageInfo(info.getWidth(), info.getHeight(), info.getFormat().getName().toLowerCase(Locale.ROOT), false);
			} catch (ImageReadException | RuntimeException ex) {
				throw new IOException("Can't read " + file + ": " + ex.getMessage(), ex);
			}
		}
		// Camera raw files without a reader: the size the camera noted in the EXIF data
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(file);
			for (ExifSubIFDDirectory dir : metadata.getDirectoriesOfType(ExifSubIFDDirectory.class)) {
				Integer w = dir.getInteger(ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH), h = dir.getInteger(ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT);
				if (w != null && h != null && w > 0 && h > 0) {
					return new BasicImageInfo(w, h, ext, isRaw(ext));
				}
			}
		} catch (ImageProcessingException | RuntimeException ex) {
			// No metadata either
		}
		throw new IOException("Unknown image format: " + file);
	}

	/**
	 * The largest subsampling (read every n:th pixel) that still leaves the image at least twice
	 * as large as needed to fit target, keeping detail for smooth scaling. At least 1.
	 */
	public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension target) {
		return calculateSubsamplingByScale(info, target, 1);
	}

	/**
	 * The largest subsampling that leaves the image at least 2^reserve times as large as needed
	 * to fit target: with reserve 0 the subsampled image just covers target. E.g. 6000x4000 into
	 * 160x160 gives 12 with reserve 1. At least 1.
	 */
	public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension target, int reserve) {
		if (info == null || target == null || target.width <= 0 || target.height <= 0 || info.width <= 0 || info.height <= 0) {
			return 1;
		}
		Dimension fit = GraphicsUtilities.fitWithinBounds(info.width, info.height, target);
		int ratio = Math.min(info.width / fit.width, info.height / fit.height);
		return Math.max(1, ratio >> Math.max(0, reserve));
	}

	public static BufferedImage loadImage(File file) throws IOException {
		return new ImageLoader(file).loadImage();
	}

	public static BufferedImage loadImage(File file, int subsampling) throws IOException {
		return new ImageLoader(file).subsampling(subsampling).loadImage();
	}

	/**
	 * Reads an image.
	 *
	 * @param subsampling read every n:th pixel in both directions, 1 for all
	 * @param param reader settings, e.g. for camera raw files, or null for the reader's defaults
	 */
	public static BufferedImage loadImage(File file, int subsampling, ImageReadParam param, ReaderFlag... flags) throws IOException {
		return new ImageLoader(file).subsampling(subsampling).param(param).flags(flags).loadImage();
	}

	/**
	 * Reads an image in full, camera raw files with the engine's raw settings.
	 */
	public static BufferedImage loadImage(File file, AlbumBean engine) throws IOException {
		return loadImage(file, 1, engine != null && isRaw(ext(file)) ? engine.getRawParam() : null);
	}

	/**
	 * The metadata of the first image in the file, for copying into scaled images, or null if no
	 * reader gives any.
	 */
	public static IIOMetadata getMetaData(File file) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null) {
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			for (Iterator<ImageReader> it = getImageReaders(ext(file), iis); it.hasNext();) {
				ImageReader r = it.next();
				try {
					r.setInput(iis, true, false);
					IIOMetadata meta = r.getImageMetadata(r.getMinIndex());
					if (meta != null) {
						return meta;
					}
				} catch (IOException | RuntimeException ex) {
					iis.seek(0);
				} finally {
					r.dispose();
				}
			}
		}
		return null;
	}

	/**
	 * A writer for images with this extension or format name, or null if there is none.
	 */
	public static ImageWriter getCapableWriter(String ext) {
		Iterator<ImageWriter> it = ImageIO.getImageWritersBySuffix(ext);
		if (!it.hasNext()) {
			it = ImageIO.getImageWritersByFormatName(ext);
		}
		return it.hasNext() ? it.next() : null;
	}

	public static byte[] saveImage(BufferedImage bi, File file, String ext, AlbumBean engine, IIOMetadata meta) throws IOException {
		return saveImage(bi, file, ext, engine, meta, defaultQuality(ext, engine));
	}

	/**
	 * Writes the image in the format of ext.
	 *
	 * @param file the file to write, or null to get the encoded bytes instead
	 * @param engine gives the background for formats without transparency and whether color
	 *        subsampling is turned off; may be null
	 * @param meta metadata (EXIF and so on) to keep, or null
	 * @param quality 0 to 1 for formats with lossy compression
	 * @return the encoded image when file is null, else null
	 */
	public static byte[] saveImage(BufferedImage bi, File file, String ext, AlbumBean engine, IIOMetadata meta, float quality) throws IOException {
		ImageWriter writer = getCapableWriter(ext.toLowerCase(Locale.ROOT));
		if (writer == null) {
			throw new IIOException("No image writer for " + ext);
		}
		try {
			return write(bi, file, engine, meta, writer, quality);
		} finally {
			writer.dispose();
		}
	}

	public static byte[] saveImage(BufferedImage bi, File file, OutputFormat format, AlbumBean engine, IIOMetadata meta) throws IOException {
		return saveImage(bi, file, format.getExtension(), engine, meta);
	}

	public static byte[] saveImage(BufferedImage bi, File file, OutputFormat format, AlbumBean engine, IIOMetadata meta, float quality) throws IOException {
		return saveImage(bi, file, format.getExtension(), engine, meta, quality);
	}

	public static void saveJPEG(BufferedImage bi, File file, AlbumBean engine) throws IOException {
		saveImage(bi, file, "jpg", engine, null);
	}

	/**
	 * Writes the image with the given writer, at the engine's quality.
	 */
	public static void saveImageWithWriter(BufferedImage bi, File file, AlbumBean engine, IIOMetadata meta, ImageWriter writer) throws IOException {
		if (writer == null) {
			throw new IIOException("No image writer for " + file.getName());
		}
		try {
			write(bi, file, engine, meta, writer, defaultQuality(writer.getOriginatingProvider().getFileSuffixes()[0], engine));
		} finally {
			writer.dispose();
		}
	}

	private static float defaultQuality(String ext, AlbumBean engine) {
		if (engine == null) {
			return 0.9f;
		}
		return ("webp".equalsIgnoreCase(ext) ? engine.getQualityPercentWebP() : engine.getQualityPercent()) / 100f;
	}

	private static byte[] write(BufferedImage bi, File file, AlbumBean engine, IIOMetadata meta, ImageWriter writer, float quality) throws IOException {
		String format = writer.getOriginatingProvider().getFormatNames()[0].toLowerCase(Locale.ROOT);
		boolean jpeg = format.contains("jpeg") || format.contains("jpg");
		int type = bi.getType();
		// JPEG has no transparency and takes only 8 bit RGB or gray pixels
		if (jpeg && type != BufferedImage.TYPE_INT_RGB && type != BufferedImage.TYPE_INT_BGR && type != BufferedImage.TYPE_3BYTE_BGR
				&& type != BufferedImage.TYPE_BYTE_GRAY) {
			bi = flatten(bi, engine != null && engine.getImageBackgroundColor() != null ? engine.getImageBackgroundColor() : Color.WHITE);
		}
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (param.canWriteCompressed()) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if (param.getCompressionType() == null && param.getCompressionTypes() != null) {
				param.setCompressionType(param.getCompressionTypes()[0]);
			}
			if (param.isCompressionLossless()) {
				param.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
			} else {
				param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
			}
		}
		ImageTypeSpecifier spec = ImageTypeSpecifier.createFromRenderedImage(bi);
		IIOMetadata metadata = null;
		if (meta != null) {
			try {
				metadata = writer.convertImageMetadata(meta, spec, param);
			} catch (RuntimeException ex) {
				metadata = null;
			}
		}
		if (jpeg && engine != null && engine.isDisableColorSubsampling()) {
			if (metadata == null) {
				metadata = writer.getDefaultImageMetadata(spec, param);
			}
			noColorSubsampling(metadata);
		}
		byte[] bytes;
		try {
			bytes = encode(bi, writer, metadata, param);
		} catch (IIOException | RuntimeException ex) {
			if (meta == null) {
				throw ex;
			}
			// Metadata of another kind of image (e.g. gray or CMYK) can't be written with this one
			bytes = encode(bi, writer, null, param);
		}
		if (file == null) {
			return bytes;
		}
		IO.writeBytes(bytes, file);
		if (file instanceof CachedFile) {
			((CachedFile) file).clear();
		}
		return null;
	}

	private static byte[] encode(BufferedImage bi, ImageWriter writer, IIOMetadata metadata, ImageWriteParam param) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(bi, null, metadata), param);
		}
		return bos.toByteArray();
	}

	private static BufferedImage flatten(BufferedImage bi, Color background) {
		BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		try {
			g.setColor(background);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.drawImage(bi, 0, 0, null);
		} finally {
			g.dispose();
		}
		return rgb;
	}

	/**
	 * Sets every component of a JPEG's frame to full resolution (sampling factors 1x1), so colors
	 * are stored at the resolution of brightness.
	 */
	private static void noColorSubsampling(IIOMetadata metadata) throws IIOInvalidTreeException {
		String formatName = "javax_imageio_jpeg_image_1.0";
		if (!formatName.equals(metadata.getNativeMetadataFormatName())) {
			return;
		}
		Node root = metadata.getAsTree(formatName);
		boolean changed = false;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!"markerSequence".equals(n.getNodeName())) {
				continue;
			}
			for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
				if ("sof".equals(m.getNodeName())) {
					NodeList specs = m.getChildNodes();
					for (int i = 0; i < specs.getLength(); i++) {
						org.w3c.dom.Element spec = (org.w3c.dom.Element) specs.item(i);
						spec.setAttribute("HsamplingFactor", "1");
						spec.setAttribute("VsamplingFactor", "1");
						changed = true;
					}
				}
			}
		}
		if (changed) {
			metadata.setFromTree(formatName, root);
		}
	}
}
