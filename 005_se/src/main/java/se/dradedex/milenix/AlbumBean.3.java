package se.dradedex.milenix;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptException;

import marcoschmidt.ImageInfo;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

/**
 * Drives album generation: builds each folder's index, slide and data pages, then recurses into
 * subfolders.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	private final Config cfg = Config.getConfig();
	Template slideTemplate;
	private AtomicInteger processedFiles = new AtomicInteger(0);
	private int totalFiles;
	private int limit = 0;
	private int cpuCores = calculateDefaultThreads();
	private ThemeImageProcessor themeImageProcessor = null;
	private boolean subdirs = true;
	private boolean updatedDirsOnly = false;
	private boolean copyOriginals = true;
	private String style = "Linen.css";
	private String thumbDirectory = "thumbs";
	private String closeupDirectory = "slides";
	private String slideDirectory = "slides";
	private String closeupPrefix = "";
	private String pageExtension = ".html";
	private boolean includeDirectories = true;
	private String textEncoding;
	private boolean writeUTF8 = true;
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	private File slidesDir;
	private File resDir;
	public File srcResDir;
	private File rootImageDir;


	ExecutorService threadPool = null;
	int indexNum; // Index within the current folder
	ASTEvaluator evaluator;
	private ImageProcessor imageProcessor = new StandardImageProcessor();

	AlbumObject[] currentObjects;	// Visible objects of the current folder
	AlbumObject[] reallyAllObjects; // All objects of the current folder, except those that failed to register

	/**
	 * A single Counter is shared by all image tasks of one folder; next() gives each caller a
	 * distinct value, from the start value upward.
	 */
	public static class Counter {
		private AtomicInteger x;

		public Counter(int startValue) {
			x = new AtomicInteger(startValue);
		}

		public int value() {
			return x.get();
		}

		public int next() {
			return x.getAndIncrement();
		}
	}

	private class ImageProcessingTask implements Callable<Object> {
		private Counter counter;
		private File dir;
		private File outputDir;
		private AlbumObject folder;
		private AlbumObject[] objects;

		public ImageProcessingTask(Counter counter, File dir, File outputDir, AlbumObject folder,
				AlbumObject[] objects) {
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

	/**
	 * Recursive and depth-first; level 0 is the root folder, and only then are the resource, style
	 * and project res files copied.
	 */
	private void makeAlbumForFolder(AlbumObject folder, File outputDir, int level)
			throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		fireFolderProcessingStarted(folder);
		if (!folder.isFolder()) {
			throw new IllegalArgumentException(Msg.get("engine.invalidDirectoryError"));
		}
		List<AlbumObject> children = folder.getChildren();
		// reallyAllObjects keeps web pages, allObjects drops them, and objects also drops folders.
		AlbumObject[] reallyAllObjects = toArray(children);
		AlbumObject[] allObjects = toArray(excludePages(children));
		AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
		// Dropping folders here means they are neither listed nor recursed into further down.
		if (!subdirs && !includeDirectories) { // subfolders are neither shown nor processed
			allObjects = objects;
		}
		objects = limitTo(objects, limit);
		allObjects = limitTo(allObjects, limit);
		IO.createDirectories(outputDir.toPath());
		if (level == 0) {
			if (resDir != null) {
				File stylesResDir = new File(skinDir, "styles/" + IO.baseName(style));
				IO.copyDirectoryContent(this.srcResDir, this.resDir, true, null,
						Config.getConfig().isUseHardLinks());
				if (stylesResDir.exists()) {
					IO.copyDirectoryContent(stylesResDir, this.resDir, true, null,
							Config.getConfig().isUseHardLinks());
				}
				File commonStyleFile = new File(this.skinDir, "common.css");
				// common.css is built from base.css (the skin's, else the program's) followed by
				// common.css, and written as one file.
				if (commonStyleFile.exists()) {
					File baseStyleFile = new File(this.skinDir, "base.css");
					if (!baseStyleFile.exists()) {
						baseStyleFile = new File(cfg.progDir, "system/base.css");
					}
					if (baseStyleFile.exists()) {
						StringWriter sw = new StringWriter();
						processTemplateFile(baseStyleFile, sw);
						processTemplateFile(commonStyleFile, sw);
						IO.writeChangedTextFile(sw.toString(), new File(this.resDir, "common.css"), writeUTF8 ? "UTF-8" : textEncoding);
					} else {
						processTemplateFile(commonStyleFile, new File(this.resDir, "common.css"));
					}
				}
				File styleFile = new File(this.skinDir, "styles/" + this.style);
				File destFile = new File(this.resDir, "styles.css");
				// A missing or empty style file removes any styles.css left from an earlier run.
				if (this.style != null && styleFile.exists() && styleFile.length() > 0) {
					processTemplateFile(styleFile, destFile);
				} else {
					destFile.delete();
				}
			}
			File projectResDir = new File(rootImageDir, "res");
			// Skipped when the project res folder is the output res folder, so it is never copied
			// onto itself.
			if (projectResDir.exists() && !projectResDir.equals(this.resDir) && this.resDir != null) {
				copyAlbumFolder(projectResDir, this.resDir, new AlbumFileFilter(this).setResDir(true));
			}
		}
		File gifsDir = new File(this.skinDir, "gifs");
		if (gifsDir.exists()) {
			File outputGifsDir = new File(outputDir, "gifs");
			cleanIfRequested(outputGifsDir);
			IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
		}
		// Register all variables before we do anything with this album
		AlbumBeanEvent eventObject = new AlbumBeanEvent(this, folder.getFile(),
				IO.relativePath(folder.getFile(), this.rootImageDir.getParentFile()),
				Msg.get("engine.readingMetadataInfo"), 0, objects.length, this.processedFiles.get(), this.totalFiles);
		fireImageProcessingStarted(eventObject);
		// Variables are registered for every object, pages included, before anything else reads
		// them; objects that fail are then removed from all three arrays.
		Collection<AlbumObject> errorObjects = registerVariables(reallyAllObjects, outputDir);
		allObjects = excludeErrors(allObjects, errorObjects);
		objects = excludeErrors(objects, errorObjects);
		reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);
		eventObject = new AlbumBeanEvent(this, folder.getFile(),
				IO.relativePath(folder.getFile(), this.rootImageDir.getParentFile()), Msg.get("engine.makingIndexPages"),
				0, objects.length, this.processedFiles.get(), this.totalFiles);
		fireImageProcessingStarted(eventObject);

		// Folders count as visible only when includeDirectories is set.
		AlbumObject[] visibleObjects = excludeHidden(includeDirectories ? allObjects : objects);
		this.reallyAllObjects = reallyAllObjects;
		this.currentObjects = visibleObjects;
		Scope folderVars = createFolderVars(folder, outputDir, visibleObjects, objects, level).name("FolderVars");
		Scope currentfolderScope = new Scope(folder.getVars().getMap()).name("Current folder");
		this.evaluator.setCurrentFolderScope(currentfolderScope);

		// Entered here and exited after the postdir scripts; recursion into subfolders happens
		// only after the exit.
		evaluator.enterScope(folderVars);
		// Skin predir runs before system predir, and both run before the index pages are made.
		processScript(resolveScriptFile(skinDir, "predir"), folderVars);
		processScript(resolveScriptFile(cfg.progDir, "system/predir"), folderVars);
		makeIndexPages(folder, outputDir, visibleObjects, folderVars);

		this.slidesDir = new File(outputDir, slideDirectory);
		IO.createDirectories(this.slidesDir.toPath());
		// Reset for every folder, so indexes count within the current folder only.
		indexNum = 0;

		for (AlbumObject ao : reallyAllObjects) {
			if (ao.getCategory() == Category.webPage && getSkinProperties().isFullSiteSupport()) {
				assertPageUpdated(ao);
				File targetPage = new File(outputDir, IO.baseName(ao.getFile()) + getPageExtension());
				ao.getVars().setOuter(folderVars);
				processTemplateFile(ao.getFile(), targetPage, ao.getVars());
			}
		}
		JSONMaker jm = getJSONMaker();
		if (jm != null) {
			jm.makeDataPages(folder, outputDir, reallyAllObjects);
			if (jm.isMakeTree() && level == 0) {
				jm.makeTree(folder, outputDir);
			}
		}
		adjustImageLinks(outputDir, getSkinProperties().isMakeWebLocationSlides() ? objects
				: excludeCategory(objects, Category.webLocation));

		// cpuCores identical tasks share one Counter and the same objects array; invokeAll waits
		// until all of them finish.
		Counter c = new Counter(0);
		List<Callable<Object>> tasks = new ArrayList<>();
		for (int i = 0; i < cpuCores; i++) {
			tasks.add(new ImageProcessingTask(c, folder.getFile(), outputDir, folder, objects));
		}
		try {
			List<Future<Object>> results = threadPool.invokeAll(tasks);
			for (Future<Object> result : results) {
				// Invoke get() to get rid of any exceptions. The result itself
				// should always be null.
				result.get();
			}
		} catch (InterruptedException e) {
			// Continue with the rest of the folder
		} catch (ExecutionException ex) {
			// The cause is rethrown as its own type so callers see the declared exceptions; an
			// abort is rethrown without printing a stack trace.
			Throwable t = ex.getCause();
			if (!(t instanceof OperationAbortedException)) {
				t.printStackTrace(System.err);
			}
			if (t instanceof ElementException) {
				throw (ElementException) t;
			} else if (t instanceof ScriptException) {
				throw (ScriptException) t;
			} else if (t instanceof IOException) {
				throw (IOException) t;
			} else if (t instanceof OperationAbortedException) {
				throw (OperationAbortedException) t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else if (t instanceof Error) {
				throw (Error) t;
			} else {
				// Any other checked cause is wrapped.
				throw new RuntimeException(t);
			}
		}

		// A representing image in this folder that is itself excluded has not been processed by
		// the tasks above, yet the folder's thumbnail needs it.
		AlbumObject representing = folder.getRepresentingAlbumObject();
		if (representing != null && representing.getParent() == folder && representing.isDisplayableImage()
				&& !representing.isIncluded()) {
			registerVariables(representing, outputDir, true);
			imageProcessor.processImage(this, representing, outputDir, new HashSet<File>(), new HashMap(),
					new HashMap(), eventObject);
		}

		if (themeImageProcessor != null) {
			themeImageProcessor.processThemeImage(folder, outputDir);
		}

		processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
		processScript(resolveScriptFile(cfg.progDir, "system/postdir"), folderVars);
		fireFolderProcessingFinished(folder);
		// Drops the thumbs and slides folders when nothing was written into them.
		removeIfEmpty(new File(outputDir, thumbDirectory));
		removeIfEmpty(new File(outputDir, slideDirectory));
		this.evaluator.exitScope(folderVars);

		if (this.subdirs) {
			for (AlbumObject ao : allObjects) {
				if (ao.isFolder()) {
					File sourceSubDir = ao.getFile();
					File outputSubDir = new File(outputDir, sourceSubDir.getName());
					if (needsToProcessDir(ao, outputSubDir)) {
						makeAlbumForFolder(ao, outputSubDir, level + 1);
					}
				}
			}
		}
		folder.invalidate();
	}

	private boolean needsToProcessDir(AlbumObject folder, File outputDir) throws IOException {
		// A folder is processed when updated-only mode is off, its output is missing, or the
		// source is at least as new as the output; equal times also reprocess.
		boolean needToProcessDir = !this.updatedDirsOnly || !outputDir.exists() || MileNixUtilities.deepLastModified(folder) >= IO.deepLastModified(outputDir);
		return needToProcessDir;
	}

	/**
	 * listFiles gives null for a missing path or a non-directory, and then nothing is deleted.
	 */
	private static void removeIfEmpty(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null && files.length == 0) {
			dir.delete();
		}
	}

	/**
	 * With no errors the same array is returned; otherwise a new array without every element equal
	 * to an error object.
	 */
	private AlbumObject[] excludeErrors(AlbumObject[] objects, Collection<AlbumObject> errors) {
		if (errors.isEmpty()) {
			return objects;
		}
		LinkedList<AlbumObject> list = new LinkedList<AlbumObject>();
		for (AlbumObject object : objects) {
			list.addLast(object);
		}
		list.removeAll(errors);
		return list.toArray(new AlbumObject[list.size()]);
	}

	/**
	 * The stream is closed on return and on failure; an unrecognized format throws with the file
	 * name appended.
	 */
	ImageInfo getImageInfo(File file) throws IOException {
		ImageInfo ii = new ImageInfo();
		try (FileInputStream fis = new FileInputStream(file)) {
			ii.setCollectComments(true);
			ii.setInput(fis);
			ii.setEncoding(this.textEncoding);
			if (!ii.check()) {
				throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
			}
			return ii;
		}
	}

	/**
	 * Videos link to the converted output when originals are copied or not included, web pages
	 * link to their generated page, and other files link to the copy in outputDir only when
	 * originals are copied or linking is "LinkScaled"; otherwise the source file.
	 */
	private String getOriginalPath(AlbumObject ao, File outputDir, File fromDir) throws IOException {
		File file = ao.getFile();
		Scope vars = ao.getVars();
		VideoProcessor vp = getVideoProcessor();
		vp.setAllowPrompting(true);
		if (vp.isFormatSupported(file)) {
			if (this.copyOriginals || !includeOriginal(ao)) {
				file = vp.getOutputVideoFile(ao.getFile(), outputDir);
			}
		} else if (ao.getCategory() == Category.webPage) {
			file = new File(outputDir, IO.baseName(file) + getPageExtension());
		} else if (this.copyOriginals || getImageLinking(vars).equals("LinkScaled")) {
			file = new File(outputDir, file.getName());
		}
		String path = attemptRelativePath(file, fromDir);
		// "./x.jpg" becomes "x.jpg".
		if (path.startsWith("./")) {
			path = path.substring(2);
		}
		return path;
	}

	private String attemptRelativePath(File file, File fromDir) {
		// If no relative path can be formed, the absolute path is turned
		// into a "file:///" URI instead.
		String rel = IO.relativePath(file, fromDir);
		File relativeFile = new File(rel);
		if (relativeFile.isAbsolute()) {
			String uri = relativeFile.toURI().toString();
			String prefix = "file:";
			int i;
			for (i = prefix.length(); i < uri.length() && uri.charAt(i) == '/'; i++) {
				// Just locate starting point
			}
			return prefix + "///" + uri.substring(i);
		}
		return encode(rel);
	}

	/**
	 * ControlFiles.meta is tried first, then meta.properties; entries with empty values are
	 * dropped, and a new empty map is returned when neither file exists.
	 */
	static Map getFolderProperties(File dir) throws IOException {
		File mapFile = ControlFiles.meta(dir);
		if (!mapFile.exists()) {
			mapFile = new File(dir, "meta.properties");
		}
		if (mapFile.exists()) {
			Map props = IO.readMapFile(mapFile);
			Iterator it = props.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				if (((String) e.getValue()).isEmpty()) {
					it.remove();
				}
			}
			return props;
		}
		return new HashMap();
	}

	/**
	 * Adds link variables to a file object.
	 *
	 * The added variables are: <ul>
	 * <li><code>thumbPath</code>, <code>closeupPath</code>, <code>imagePath</code> and <code>contentPath</code></li>
	 * <li><code>imageSrcset</code> and <code>thumbSrcset</code> when renditions exist</li>
	 * <li><code>iconPath</code>, <code>originalPath</code>, <code>videoPath</code> and <code>targetURL</code> where they apply</li>
	 * <li><code>representingFile</code> - the file representing this object, which is also returned</li>
	 * </ul>
	 * <p/>
	 */
	File addImageLinks(AlbumObject ao, File outputDir, File fromDir, boolean inSlides) throws IOException {
		// Paths are relative to an index page when inSlides is false and to a slide page when
		// true, e.g. "thumbs/x.jpg" and "slides/x.jpg" versus "../thumbs/x.jpg" and "x.jpg".
		String toSlides = inSlides ? "" : slideDirectory + "/";
		String fromSlides = inSlides ? "../" : "";
		File file = ao.getFile();
		Scope vars = ao.getVars();
		String fileName = encode(getTargetName(file.getName()));
		String thumbFileName = encode(getTargetThumbName(file.getName()));
		String closeupPath = null;
		String originalPath = null;
		String hiResPath = null;
		String videoPath = null;
		String iconPath = null;
		// Without a res folder, icons are looked up in the gifs folder.
		String resPath = this.resDir != null ? IO.relativePath(this.resDir, fromDir) : (fromSlides + "gifs");
		String targetURL = null;
		File thmFile = ao.getRepresentingImageFile();
		File representingFile;
		String thumbPath;
		String imagePath;
		if (ao.isFolder()) {
			// A folder's closeup is the index page inside that subfolder.
			closeupPath = fromSlides + encode(file.getName()) + "/" + getMileNixWeb();
			
			representingFile = ao.getRepresentingImageFile();
			if (representingFile != null) {
				// If we are in a subdir of the folder we want to display an image from,
				// we need to take that into account when forming paths to the thumbnail.
				AlbumObject rep = ao.getRepresentingAlbumObject();
				String pathFromRoot = rep.getPathFromRoot();
				String path = "";
				int slashIndex = pathFromRoot.lastIndexOf('/');
				if (slashIndex > -1) {
					path = pathFromRoot.substring(0, slashIndex); // just get rid of actual filename at the end
				}
				// E.g. folder "2020" with representing image "2020/summer/a.jpg" gives "summer",
				// then "2020/summer" and the thumb path "2020/summer/thumbs/a.jpg".
				path = IO.relativePath(path, ao.getPathFromRoot());
				if (".".equals(path)) {
					path = "";
				}
				path = IO.combinePaths(file.getName(), path);
				imagePath = path;
				path = IO.combinePaths(path, thumbDirectory);
				path = IO.combinePaths(path, getTargetThumbName(representingFile.getName()));
				thumbPath = encode(path);

				imagePath = IO.combinePaths(imagePath, closeupDirectory);
				imagePath = IO.combinePaths(imagePath, closeupPrefix + getTargetName(representingFile.getName()));
				imagePath = encode(imagePath);
			} else {
				// A folder without a representing image must get an icon, or processing stops.
				representingFile = FileFilters.getIconFor(file, this);
				if (representingFile == null) {
					throw new RuntimeException("null representing file for " + file);
				}
				IO.copyFile(representingFile, resDir, false);
				thumbPath = imagePath = iconPath = resPath + '/' + representingFile.getName();
			}
		} else {
			if (!isSupportedImage(file)) {
				originalPath = getOriginalPath(ao, outputDir, fromDir);
				closeupPath = originalPath;
				videoPath = originalPath;
				// A video whose original is not included links to the converted output file
				// instead.
				if (!includeOriginal(ao) && getVideoProcessor().isFormatSupported(file)) {
					videoPath = encode(IO.relativePath(
							getVideoProcessor().getOutputVideoFile(file, outputDir),
							fromDir));
				}
				// Videos get a slide page only when a slide template exists.
				if (slideTemplate != null && getVideoProcessor().isFormatSupported(file)) {
					closeupPath = toSlides + IO.baseName(fileName) + this.pageExtension;
				}
				if (thmFile != null && thmFile.exists()) {
					thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;
					imagePath = toSlides + fileName;
					representingFile = thmFile;
				} else {
					representingFile = FileFilters.getIconFor(file, this);
					IO.copyFile(representingFile, resDir, false);
					thumbPath = imagePath = iconPath = resPath + '/' + representingFile.getName();
				}
			} else {
				thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;
				if (thmFile != null && thmFile.exists()) {
					representingFile = thmFile;
				} else {
					representingFile = file;
				}
				String il = getImageLinking(vars);
				// "LinkOriginalsViaScaled" forces a slide page even without a slide template.
				if (slideTemplate != null || il.equals("LinkOriginalsViaScaled")) {
					closeupPath = toSlides + IO.baseName(fileName) + this.pageExtension;
				}
				if (il.equals("LinkOriginals")) {
					imagePath = getOriginalPath(ao, outputDir, fromDir);
					if (slideTemplate == null) {
						closeupPath = imagePath;
					}
				} else if (il.equals("LinkOriginalsViaScaled")) {
					imagePath = toSlides + fileName;
					if (slideTemplate == null) {
						closeupPath = imagePath;
					}
					originalPath = getOriginalPath(ao, outputDir, fromDir);
				} else {
					imagePath = toSlides + fileName;
					if (slideTemplate == null) {
						closeupPath = toSlides + fileName;
					}
				}
			}
		}
		// Web locations link straight to their target URI and never carry an original path.
		if (ao.getCategory() == Category.webLocation) {
			WebLocation wl = new WebLocation(ao.getFile());
			originalPath = null;
			closeupPath = targetURL = wl.getURI().toASCIIString();
			vars.put("targetURL", targetURL);
		}
		vars.put("thumbPath", thumbPath);
		if (iconPath != null) {
			vars.put("iconPath", iconPath);
		}
		vars.put("closeupPath", closeupPath);
		vars.put("imagePath", imagePath);
		// Srcset variables are stored only when a value is built.
		vars.putNotNull("imageSrcset", ImageRenderer.buildSrcset((List) vars.get("imageRenditions"), closeupPath));
		vars.putNotNull("thumbSrcset", ImageRenderer.buildSrcset((List) vars.get("thumbRenditions"), thumbPath));
		// contentPath is the image path for supported images and the original path otherwise; web
		// locations override it with the target URL.
		if (isSupportedImage(file)) {
			vars.put("contentPath", imagePath);
		} else {
			vars.put("contentPath", originalPath);
		}
		if (ao.getCategory() == Category.webLocation) {
			vars.put("contentPath", targetURL);
		}
		if (originalPath != null) {
			vars.put("originalPath", originalPath);
		}
		if (hiResPath != null) {
			vars.put("hiResPath", hiResPath);
		}
		if (videoPath != null) {
			vars.put("videoPath", videoPath);
		}
		// Stored under representingFile and also returned.
		vars.put("representingFile", representingFile);
		return representingFile;
	}

	public String getMileNixVersion() {
		return "26.2";
	}
}
