package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;
import javax.script.ScriptException;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;

public class AlbumBean implements ImageObserver , AlbumEngine, Cloneable {

	private enum MakeMode {
		smart, all, changes
	}

	Scope globalVariables;

	Template slideTemplate;

	private AtomicInteger processedFiles = new AtomicInteger(0);

	private int totalFiles;

	// Image options
	private List<Variant> imageVariants = new ArrayList<Variant>();

	Dimension thumbDim = new Dimension(124, 124);

	Dimension imageDim = new Dimension(640, 480);

	private int qualityPercent = 85;

	private int imageScale = 1;

	private int thumbScale = 1;

	private boolean highThumbnailCompressionQuality = false;

	private boolean makeThumbs = true;

	private String scalingMethod = "ScaleSmooth";

	private boolean appendImages = false;

	private boolean keepMetaData = false;

	private boolean keepXmpData = true;

	private boolean copyOriginals = true;

	private String thumbDirectory = "thumbs";

	private boolean useCustomVideoSettings = false;

	private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();

	boolean _useScaledImagesAsOriginals = false;

	boolean forceProcessing = false;

	private File slidesDir;

	private File rootImageDir;

	transient AlbumObject root;

	File rootOutputDir;

	private PageNamer pageNamer;

	private SkinProperties skinProperties = new SkinProperties(skinDir);

	private String creator = "";

	private String rights = "";

	private String rightsURL = "";

	private boolean overrideExistingCopyright = false;

	private ImageProcessor imageProcessor = new StandardImageProcessor();

	private long lastMadeDate;

	private String imageSettingsHash;

	private String lastImageSettingsHash;

	private String videoSettingsHash;

	private String lastVideoSettingsHash;

	private class ImageProcessingTask implements Callable<Object> {

		private Counter counter;

		private File dir;

		private File outputDir;

		private AlbumObject folder;

		private AlbumObject[] objects;

		public ImageProcessingTask(Counter counter, File dir, File outputDir, AlbumObject folder, AlbumObject[] objects) {
			this.counter = counter;
			this.dir = dir;
			this.outputDir = outputDir;
			this.folder = folder;
			this.objects = objects;
		}

		@Override
		public Object call() throws Exception {
			imageProcessor.processImages(AlbumBean.this, counter, dir, outputDir, objects);
			return null;
		}

	}

	class EvalStat {

		String expr;

		int invocations;

		Stopwatch stopwatch = new Stopwatch();

		@Override
		public String toString() {
			// Only the first 40 characters of the expression are shown.
			return stopwatch + "\tInvocations: " + invocations + "\tExpr: " + expr.substring(0, expr.length() <= 40 ? expr.length() : 40);
		}
	}

	public static class Counter {

		private AtomicInteger x;

		public Counter(int startValue) {
			x = new AtomicInteger(startValue);
		}

		public int value() {
			return x.get();
		}

		public int next() {
			// Returns the value before incrementing, so a counter started at 0 yields 0, 1, 2.
			return x.getAndIncrement();
		}
	}

	class StandardImageProcessor implements ImageProcessor {

		private boolean createHardLinks;

		@Override
		public void processImages(AlbumBean engine, Counter c, File dir, File outputDir, AlbumObject[] objects) throws IOException, OperationAbortedException, ElementException, ScriptException {
			createHardLinks = Config.getConfig().isUseHardLinks();
			File thumbsDir = new File(outputDir, thumbDirectory);
			IO.createDirectories(thumbsDir.toPath());
			String rootPath = IO.relativePath(rootOutputDir, thumbsDir);
			Set<String> outputNames = CachedFile.map(outputDir).keySet();
			Map<String, CachedFile> thumbsContents = CachedFile.map(thumbsDir);
			Map<String, CachedFile> slidesContents = CachedFile.map(slidesDir);
			// Several tasks can share one Counter over the same array. Each claims the next index
			// atomically, so no object is handled twice, and the loop ends once the counter passes
			// objects.length.
			for (int i = c.next(); i < objects.length; i = c.next()) {
				AlbumObject ao = objects[i];
				// A slide page is written only when a slide template exists; web locations get one
				// only if the skin asks. Otherwise a slide page left from an earlier make is
				// deleted.
				if (slideTemplate != null && (ao.getCategory() != Category.webLocation || getSkinProperties().isMakeWebLocationSlides())) {
					makeSlide(ao, rootPath);
				} else {
					File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
					f.delete();
				}
				// This event carries the processed count from before this object, and the one made
				// after processing carries the incremented count. An abort is checked after each.
				AlbumBeanEvent eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(), i + 1, objects.length, processedFiles.get(), totalFiles);
				if (ao.isIncluded()) {
					processImage(engine, ao, outputDir, outputNames, thumbsContents, slidesContents, eventObject);
				}
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
				eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(), i + 1, objects.length, processedFiles.addAndGet(1), totalFiles);
				AlbumBean.this.fireImageProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
			}
		}

		@Override
		public void processImage(AlbumBean engine, AlbumObject ao, File outputDir, Set<String> outputNames, Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents, AlbumBeanEvent eventObject) {
			try {
				File thumbsDir = new File(outputDir, thumbDirectory);
				Scope locals = ao.getVars();
				Dimension imageDim = getImageDim(locals);
				Dimension thumbDim = getThumbDim(locals);
				ImageRenderer imageRenderer = ao.getRenderer();
				imageRenderer.deleteUnusedVariants(thumbsContents, slidesContents);
				Orientation orientation = ao.getOrientation();
				String il = getImageLinking(locals);
				VideoProcessor vp = AlbumBean.this.getVideoProcessor();
				if (!useCustomVideoSettings) {
					vp.setVideoParameters(null);
				}
				boolean supportedVideo = vp.isFormatSupported(ao.getFile());
				// Holding the bean's monitor makes video encoding and copying of originals run one
				// object at a time across tasks. Thumbnail and closeup scaling below runs outside
				// it.
				synchronized (AlbumBean.this) {
					fireImageProcessingStarted(eventObject);
					if (supportedVideo && !ao.isIncludeOriginal()) {
						AlbumObjectProperties props = ao.getProperties();
						AlbumBean.this.root.getProperties().put("ffmpegVideo", true);
						String lastHash = props.get("videoSettingsHash", lastVideoSettingsHash);
						boolean changed = !videoSettingsHash.equals(lastHash);
						CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
						CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));
						if ((outputVideoFile.lastModified() == 0) && (oldOutputVideoFile.lastModified() != 0)) {
							oldOutputVideoFile.renameTo(outputVideoFile);
							outputVideoFile = oldOutputVideoFile;
						}
						// Re-encode when every file is remade, when the stored settings hash
						// differs, or when the output is older than the source. Objects with no
						// stored hash are compared against lastVideoSettingsHash.
						if ((getMakeMode() == MakeMode.all) || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
							vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {

								private DecimalFormat twoDec = new DecimalFormat("0.##");

								@Override
								public void progress(long currentMillis, long durationMillis) {
									// For example, 1500 of 6000 ms gives "25%". A zero duration
									// divides as double and formats without throwing.
									eventObject.msg = ao.getName() + " (" + twoDec.format((double) currentMillis / durationMillis * 100.0) + "%)";
									engine.fireImageProcessingStarted(eventObject);
									if (eventObject.isAborted()) {
										vp.abortProcessing();
										// Stop the encoder first, so that throwing out of the
										// monitor does not leave it running.
										throw new OperationAbortedException();
									}
								}
							});
							vp.processVideo(ao.getFile(), orientation, (TimeCode) props.get("videoClipStart"), (TimeCode) props.get("videoClipLength"), outputDir);
							props.put("videoSettingsHash", vp.getVideoSettingsHash());
							props.save(true);
						}
					} else // Video or image copy?
					if (!outputDir.equals(ao.getFile().getParentFile()) && (ao.getCategory() != Category.webPage)) {
						// Originals are copied when linked to and copying is on, or when scaled
						// images are linked but this file cannot be scaled. The returned flag
						// decides whether later copies in this task still try hard links.
						if ((copyOriginals && (il.equals("LinkOriginals") || il.equals("LinkOriginalsViaScaled"))) || (il.equals("LinkScaled") && !isSupportedImage(ao))) {
							if (ao.getCategory() == Category.video) {
								createHardLinks = IO.copyFile(ao.getFile(), slidesDir, !appendImages, createHardLinks);
							} else {
								createHardLinks = IO.copyFile(ao.getFile(), outputDir, !appendImages, createHardLinks);
							}
						} else if (outputNames.contains(ao.getFile().getName())) {
							File f = new File(outputDir, ao.getFile().getName());
							// Delete a previously copied original only when
							// IO.isSubdirectoryOf(outputDir, root file) holds.
							if (IO.isSubdirectoryOf(outputDir, root.getFile())) {
								f.delete();
							}
						}
					}
				}
				File file = ao.getFile();
				File repFile = ao.getRepresentingImageFile();
				String category = FileFilters.getFileCategory(file);
				boolean mediaFile = "Media file".equals(category) || "Flash Video".equals(category) || ao.getCategory() == Category.video;
				// A representing image, such as a video poster, replaces the source for closeups
				// and thumbnails.
				if (repFile != null) {
					file = repFile;
				}
				if (repFile != null || isSupportedImage(ao)) {
					File thumbFile = new CachedFile(thumbsDir, getTargetThumbName(ao.getName()));
					File scaledFile = new CachedFile(slidesDir, getTargetName(ao.getName()));
					BufferedImage original = null;
					IIOMetadata meta = null;
					// The cached result has three states: null means not yet computed. The
					// assignment inside the condition below runs only if short-circuiting reaches
					// it. The value is passed on to the thumbnail check, so the XMP read happens
					// at most once per object.
					Boolean changed = null;
					FilterList stack = (FilterList) ao.getProperties().get("filterList");
					FilterRenderer filterRenderer = null;
					if (stack != null) {
						filterRenderer = new FilterRenderer();
						filterRenderer.setFilterList(stack);
					}
					if (getMakeMode() == MakeMode.all || (makeThumbs && imageRenderer.isThumbsDirty(thumbFile, thumbsContents)) || ((!il.equals("LinkOriginals") || repFile != null) && (imageRenderer.isCloseupsDirty(scaledFile, slidesContents) || (changed = isImageSettingsChanged(scaledFile, changed))))) {
						int subsampling = 1;
						boolean isPhotoSphere = PhotoSphere.isPhotoSphere(ao);
						// Photo spheres are always decoded at full size. ScaleSmooth also decodes
						// at full size unless the maxSubsampling system property caps subsampling.
						// A non-numeric value there throws NumberFormatException, which is not
						// caught here.
						if (!isPhotoSphere) {
							if (!scalingMethod.equals("ScaleSmooth")) {
								subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), imageRenderer.getMaxCloseupDimension(imageDim));
							} else if (System.getProperty("maxSubsampling") != null) {
								int maxSubsampling = Integer.parseInt(System.getProperty("maxSubsampling"));
								int ss = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), imageRenderer.getMaxCloseupDimension(imageDim), 0);
								subsampling = Math.min(maxSubsampling, ss);
							}
						}
						if (_useScaledImagesAsOriginals && scaledFile.exists()) {
							original = FileFilters.loadImage(scaledFile);
						} else {
							// Raw files use the object's stored read parameters, defaulting to
							// getRawParam().
							original = FileFilters.loadImage(file, subsampling, ao.getImageInfo().isRaw() ? (ImageReadParam) ao.getProperties().get("imageReadParam", getRawParam()) : null);
						}
						// The image is upright from here on, so a copied orientation tag is reset
						// to 1 after saving. Otherwise viewers would rotate it a second time.
						original = RotationSupport.adjustOrientation(original, orientation);
						boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;
						// Stamping imageSettingsHash into the closeup's XMP lets
						// isImageSettingsChanged read it back from the file on a later make.
						if (writeXmpToJPEG) {
							XmpManager mgr = ao.getXmpManager();
							mgr.setMileNixProperty("imageSettingsHash", imageSettingsHash);
							mgr.deleteMileNixProperty("from");
							injectCopyrightProperty(mgr.getCreator(), creator, mgr::setCreator);
							injectCopyrightProperty(mgr.getRights(), rights, mgr::setRights);
							injectCopyrightProperty(mgr.getRightsURL(), rightsURL, mgr::setRightsURL);
						}
						if (!il.equals("LinkOriginals") || (ao.getCategory() == Category.video && repFile != null)) {
							String ext = IO.extensionOf(file).toLowerCase();
							// The source is re-encoded unless it is a JPEG that fits imageDim, is
							// not forced, has no filters, variants or non-normal orientation.
							// Otherwise its bytes are copied unchanged. For example, a 600x400
							// JPEG within 640x480 is copied as-is.
							if (!"jpeg".equals(ext) && !"jpg".equals(ext) || forceProcessing || original.getWidth() > imageDim.width || original.getHeight() > imageDim.height || (stack != null && stack.getPosition() != 0) || (!filters.isEmpty()) || (!imageVariants.isEmpty() && skinProperties.isSupportsVariants()) || (orientation != Orientation.normal)) {
								BufferedImage bi = processFilters(filterRenderer, original, ao, locals, 1);
								if (isPhotoSphere) {
									bi = PhotoSphere.scaleToPowerOfTwo(bi, engine);
									PhotoSphere.addAutoCalculatedFields(ao, bi);
									bi = processFilters(filterRenderer, bi, ao, locals, 2);
								} else {
									bi = imageRenderer.processCloseups(bi, filterRenderer, slidesDir);
								}
								Dimension realImageDim = getScaledDim(imageDim, imageScale);
								Dimension realThumbDim = getScaledDim(thumbDim, thumbScale);
								// When the closeup is larger than the thumbnail in both
								// dimensions, the renderer's intermediate image becomes the
								// thumbnail source. This avoids scaling down from the full
								// original again.
								if (realImageDim.width > realThumbDim.width && realImageDim.height > realThumbDim.height) {
									original.flush();
									original = imageRenderer.getAndResetIntermediateImage();
								}
								if (keepMetaData) {
									try {
										meta = FileFilters.getMetaData(file);
									} catch (UnsupportedOperationException e) {
										// No meta data
									}
								}
								// Nothing is written when the closeup target is the source file
								// itself.
								if (!scaledFile.equals(file)) {
									if (!scaledFile.getParentFile().exists()) {
										Files.createDirectory(scaledFile.getParentFile().toPath());
									}
									if (writeXmpToJPEG && FileFilters.isJPEGImage(scaledFile)) {
										// The image is encoded to bytes first so XmpManager can
										// write it together with the XMP packet.
										byte[] bytes = FileFilters.saveImage(bi, null, IO.extensionOf(scaledFile), AlbumBean.this, meta);
										ao.getXmpManager().save(bytes, scaledFile);
									} else {
										FileFilters.saveImage(bi, scaledFile, IO.extensionOf(scaledFile), AlbumBean.this, meta);
									}
									bi.flush();
									if (meta != null && orientation != Orientation.normal) {
										try {
											RotationSupport.setOrientation(1, scaledFile);
										} catch (IOException e) {
											// Ignore...
										}
									}
								}
							} else {
								IO.copyFile(file, scaledFile);
							}
						}
					}
					if (makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all || imageRenderer.isThumbsDirty(thumbFile, thumbsContents) || isImageSettingsChanged(scaledFile, changed))) {
						// Null when no closeup was made in this pass, so the source has to be
						// loaded here.
						if (original == null) {
							int subsampling = 1;
							if (!scalingMethod.equals("ScaleSmooth")) {
								subsampling = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), imageRenderer.getMaxThumbDimension(thumbDim));
							}
							if (_useScaledImagesAsOriginals && scaledFile.exists()) {
								original = FileFilters.loadImage(scaledFile);
							} else {
								original = FileFilters.loadImage(file, subsampling, (ImageReadParam) ao.getProperties().get("imageReadParam"));
								original = RotationSupport.adjustOrientation(original, orientation);
							}
						}
						BufferedImage bi = imageRenderer.processThumbs(original, repFile, filterRenderer, thumbsDir);
						String ext = IO.extensionOf(thumbFile).toLowerCase();
						int qualityPercent = "webp".equals(ext) ? engine.getQualityPercentWebP() : engine.getQualityPercent();
						// WebP uses its own quality setting. For example, 85 percent becomes
						// 0.85f, and high thumbnail quality forces 0.95f regardless.
						FileFilters.saveImage(bi, thumbFile, ext, engine, meta, highThumbnailCompressionQuality ? 0.95f : qualityPercent / 100F);
						if (meta != null && orientation != Orientation.normal) {
							try {
								RotationSupport.setOrientation(1, thumbFile);
							} catch (IOException e) {
								// Ignore...
							}
						}
					}

				}
			} catch (IOException | XMPException ex) {
				// I/O and XMP errors are reported for this file only, and the task goes on with
				// the next object. Other exceptions propagate.
				fireErrorOccured(ex, ao.getFile());
			}
		}

		private void injectCopyrightProperty(final String existing, final String def, XMPConsumer<String> consumer) throws XMPException {
			// An empty default is never written. An existing value is kept unless overriding is
			// enabled.
			if (def.length() > 0 && (overrideExistingCopyright || existing == null || existing.length() == 0)) {
				consumer.accept(def);
			}
		}

		/**
		 * Mode "all" always reports a change, and "changes" never does, so only file dates matter
		 * there. Smart mode reuses the cached result, then the stored hashes for closeups older
		 * than the last make, then the closeup's own XMP. If that XMP cannot be read, it falls
		 * back to lastImageSettingsHash.
		 */
		private boolean isImageSettingsChanged(File scaledFile, Boolean lastResult) {
			switch (getMakeMode()) {
				case all:
					return true;
				case changes:
					return false;
			}
			//Cache changed result for all images
			if (lastResult != null) {
				return lastResult;
			}
			//Scaled file older than the last make: compare the stored settings hashes
			if (scaledFile.lastModified() < lastMadeDate) {
				return !imageSettingsHash.equals(lastImageSettingsHash);
			}
			//Check image XMP directly and compare with expected last value
			String currentSettingsHash = lastImageSettingsHash;
			try {
				String xml = Imaging.getXmpXml(scaledFile);
				XMPMeta meta = XMPMetaFactory.parseFromString(xml);
				String current = meta.getPropertyString("http://ns.milenix.net/1.0/", "milenix:imageSettingsHash");
				if (current != null) {
					currentSettingsHash = current;
				}
			} catch (RuntimeException | XMPException | IOException | ImageReadException e) {
				MileNix.logger.log(Level.FINE, "For file: {0}: {1}", new Object[] {
					scaledFile, e.toString()
				});
			}
			return !imageSettingsHash.equals(currentSettingsHash);
		}

	}

	/**
	 * Entries are keyed by the File or Section object given. clear() swaps in a new map rather
	 * than emptying the old one.
	 */
	public class ASTCache {
		public void clear() {
			cache = new HashMap<Object, AST>();
		}

		private Map<Object, AST> cache = new HashMap<Object, AST>();

		/**
		 * Cache assumes all templates are considered constant (not data dependent).
		 *
		 * @param f
		 *            The template to evaluate
		 * @return The AST
		 * @throws IOException
		 * @throws ElementException
		 */
		public AST get(File f) throws IOException, ElementException {
			AST ast = cache.get(f);
			if (ast == null) {
				// The key is the unresolved file, so link targets are resolved only on the first
				// lookup.
				ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
				cache.put(f, ast);
			}
			return ast;
		}

		/**
		 * Cache assumes all {@link Section}s are considered constant (not data dependent).
		 *
		 * @param sec
		 *            The section to evaluate
		 * @return The AST
		 * @throws ElementException
		 */
		public AST get(Section sec) throws ElementException {
			AST ast = cache.get(sec);
			if (ast == null) {
				ast = new AST(AlbumBean.this, new Template(sec).toSection(globalVariables));
				cache.put(sec, ast);
			}
			return ast;
		}
	}

}
