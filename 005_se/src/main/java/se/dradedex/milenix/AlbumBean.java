/*
 * Builds web albums from a source folder tree: the setters and setProperties hold the settings,
 * and makeAlbum turns them into index pages, slide pages, closeups and thumbnails.
 * prepareMakeAlbum creates the root AlbumObject, the templates, the global Scope, the evaluator
 * and the thread pool, and runs the init scripts; makeAlbumForFolder then recurses through the
 * folders. For each folder, RegisteringTask threads build every object's Scope, the index pages
 * are written, and ImageProcessingTask threads share one Counter so StandardImageProcessor handles
 * each object once. Scopes chain from globalVariables through folder and index scopes to object
 * scopes. After a normal run, settings hashes saved in the project properties let later smart
 * makes skip unchanged images.
 */
package se.dradedex.milenix;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JComponent;

import bsh.engine.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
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
import com.github.cliftonlabs.json_simple.Jsoner;
import javafx.util.Pair;
import marcoschmidt.ImageInfo;
import net.milenix.OutputFormat;
import net.milenix.faces.NameSelection;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.metadata.exif.ExtendedExifDescriptor;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;
import net.milenix.util.Parameters;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.LimitTransformer;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;

/**
 * An AlbumBean takes care of all the work involved with making
 * albums.  It also stores the global preferences needed to make
 * albums.
*/
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    public boolean compile = true;

    /**
     * Displayable version following major-version(.minor-version)
     */
    public static final String PRODUCT_DISPLAY_VERSION = "26.2";

    /**
     * Internal version
     */
    public static final String PRODUCT_INTERNAL_VERSION = "26.2";

    /**
     * Name of a properties file applied only when the context has no frame. The constructor reads
     * it from the program's system folder and setSkin reads it from the skin folder, and both pass
     * it to setProperties.
     */
    public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";

    public static String getDisplayVersion() {
        return PRODUCT_DISPLAY_VERSION;
    }

    /**
     * Reads the digits before the first dot of the internal version, so "26.2" gives 26. A version
     * without a dot is parsed whole, and a non-numeric part makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static int getMajorVersion() {
        String ver = PRODUCT_INTERNAL_VERSION;
        int dotIndex = ver.indexOf('.');
        return Integer.parseInt(dotIndex != -1 ? ver.substring(0, dotIndex) : ver);
    }

    public static String getInternalVersion() {
        return PRODUCT_INTERNAL_VERSION;
    }

    // Constants

    public static final String ORDER_BY_DATE = "OrderByDate";
    /**
     * Ordering names accepted by setImageOrdering, which maps any other string to
     * ORDER_BY_SIMPLE_NAME; ORDER_BY_DATE is the default.
     */
    public static final String ORDER_BY_ADDED_DATE = "OrderByAddedDate";
    public static final String ORDER_BY_CAMERA_DATE = "OrderByCameraDate";
    public static final String ORDER_BY_NAME = "OrderByName";
    public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";

    /**
     * Linking modes for the large image. setImageLinking stores one of them and maps unknown
     * strings to LINK_SCALED. For a single object, getImageLinking(Scope) can turn LINK_SCALED
     * into LINK_ORIGINALS_VIA_SCALED or force LINK_ORIGINALS.
     */
    public static final String LINK_ORIGINALS = "LinkOriginals";
    public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
    public static final String LINK_SCALED = "LinkScaled";

    /**
     * Scaling method names passed to ImageScaler.getScaler. scaleToFit skips sharpening for
     * SCALE_FAST, and processImage subsamples while decoding only when the method is not
     * SCALE_SMOOTH, unless the maxSubsampling system property is set.
     */
    public static final String SCALE_SMOOTH = "ScaleSmooth";
    public static final String SCALE_MEDIUM = "ScaleMedium";
    public static final String SCALE_FAST = "ScaleFast";
    static final String GIFS_DIR = "gifs";
    private static final String STYLES_FILE = "styles.css";
    /**
     * Set by makeAlbum from its smart argument. While it is true, getMakeMode reports smart, so
     * the dirty checks consult the image settings hashes instead of treating every image as
     * changed or none as changed.
     */
    private boolean smartMake;
    private static final String DEFAULT_INDEX_PAGE_NAME = "index";

    /**
     * Looks for baseName with each supported script extension. The first existing file wins and
     * later matches are only reported. When none exists, the candidate with the first extension is
     * returned anyway, so callers get a File whose exists() is false and processScript then does
     * nothing. With an empty extension list the result is null.
     */
    static File resolveScriptFile(File dir, String baseName) {
        boolean found = false;
        File file = null;

        for (String ext : ScriptLanguage.getSupportedExtensions()) {
            File f = new File(dir, baseName + "." + ext);

            if (file == null) {
                file = f;
            }

            if (f.exists()) {
                if (found) {
                    System.err.println("Multiple " + baseName + " files found in skin. Ignoring "
                            + f.getName());
                } else {
                    found = true;
                    file = f;

                    // Continue iterating to generate warnings
                }
            }
        }

        return file;
    }

    /**
     * Lists the files in dir whose extension belongs to a ScriptLanguage. File.listFiles returns
     * null for a missing or unreadable folder; the empty array returned instead lets
     * prepareMakeAlbum loop over a skin that has no lib folder.
     */
    private static File[] resolveScriptFiles(File dir) {

        File[] files = dir.listFiles((d, name) -> {
            String ext = IO.extensionOf(name);
            for (ScriptLanguage sl : ScriptLanguage.values()) {
                if (ext.equals(sl.getExtension())) {
                    return true;
                }
            }
            return false;
        });

        return files != null ? files : new File[0];
    }

    /**
     * Takes the language from the script file's extension when the file exists, otherwise from the
     * skin property scriptLanguage passed to ScriptLanguage.valueOf, so a value that names no
     * constant throws IllegalArgumentException. BeanShell is returned directly only when there are
     * no skin properties at all.
     */
    private ScriptLanguage resolveScriptLanguage(File scriptFile) {
        if (scriptFile.exists()) {
            String ext = IO.extensionOf(scriptFile);

            for (ScriptLanguage sl : ScriptLanguage.values()) {
                if (sl.getExtension().equals(ext)) {
                    return sl;
                }
            }
        }

        if (skinProperties != null) {
            return ScriptLanguage.valueOf(
                    skinProperties.getProperty("scriptLanguage", ScriptLanguage.BEANSHELL.getLookupName()));
        }

        return ScriptLanguage.BEANSHELL;
    }

    /**
     * Copies srcDir into destDir recursively, creating destDir first. FileCollection.listFiles
     * applies the same AlbumFileFilter at every level, so files the filter rejects are skipped in
     * subfolders as well.
     */
    private void copyAlbumFolder(File srcDir, File destDir, AlbumFileFilter filter) throws IOException {
        IO.createDirectories(destDir.toPath());

        FileCollection fc = new FileCollection(this, srcDir);
        for (File f : fc.listFiles(filter)) {
            File dst = new File(destDir, f.getName());
            if (f.isDirectory()) {
                copyAlbumFolder(f, dst, filter);
            } else {
                IO.copyFile(f, dst);
            }
        }
    }

    /**
     * Instantiates the class named by the skin property slideModel (default SlideModel) through
     * smartLoadClass. A missing class silently yields null; instantiation failures are logged and
     * also yield null. addUserVariables uses the instance to give user variables their declared
     * types.
     */
    private Object getSlideModel() {
        String modelClassName = getSkinProperties().getProperty("slideModel", "SlideModel");
        try {
            Class modelClass = smartLoadClass(modelClassName);
            return modelClass.newInstance();
        } catch (ClassNotFoundException e) {
            // No slide model
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(AlbumBean.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns the path segment that directly follows a segment named skins, searching backwards
     * from the parent of the last segment; the last segment itself is never returned. For
     * "/p/skins/Tiger/templates/a.htt" the search first looks at templates, whose predecessor is
     * Tiger, then at Tiger, whose predecessor is skins, and returns Tiger. Without such a segment
     * the result is null.
     */
    private static String getSkinFrom(String path) {
        String[] parts = path.split("/|\\\\");

        // Example of skinDir: /path/to/milenix/skins/CleanSlate/.
        // - Reverse iterating to find the first part of path that has "skins" in front of it.

        for (int i = parts.length - 2; i > 0; i--) {
            if ("skins".equals(parts[i - 1])) {
                return parts[i];
            }
        }

        return null;
    }

    /**
     * Last segment after splitting on either kind of slash. String.split drops trailing empty
     * strings, so for "a/b/" the result is "b".
     */
    private static String getNameFrom(String path) {
        String[] parts = path.split("/|\\\\");
        return parts[parts.length - 1];
    }

    /**
     * Refreshes a page that was copied from a template once that template has changed. The stored
     * originalHash is the template's hash at copy time, and the page is replaced only if its own
     * current hash still equals it, meaning nobody has edited it. The old page is first renamed to
     * a unique .bak name, then the template is copied over it and the stored path and hash are
     * updated. Linked files and empty-page.htt are left alone.
     */
    private void assertPageUpdated(AlbumObject ao) throws IOException {
        if (ao.getFile() instanceof LinkFile) {
            // Never update linked files.
            return;
        }

        AlbumObjectProperties props = ao.getProperties();
        if (props.containsKey("originalPath")) {
            String originalPath = (String) props.get("originalPath");
            File originalFile = new File(originalPath);
            // A template path inside some skin folder is resolved again by file name against the
            // current skin's templates folder. A page added under one skin therefore follows the
            // same-named template of the skin now in use.
            String pageSkin = getSkinFrom(originalPath);
            if (pageSkin != null) {
                // Page originates from a skin: resolve it against the current skin's templates.

                originalFile = new File(skinDir, "templates/" + getNameFrom(originalPath));
            }

            if (originalFile.exists() && !originalFile.getName().equals("empty-page.htt")
                    && !DigestUtil.md5(originalFile).equals(props.get("originalHash"))) {
                // Original file was updated. But updating is only safe if page hasn't been modified.

                String currentFileHash = DigestUtil.md5(ao.getFile());
                // With no stored originalHash the default is the page's own hash, so such a page
                // counts as unmodified and is updated.
                if (currentFileHash.equals(props.get("originalHash", currentFileHash))) {
                    // Back up the file first.
                    ao.getFile().renameTo(IO.ensureUnique(ao.getFile().getParentFile(), ao.getFile().getName() + ".bak"));

                    IO.copyFile(originalFile, ao.getFile());
                    props.put("originalPath", originalFile.getAbsolutePath());
                    props.put("originalHash", DigestUtil.md5(originalFile));
                    props.save();

                    System.out.println("Updated page " + ao.getName() + " from " + originalFile);
                } else {
                    System.err.println("Warning. New version of page " + ao.getName()
                            + " exists but can't be updated (user modified). Consider removing and re-adding page");
                }
            }
        }
    }

    /**
     * Credit texts for the back-link. toString looks up the localized messages ui.credit1 through
     * ui.credit12, and getCreditText picks one at random.
     */
    public enum CreditText {
        credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10,
        credit11, credit12;

        @Override
        public String toString() {
            return Msg.get("ui." + name());
        }
    }

    /**
     * How thoroughly a make rebuilds its output, as computed by getMakeMode: smart for
     * smartMakeAlbum, changes when appendImages is set, otherwise all.
     */
    private enum MakeMode {
        smart,
        all,
        changes
    }

    /**
     * Static, so it is shared by every AlbumBean in the JVM. addGlobals exposes it to templates
     * and scripts as application, so values put there survive from one make to the next.
     */
    protected static final Map application = new PrintSafeHashMap();
    public HashMap evalStats = new HashMap();

    /**
     * Help class for formatting file metadata
     */
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();

    private final Config cfg = Config.getConfig();

    Object using;

    /**
     * Replaced by a new empty map on each prepareMakeAlbum and exposed to scripts as album, so it
     * lives for one make only.
     */
    private Map album;

    /**
     * Global variables set on album-level or deeper
     */
    Scope globalVariables;

    /**
     * Local variables set on file level.
     */
    Map<File, Scope> fileVariables;

    /**
     * This template is used for making the index page. If the theme contains a
     * file named 'frameset.htt' the index page name gets a "-frame" suffix
     * while album making is in progress.
     */
    Template indexTemplate;

    /**
     * This template is used for making the slide show page.
     */
    Template slideTemplate;

    /**
     * Parsed index template. makeAlbum rebuilds it from indexTemplate against the current
     * globalVariables, and makeIndexPages evaluates it once per index page.
     */
    public AST indexAST;

    public AST slideAST;

    /**
     * Caches parsed templates by File or Section, so a template used for many pages is parsed
     * once. An AST is built against the globalVariables present at its first get and is not
     * rebuilt if the file changes later. prepareMakeAlbum replaces the whole cache at the start of
     * each make.
     */
    public class ASTCache {
        public void clear() {
            cache = new HashMap<>();
        }

        private Map<Object, AST> cache = new HashMap<>();

        /**
         * The file is resolved through LinkFile.getResolvedTarget before parsing, while the cache
         * key stays the file as passed.
         */
        public AST get(File f) throws IOException, ElementException {
            AST ast = cache.get(f);
            if (ast == null) {
                ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
                cache.put(f, ast);
            }
            return ast;
        }

        public AST get(Section sec) throws ElementException {
            AST ast = cache.get(sec);
            if (ast == null) {
                ast = new AST(AlbumBean.this, new Template(sec).toSection(globalVariables));
                cache.put(sec, ast);
            }
            return ast;
        }
    }

    private ASTCache astCache = new ASTCache();

    /**
     * Whether we should write a media RSS for the album or not
     */
    private boolean mediaRSS = true;

    /**
     * Whether we should write an album.json for the album or not
     */
    private boolean generateJSON = false;

    private String notes = "";

    /**
     * Whether to display the dialog notifying us of presence of notes.txt
     */
    private boolean notifyNotes = true;

    /**
     * Whether to include a widget injection textbox in the HTML options
     */
    private boolean widgetInjection = true;

    /**
     * Whether to include removing all back-links from master
     */
    private boolean excludeBacklinks = false;

    /**
     * Which face names are written into images and pages.
     */
    private NameSelection namesOfPeople = NameSelection.CONFIDENT;

    private String userName = "";

    /**
     * Media RSS file name
     */
    static final String mediaRSSPath = "album.rss";

    /**
     * Counts finished objects across all image threads, hence atomic. prepareMakeAlbum resets it
     * and sets totalFiles from countChangedFiles, and both go into each progress event.
     */
    private AtomicInteger processedFiles = new AtomicInteger(0);
    private int totalFiles;

    private String directory = ""; // NOI18N
    /**
     * String forms of the sizes. setThumbSize and setImageSize keep them normalized to width x
     * height and in step with thumbDim and imageDim.
     */
    private String thumbSize = "124x124";
    private String imageSize = "640x480";
    // Image options
    private List<Variant> imageVariants = new ArrayList<>();
    private List<Variant> thumbVariants = new ArrayList<>();

    private Color imageBackgroundColor = Color.white;
    /**
     * Image and thumb sizes in number of pixels, default initial values
     */
    Dimension thumbDim = new Dimension(124, 124);
    Dimension imageDim = new Dimension(640, 480);

    /**
     * The original image size as required by theme. Useful for vector file types.
     */
    private Dimension themeImageDim = null;
    /**
     * Number of columns/rows on index pages, default initial values
     */
    private int cols = 6, rows = 4, limit = 0;
    /**
     * Quality in percent; processImage uses qualityPercentWebP instead for thumbnails with a webp
     * extension, and both are divided by 100 before saving.
     */
    private int qualityPercent = 85;
    private int qualityPercentWebP = 60;

    /**
     * 1 for normal output and 2 for HiDPI, set by setHiDPIImages and setHiDPIThumbs.
     * addFilteredImageSizes divides rendered sizes by them, so at scale 2 a 1600x1200 closeup is
     * reported as 800x600, and getScaledDim multiplies the limits by them.
     */
    private int imageScale = 1;
    private int thumbScale = 1;

    private boolean highThumbnailCompressionQuality = false;
    private int sharpenPercent = 25;

    private boolean progressiveMode = false;
    private boolean disableColorSubsampling = false;
    private boolean classicReaders = false;
    private boolean useThumbForFolderIcon = true;
    /**
     * Number of parallel tasks used when registering variables
     */
    private int cpuCores = calculateDefaultThreads();

    private boolean slides = true;
    private boolean makeThumbs = true;

    private int albumWidth = 560;
    private int albumHeight = 420;

    /**
     * Names of contributors, read from the XMP "from" property of images
     */
    private Set<String> contributors = new HashSet<>();

    private RAWImageReadParam rawParam = new RAWImageReadParam();

    // Run when album making starts:
    private Runnable onMakeStarted;

    @Unbound
    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    private AlbumProject currentProject;

    private MileNixContext context; // Current MileNix context
    /**
     * Replaced as a whole on every add or remove instead of being changed in place, so the fire
     * methods can iterate over the list they read without holding the lock.
     */
    private transient ArrayList albumBeanListeners;
    private PropertyChangeSupport changeSupport;

    public void setOnMakeStarted(Runnable onMakeStarted) {
        this.onMakeStarted = onMakeStarted;
    }

    /**
     * Available processors capped at 4: 8 processors give 4, 2 give 2. The value is also the
     * number of tasks submitted per folder for registering and image processing, and the size of
     * the pool that prepareMakeAlbum creates.
     */
    private int calculateDefaultThreads() {
        int nThreads = Runtime.getRuntime().availableProcessors();
        if (nThreads > 4) {
            nThreads = 4;
        }
        return nThreads;
    }

    public int getAlbumHeight() {
        return albumHeight;
    }

    public void setAlbumHeight(int albumHeight) {
        this.albumHeight = albumHeight;
    }

    public int getAlbumWidth() {
        return albumWidth;
    }

    public void setAlbumWidth(int albumWidth) {
        this.albumWidth = albumWidth;
    }

    public boolean isMakeThumbs() {
        return makeThumbs;
    }

    public void setMakeThumbs(boolean makeThumbs) {
        this.makeThumbs = makeThumbs;
    }

    private ThemeImageProcessor themeImageProcessor = null;

    public ThemeImageProcessor getThemeImageProcessor() {
        return themeImageProcessor;
    }

    /**
     * Also points the processor back to this engine, so a processor follows the engine it was last
     * given to.
     */
    public void setThemeImageProcessor(ThemeImageProcessor themeImageProcessor) {
        this.themeImageProcessor = themeImageProcessor;
        if (themeImageProcessor != null) {
            themeImageProcessor.setEngine(this);
        }
    }

    private String dateFormat = "";
    private String scalingMethod = SCALE_SMOOTH;
    private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
    private boolean acceleratedScaling = true;
    private boolean subdirs = true;
    private boolean appendImages = false;
    private boolean forceImage = false;
    private boolean forceVideo = false;
    /**
     * Whether to bypass most deltas (including directory structure) completely.
     */
    private boolean updatedDirsOnly = false;
    private boolean excludeByDefault = false;
    private boolean keepMetaData = false;
    private boolean keepXmpData = true;
    private String homepageAddress = "", homepageLinkText = "";
    /**
     * Base name of the index page.
     */
    private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
    /**
     * Holds the configured index page name while a frameset skin is in use. makeAlbum changes
     * indexPageName to that name plus -frame and restores it from here in its finally block.
     */
    private String framesetPageName;
    private boolean urlEncode = true;
    private String imageOrdering = ORDER_BY_DATE;
    /**
     * setImageOrdering clears this comparator, so picking a named ordering drops any custom one.
     */
    private Comparator customImageOrdering;
    private boolean metaData = true;
    private String outputDirectory = "album";
    private String albumAddress = "";

    /**
     * Linking method for the large image
     */
    private String imageLinking = LINK_SCALED;
    private boolean copyOriginals = true;

    private String skin = "Tiger", lastSkin = "";
    private String style = "Linen.css";
    private String resourceDirectory = "res";
    private String thumbDirectory = "thumbs";

    private String closeupDirectory = "slides";

    private String slideDirectory = "slides";
    // Internal
    private String thumbnailPrefix = "";
    private String closeupPrefix = "";
    private String pageExtension = ".html";

    private boolean includeDirectories = true;
    /**
     * User variables
     */
    private Map userVariables = new PrintSafeHashMap();
    /**
     * Skin variables
     */
    private Map skinVariables = new PrintSafeHashMap();
    private VideoProcessor videoProcessor;

    private boolean useCustomVideoSettings = false;
    private boolean frames;

    private String accountProfileName = "";
    /**
     * VALUE_UNSET marks a directory that was never set; getRemoteDirectory then substitutes the
     * current project's name.
     */
    private String remoteDirectory = "VALUE_UNSET";
    private boolean reverseOrder;

    /**
     * Image filters tagged with their processing stage, walked in insertion order by
     * processFilters and getFilteredSize. effectNodes is the part contributed by album effects.
     * prepareMakeAlbum removes the previous part and appends the new one, so filters added through
     * addFilter keep their places.
     */
    private LinkedList<JAFilterNode> filters = new LinkedList<>();
    /** The filters made from the album effects by the last preparation, replaced by the next. */
    private LinkedList<JAFilterNode> effectNodes = new LinkedList<>();

    private String textEncoding;
    private boolean writeUTF8 = true;
    /**
     * When true and a scaled file already exists, processImage loads that file as its source
     * instead of decoding the original.
     */
    boolean _useScaledImagesAsOriginals = false;
    private boolean directoriesFirst = true;
    /**
     * Regular expression for names to skip; the default matches names that start with a dot.
     * listFiles passes it to AlbumFileFilter when directories are left out.
     */
    private String ignorePattern = "\\..*";
    private String includePattern = "";

    // Image reading, thumb creation and metadata variables.
    boolean readXmp = true;
    boolean textFileComment = true;
    /**
     * Comment sources read by readComment
     */
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;

    TitleSource titleSource = TitleSource.IPTCObjectName;

    boolean highQualityThumbs = true;
    boolean forceJPEGThumbs = false;
    boolean forceJPEGImages = false;
    OutputFormat outputFormat = OutputFormat.JPEG;

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    boolean forceProcessing = false;
    private boolean superimposeFilmIcon = true;
    boolean exifImageDescription = false;

    /**
     * Generates unique, YYYY-MM-DD names in slide.filename context variable.
     */
    private boolean searchEngineFriendlyNames;

    /**
     * Give output images URL-safe and visual web-safe names (e.g. no apostrophes).
     */
    private boolean webSafeNames = true;

    public static final int MAX_ROWS = 999;

    /**
     * prepareMakeAlbum replaces it from dateFormat, or with the SafeSimpleDateFormat default when
     * dateFormat is empty. mediaRssDf uses a fixed English pattern, so RSS dates do not depend on
     * the user's locale or format.
     */
    private DateFormat df = new SafeSimpleDateFormat();
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    // Resource handling

    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File slidesDir;
    /* Resource path */
    private File resDir;
    public File srcResDir;

    /**
     * The Directory containing source images
     */
    private File rootImageDir;

    /**
     * The factory that creates directories and images.
     */
    private AlbumObjectFactory factory;

    /**
     * The top dir in the directory tree
     */
    transient AlbumObject root;

    /**
     * The directory to place album in
     */
    File rootOutputDir;

    /** The project's own output folder, left out of a test album made into another folder */
    File projectOutputDir;

    // Album object variables

    Dimension hiResDim = new Dimension(2048, 2048);

    private PageNamer pageNamer;
    private FileNamer fileNamer;

    private boolean visibleOnProfilePage = true;

    private String webPassword = "";

    private LicenseManager licenseManager;

    /**
     * chainedObjects is built on demand from this setting and the current root.
     * setDirectoryChaining clears it, and so does the end of a make.
     */
    private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;

    private ChainedObjects chainedObjects = null;

    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private Object slideModel;
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public String getRightsURL() {
        return rightsURL;
    }

    public void setRightsURL(String rightsURL) {
        this.rightsURL = rightsURL;
    }

    public boolean isOverrideExistingCopyright() {
        return overrideExistingCopyright;
    }

    public void setOverrideExistingCopyright(boolean overrideExistingCopyright) {
        this.overrideExistingCopyright = overrideExistingCopyright;
    }

    private JSONMaker jsonMaker;

    /**
     * Created on first use within a make; prepareMakeAlbum resets it to null. A data-config.json
     * in the skin wins, and a failure to read it becomes a RuntimeException. Otherwise the default
     * maker is built only when generateJSON is set. The result can be null, which
     * makeAlbumForFolder and makeAlbum test for.
     */
    public JSONMaker getJSONMaker() {
        if (jsonMaker == null) {
            File dataConfigFile = new File(skinDir, "data-config.json");
            if (dataConfigFile.exists()) {
                try {
                    // Use the skin's own data configuration
                    jsonMaker = new JSONMaker(this, dataConfigFile);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            } else if (generateJSON) {
                // Fall back to the default data configuration
                jsonMaker = new JSONMaker(this);
            }
        }

        return jsonMaker;
    }

    /**
     * Fetched lazily from the MileNixContext singleton, not from the context given to the
     * constructor, and setLicenseManager can replace it. getWidgetInjectionCode reads the field
     * directly, so it depends on an earlier call of this getter, such as the one in addGlobals.
     */
    public LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            licenseManager = MileNixContext.getInstance().getLicenseManager();
        }
        return licenseManager;
    }

    void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public PageNamer getPageNamer() {
        return pageNamer;
    }

    public void setPageNamer(PageNamer pageNamer) {
        this.pageNamer = pageNamer;
    }

    public FileNamer getFileNamer() {
        return fileNamer;
    }

    public void setFileNamer(FileNamer fileNamer) {
        this.fileNamer = fileNamer;
    }

    // Threads
    ExecutorService threadPool = null;

    private CreditText creditText;

    /**
     * The language of the scripts of this album bean. Initialized to beanshell,
     * and resolved from the skin's {@code init} script when an album is made.
     */
    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    // Evaluator shared by the page templates; slides are evaluated in it under a lock
    ASTEvaluator evaluator;

    private ImageProcessor imageProcessor = new StandardImageProcessor();

    /**
     * Per-page counters written by createFolderVars and makeIndexPages while pages are produced.
     * imagesPerIndex is rows*cols, or MAX_ROWS*cols when rows is 0.
     */
    int currentRows;
    int indexNum; // Index within the current folder
    int imagesPerIndex;
    int indexImageCount;

    Scope indexVariables;

    private Interpreter interpreter;

    private URLClassLoader classLoader;

    /**
     * Shuts down a pool still open when the bean is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (threadPool != null)
            threadPool.shutdown();
    }

    ScriptEnginePool scriptEnginePool;

    public AlbumBean() {
        this(MileNixContext.getInstance());
    }

    /**
     * The first bean created for a context that has no album object factory registers itself as
     * the context's engine, together with a new AlbumObjectFactory. The text encoding comes from
     * the milenix.file.encoding system property; two platform code pages are mapped to ISO-8859-1
     * and written back through setTextEncoding. Without a frame, a headless settings file in the
     * program's system folder is loaded and applied, and an IOException there becomes a
     * RuntimeException.
     */
    public AlbumBean(MileNixContext context) {
        this.context = context;

        // Register this engine and an album object factory with the context
        if (context.getAlbumObjectfactory() == null) {
            context.setEngine(this);
            AlbumObjectFactory factory = new AlbumObjectFactory(this);
            context.setAlbumObjectfactory(factory);
        }

        // Various initialisation

        textEncoding = System.getProperty("milenix.file.encoding");

        // Map platform-specific default encodings to ISO-8859-1
        if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252"))
            setTextEncoding("ISO-8859-1");

        initInterpreter();

        // Without a frame, apply the headless settings file if present
        if (context.getFrame() == null) {
            File systemDir = new File(Config.getConfig().progDir, "system");
            File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);
            if (headlessSettingsFile.exists()) {
                Properties props = new Properties();
                try {
                    FileInputStream fis = new FileInputStream(headlessSettingsFile);
                    props.load(fis);
                    fis.close();
                    setProperties(props);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }

    public SkinProperties getSkinProperties() {
        return skinProperties;
    }

    /**
     * Built on the first call for FULL_TREE or SIBLINGS against the current root. For NO_CHAINING
     * it stays null, so callers test the result. Because root is cleared after a make, this cache
     * is cleared then too.
     */
    @Unbound
    public ChainedObjects getChainedObjects() {
        if (chainedObjects == null) {
            switch (directoryChaining) {
                case FULL_TREE:
                    chainedObjects = new FullTreeChainedObjects(root, this);
                    break;
                case SIBLINGS:
                    chainedObjects = new SiblingChainedObjects(root, this);
                    break;
                default:
                    break;
            }
        }

        return chainedObjects;
    }

    @Bean
    public RAWImageReadParam getRawParam() {
        return rawParam;
    }

    @Bean
    public void setRawParam(RAWImageReadParam rawParam) {
        this.rawParam = rawParam;
    }

    private final Stopwatch stopwatch = new Stopwatch();

    /**
     * Cache of compiled scripts
     */
    private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();

	/**
	 * currentObjects feeds the currentObjects template variable. Both arrays are set per folder by
	 * makeAlbumForFolder and cleared after a make.
	 */
	AlbumObject[] currentObjects;	// Visible objects of the current folder
	AlbumObject[] reallyAllObjects; // All objects of the current folder, except those that failed to register

    /**
     * Read from the project properties at the start of each make. isImageSettingsChanged compares
     * them to decide whether old closeups are still valid, and the current values are stored only
     * after a normal finish.
     */
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;

    /**
     * Creates a fresh BeanShell interpreter on the current class loader each time, creating the
     * class loader first if needed. The script engine pool is created once per class loader; an
     * existing pool only gets its BeanShell engine recreated, which drops variables left by the
     * previous make.
     */
    void initInterpreter() {
        if (classLoader == null) {
            setClassLoader();
        }

        interpreter = new Interpreter();
        interpreter.setClassLoader(classLoader);

        if (this.scriptEnginePool == null) {
            this.scriptEnginePool = new ScriptEnginePool(classLoader);
        } else {
            this.scriptEnginePool.resetBshEngine(); // Recreate engine and its variables
        }
    }

    /**
     * Builds the plugin class loader from the skin's plugins folder, the URLs Main.buildURLList
     * gives for the skin's lib folder, and the global plugins folder, in that order, with this
     * class's loader as parent. The interpreter is switched to the new loader before the old
     * loader is closed.
     */
    private void setClassLoader() {
        File skinPluginsDir = new File(skinDir, "plugins");
        File skinLibDir = new File(skinDir, "lib");

        try {
            LinkedList<URL> all = new LinkedList<>();

            if (skinPluginsDir.exists()) {
                all.add(skinPluginsDir.toURI().toURL());
            }
            if (skinLibDir.exists()) {
                all.addAll(Main.buildURLList(skinLibDir));
            }
            all.add(cfg.pluginsDir.toURI().toURL());

            URL[] allURLs = all.toArray(new URL[all.size()]);

            URLClassLoader oldClassLoader = classLoader;
            classLoader = new URLClassLoader(allURLs, getClass().getClassLoader());

            if (interpreter != null) {
                interpreter.setClassLoader(classLoader);
                interpreter.getClassManager().setClassLoader(classLoader);
            }

            closeClassLoader(oldClassLoader);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null loader fails the instanceof test and is skipped. After the loader is closed, the jar
     * files behind its jar: URLs are closed through their connections as well; an IOException is
     * printed and stops the remaining closes.
     */
    private void closeClassLoader(URLClassLoader cl) {
        if (cl instanceof Closeable) {
            try {
                cl.close();
                for (URL u : cl.getURLs())
                    if (u.getProtocol().equals("jar"))
                        ((JarURLConnection) u.openConnection()).getJarFile().close();
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Closes the plugin class loader and drops the engine pool and compiled scripts; the next
     * initInterpreter or setSkin rebuilds them.
     */
    public void unloadCurrentSkin() throws IOException {
        System.out.println("Unloading " + getSkin());
        closeClassLoader(classLoader);
        classLoader = null;
        scriptEnginePool = null;
        compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
    }

    /**
     * Snapshot of the per-skin script state, which setScriptEnvironment can later restore into
     * another bean.
     */
    ScriptEnvironment getScriptEnvironment() {
        return new ScriptEnvironment(skin, classLoader, scriptEnginePool, compiledScriptCache, interpreter);
    }

    /**
     * Reuses a cached script environment if it belongs to the current skin
     */
    void setScriptEnvironment(ScriptEnvironment env) {
        // The snapshot is restored only when it was made for the same skin name; otherwise this
        // bean keeps its own state.
        if (env != null && skin.equals(env.skin)) {
            System.out.println("Using cached scriptEnvironment");
            classLoader = env.classLoader;
            scriptEnginePool = env.scriptEnginePool;
            compiledScriptCache = env.compiledScriptCache;
            interpreter = env.interpreter;
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares lists, maps, scopes, the pool and the
     * listener list with this bean.
     */
    @Override
    public AlbumBean clone() {
        try {
            return (AlbumBean) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setImageProcessor(ImageProcessor processor) {
        imageProcessor = processor;
    }

    /**
     * True when the main output format is WebP, or when the skin supports variants and a thumbnail
     * or image variant is WebP. getImageSettingsHash uses it to include the WebP quality only in
     * that case.
     */
    private boolean isGeneratesWebP() {
        if (outputFormat == OutputFormat.WEBP)
            return true;
        if (skinProperties.isSupportsVariants()) {
            for (Variant v : thumbVariants)
                if (v.getFormat() == OutputFormat.WEBP)
                    return true;
            for (Variant v : imageVariants)
                if (v.getFormat() == OutputFormat.WEBP)
                    return true;
        }
        return false;
    }

    /**
     * Digests the settings that affect generated images. A TreeMap keeps the keys sorted, so the
     * same settings serialize to the same JSON and the same MD5 across runs. Optional entries are
     * added only when they differ from their defaults, so a setting left at its default hashes as
     * if absent. The result is stored after a full make, compared at the next make and written
     * into the XMP of JPEG closeups.
     */
    private String getImageSettingsHash() {
        Map props = new TreeMap();
        props.put("imageSize", getImageSize());
        props.put("thumbSize", getThumbSize());
        props.put("scalingMethod", getScalingMethod());
        props.put("sharpenPercent", getSharpenPercent());
        props.put("qualityPercent", getQualityPercent());
        if (highThumbnailCompressionQuality)
            props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
        props.put("progressiveMode", progressiveMode);
        props.put("keepMetaData", isKeepMetaData());
        props.put("filterStack", filters);
        if (thumbScale > 1)
            props.put("thumbScale", thumbScale);
        if (imageScale > 1)
            props.put("imageScale", imageScale);
        if (isGeneratesWebP())
            props.put("qualityPercentWebP", getQualityPercentWebP());
        if (getScalingMethod().equals(SCALE_SMOOTH) && getSmoothScalingType() != CustomScaler.Type.STANDARD)
            props.put("smoothScaingType", getSmoothScalingType().name());
        if (!"".equals(getCreator()))
            props.put("creator", getCreator());
        if (!"".equals(getRights()))
            props.put("rights", getRights());
        if (!"".equals(getRightsURL()))
            props.put("rightsURL", getRightsURL());
        try {
            JSONEncoder jsonEnc = new JSONEncoder();
            if (MileNix.logger.isLoggable(Level.FINEST)) {
                System.out.println("--- Image settings ---");
                //noinspection unchecked
                System.out.println(jsonEnc.serialize(props));
                System.out.println("--- End of image settings ---");
            }
            return DigestUtil.md5(jsonEnc.serialize(props));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setDirectory(String newDirectory) {
        String oldDirectory = directory;
        directory = newDirectory;
        firePropertyChange("directory", oldDirectory, newDirectory); // NOI18N
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    public AlbumProject getCurrentProject() {
        return currentProject;
    }

    public void setCurrentProject(AlbumProject currentProject) {
        this.currentProject = currentProject;
    }

    /**
     * Set size of thumbnails
     */
    public void setThumbSize(String newThumbSize) throws ParameterException {
        // Parses and normalizes the size: "200X150" becomes "200x150", and a single number such as
        // "300" becomes "300x300". The event carries the old and new strings as passed, before
        // normalization. A value parseSize cannot read throws IllegalArgumentException, leaving
        // thumbSize at the unparsed string and thumbDim unchanged.
        String oldThumbSize = thumbSize;
        thumbSize = newThumbSize;
        thumbDim = parseSize(thumbSize);
        thumbSize = "" + thumbDim.width + "x" + thumbDim.height;
        firePropertyChange("thumbSize", oldThumbSize, newThumbSize); // NOI18N
    }

    /**
     * Get size of thumbnails
     */
    public String getThumbSize() {
        return thumbSize;
    }

    /**
     * Set size of images
     */
    public void setImageSize(String newImageSize) throws ParameterException {
        // Same parsing as setThumbSize, but the event is named imageDim and carries the old and
        // new Dimension objects.
        Dimension oldImageDim = imageDim;
        imageSize = newImageSize;
        imageDim = parseSize(imageSize);
        imageSize = "" + imageDim.width + "x" + imageDim.height;
        firePropertyChange("imageDim", oldImageDim, imageDim); // NOI18N
    }

    /**
     * Get size of images
     */
    public String getImageSize() {
        return imageSize;
    }

    /**
     * Variants are kept as Variant lists and exchanged as JSON strings, so the string getters and
     * setters can be stored with the other bean properties.
     */
    public String getImageVariants() {
        return Jsoner.serialize(imageVariants);
    }

    @Unbound
    List<Variant> getImageVariantList() {
        return imageVariants;
    }

    public void setImageVariants(String imageVariants) {
        this.imageVariants = Variant.deserialize(imageVariants);
    }

    public String getThumbVariants() {
        return Jsoner.serialize(thumbVariants);
    }

    @Unbound
    List<Variant> getThumbVariantList() {
        return thumbVariants;
    }

    public void setThumbVariants(String thumbVariants) {
        this.thumbVariants = Variant.deserialize(thumbVariants);
    }

    @Unbound
    public Dimension getThemeImageDim() {
        return themeImageDim;
    }

    public void setThemeImageDim(Dimension themeImageDim) {
        Dimension oldDim = this.themeImageDim;
        this.themeImageDim = themeImageDim;
        firePropertyChange("themeImageDim", oldDim, themeImageDim);
    }

    /**
     * Null, or a size that cannot be parsed such as "abc", clears the theme image size; the
     * IllegalArgumentException from parseSize is the only failure caught.
     */
    public void setThemeImageSize(String themeImageSize) {
        if (themeImageSize != null) {
            try {
                setThemeImageDim(parseSize(themeImageSize));
            } catch (IllegalArgumentException ex) { // Parsing failed; no special theme image size
                setThemeImageDim(null);
            }
        } else {
            setThemeImageDim(null);
        }
    }

    /**
     * Inverse of setThemeImageSize; it returns an empty string when no size is set.
     */
    public String getThemeImageSize() {
        Dimension dim = getThemeImageDim();
        if (dim != null) {
            return dim.width + "x" + dim.height;
        } else {
            return "";
        }
    }

    /**
     * Returns a copy, so callers cannot change the engine's limit.
     */
    @Unbound
    public Dimension getImageDim() {
        return new Dimension(imageDim);
    }

    @Unbound
    public Dimension getThumbDim() {
        return new Dimension(thumbDim);
    }

    /**
     * Sets the number of columns of thumbnails
     */
    public void setCols(int newCols) {
        // A value of 0 is ignored and fires no event. This keeps cols non-zero for the rows*cols
        // page size in createFolderVars and the division in makeIndexPages.
        int oldCols = cols;
        if (newCols == 0) {
            return;
        }

        cols = newCols;
        firePropertyChange("cols", oldCols, newCols); // NOI18N
    }

    /**
     * Gets the number of columns of thumbnails
     */
    public int getCols() {
        return cols;
    }

    /**
     * Sets the quality of image generation
     */
    public void setQualityPercent(int newQualityPercent) {
        qualityPercent = newQualityPercent;
    }

    /**
     * Gets the quality of image generation
     */
    public int getQualityPercent() {
        return qualityPercent;
    }

    /**
     * Gets quality for WebP image generation
     */
    public int getQualityPercentWebP() {
        return qualityPercentWebP;
    }

    /**
     * Sets the quality of WebP image generation
     */
    public void setQualityPercentWebP(int qualityPercentWebP) {
        this.qualityPercentWebP = qualityPercentWebP;
    }

    /**
     * Are we generating thumbnails for HiDPI (2x) resolution?
     */
    public boolean isHiDPIThumbs() {
        return thumbScale > 1;
    }

    /**
     * Set HiDPI (2x) resolution for thumbnails
     */
    public void setHiDPIThumbs(boolean hiDPI) {
        thumbScale = hiDPI ? 2 : 1;
    }

    @Unbound
    public int getImageScale() {
        return imageScale;
    }

    /**
     * Stages 1 to 3 produce closeups and use the image scale; the other stages produce thumbnails
     * and use the thumbnail scale. With only HiDPI images on, stage 2 gives 2 and stage 4 gives 1.
     */
    @Unbound
    public int getScaleForStage(int stage) {
        switch (stage) {
            case 1:
            case 2:
            case 3:
                return getImageScale();
            default:
                return getThumbScale();
        }
    }

    @Unbound
    public int getThumbScale() {
        return thumbScale;
    }

    /**
     * Sets the sharpness to apply to the scaled thumbnails/images (percent).
     */
    public void setSharpenPercent(int newSharpenPercent) {
        sharpenPercent = newSharpenPercent;
    }

    /**
     * Gets the sharpness to apply to the scaled thumbnails/images (percent).
     */
    public int getSharpenPercent() {
        return sharpenPercent;
    }

    /**
     * Should subsampling of color data be disabled?
     */
    public boolean isDisableColorSubsampling() {
        return disableColorSubsampling;
    }

    /**
     * Should subsampling of color data be disabled?
     */
    public void setDisableColorSubsampling(boolean disableColorSubsampling) {
        this.disableColorSubsampling = disableColorSubsampling;
    }

    /**
     * Are we generating images for HiDPI (2x) resolution?
     */
    public boolean isHiDPIImages() {
        return imageScale > 1;
    }

    /**
     * Set HiDPI (2x) resolution for images
     */
    public void setHiDPIImages(boolean hiDPI) {
        int oldImageScale = imageScale;
        imageScale = hiDPI ? 2 : 1;
        firePropertyChange("imageScale", oldImageScale, imageScale);
    }

    /**
     * Use scaled images as original images.
     * Default is false (use original files).
     */
    public void useScaledImagesAsOriginals(boolean use) {
        this._useScaledImagesAsOriginals = use;
    }

    /**
     * Are we generating for classic readers
     */
    public void setClassicReaders(boolean newClassicReaders) {
        this.classicReaders = newClassicReaders;
    }

    /**
     * Are we generating for classic readers
     */
    public boolean isClassicReaders() {
        return classicReaders;
    }

    /**
     * Sets use thumbnail image for folder icons
     */
    public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon) {
        this.useThumbForFolderIcon = newUseThumbForFolderIcon;
    }

    /**
     * Returns true if use thumbnail image for folder icons
     */
    public boolean isUseThumbForFolderIcon() {
        return useThumbForFolderIcon;
    }

    /**
     * Sets the no. of CPU cores to use
     */
    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    /**
     * Gets the no. of CPU cores to use
     */
    public int getCpuCores() {
        return cpuCores;
    }

    /**
     * Sets whether we should generate slides etc
     */
    public void setSlides(boolean newSlides) {
        this.slides = newSlides;
    }

    /**
     * Returns true if slides are generated
     */
    public boolean isSlides() {
        return slides;
    }

    /**
     * Sets the date format string for image date and time
     */
    public void setDateFormat(String newDateFormat) {
        dateFormat = newDateFormat;
    }

    /**
     * Gets the date format string for image date and time
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Gets the date format as a DateFormat object
     */
    public DateFormat getDateFormatAsObject() {
        return df;
    }

    public ImageInfoFormatter getImageInfoFormatter() {
        return formatter;
    }

    /**
     * Get the background color for images
     */
    public Color getImageBackgroundColor() {
        return imageBackgroundColor;
    }

    /**
     * Set the background color for images
     */
    public void setImageBackgroundColor(Color backgroundColor) {
        imageBackgroundColor = backgroundColor;
    }

    /**
     * Evaluates a cached template with the shared evaluator in its current scopes. The result is
     * written in UTF-8 when writeUTF8 is set, otherwise in textEncoding.
     */
    public void processTemplateFile(File source, File dest) throws IOException, ElementException, ScriptException {
        String data = astCache.get(source).eval(evaluator);
        IO.writeChangedTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
    }

    /**
     * Appends the result to a writer instead of a file; makeAlbumForFolder uses this to
     * concatenate base.css and common.css.
     */
    public void processTemplateFile(File source, Writer writer) throws IOException, ElementException, ScriptException {
        String data = astCache.get(source).eval(evaluator);
        writer.write(data);
    }

    @Unbound
    public ASTCache getASTCache() {
        return astCache;
    }

    /**
     * Parses the string on each call, bypassing the cache, and evaluates it in the evaluator's
     * current scopes.
     */
    public String processTemplate(String s) throws ElementException, ScriptException {
        return new AST(this, new Section(s)).eval(evaluator);
    }

    public String processSection(Section sec, Scope vars) throws ElementException, ScriptException {
        return new AST(this, sec).eval(evaluator, vars);
    }

    public String processSection(Section sec, Map<String, Object> vars) throws ElementException, ScriptException {
        return new AST(this, sec).eval(evaluator, new Scope(vars));
    }

    /**
     * Evaluates with vars as an extra scope; makeAlbumForFolder uses it for web pages whose scope
     * was chained to the folder scope first.
     */
    public void processTemplateFile(File source, File dest, Map vars) throws IOException, ElementException, ScriptException {
        processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
    }

    private void processTemplateFile(File source, File dest, Map vars, String encoding) throws IOException, ElementException, ScriptException {
        String data = astCache.get(source).eval(evaluator, new Scope(vars));
        IO.writeChangedTextFile(data, dest, encoding);
    }

    /**
     * List files in the given folder, filtering the result.
     *
     * @param dir         Directory to list files from
     * @param includeDirs If directories should be included
     * @param outputDir   Not used
     * @return An array of files
     */
    @Deprecated
    public File[] listFiles(File dir, boolean includeDirs, File outputDir) throws IOException {
        // With includeDirs the plain filter is used; without it the filter is built with null and
        // ignorePattern. outputDir is not read.
        FileCollection fc = new FileCollection(this, dir);
        FileFilter filter;
        if (includeDirs)
            filter = new AlbumFileFilter(this);
        else
            filter = new AlbumFileFilter(this, null, ignorePattern);
        return fc.listFiles(filter);
    }

    /**
     * Creates the folder, and empties it only when the configuration asks to clean output and the
     * make rebuilds everything rather than appending.
     */
    private void cleanIfRequested(File dir) throws IOException {
        IO.createDirectories(dir.toPath());
        if (cfg.isCleanOutputFiles() && !appendImages)
            IO.emptyDir(dir);
    }

    /**
     * Keeps the first max objects: with 10 objects and max 4, the first four remain. A max of 0,
     * or one not below the length, returns the array itself.
     */
    private AlbumObject[] limitTo(AlbumObject[] arr, int max) {
        if (max > 0 && max < arr.length) {
            AlbumObject[] limited = new AlbumObject[max];
            System.arraycopy(arr, 0, limited, 0, max);
            return limited;
        }
        return arr;
    }

    /**
     * Drops web pages, which are rendered as pages rather than as album entries.
     */
    private static java.util.List<AlbumObject> excludePages(java.util.List<AlbumObject> all) {
        java.util.List<AlbumObject> filtered = new ArrayList<AlbumObject>();
        for (AlbumObject ao : all)
            if (ao.getCategory() != Category.webPage)
                filtered.add(ao);
        return filtered;
    }

    /**
     * Returns the input array itself when nothing matched, so callers must not assume they get a
     * new array.
     */
    private static AlbumObject[] excludeCategory(AlbumObject[] all, Category excludeCat) {
        boolean anyExcluded = false;
        java.util.List<AlbumObject> filtered = new ArrayList<AlbumObject>();
        for (AlbumObject ao : all)
            if (ao.getCategory() != excludeCat)
                filtered.add(ao);
            else
                anyExcluded = true;
        return anyExcluded ? filtered.toArray(new AlbumObject[filtered.size()]) : all;
    }

    private static AlbumObject[] excludeHidden(AlbumObject[] all) {
        boolean foundHidden = false;
        java.util.List<AlbumObject> filtered = new ArrayList<AlbumObject>();
        for (AlbumObject ao : all)
            if (!ao.isHidden())
                filtered.add(ao);
            else
                foundHidden = true;
        return foundHidden ? filtered.toArray(new AlbumObject[filtered.size()]) : all;
    }

    /**
     * Counts the included objects first so the result has exactly that size, then fills it in list
     * order.
     */
    private static AlbumObject[] toArray(java.util.List<AlbumObject> all) {
        int nIncluded = 0;
        for (AlbumObject ao : all)
            if (ao.isIncluded())
                nIncluded++;
        AlbumObject[] included = new AlbumObject[nIncluded];
        int i = 0;
        for (AlbumObject ao : all)
            if (ao.isIncluded())
                included[i++] = ao;
        return included;
    }

	/**
	 * Work dispenser shared by the tasks of one folder. next returns the current value and
	 * increments it atomically. With three tasks and five objects, the indexes 0 to 4 are each
	 * handed out once, and a task stops when it draws a value at or past the end.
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

	/**
	 * The tasks of a folder hold the same objects array and Counter. The image processor pulls
	 * indexes from the counter, so the number of tasks only sets the parallelism.
	 */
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
	 * Builds the output for one folder and then recurses into its subfolders; level is 0 for the
	 * root.
	 */
	private void makeAlbumForFolder(AlbumObject folder, File outputDir, int level)
			throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		fireFolderProcessingStarted(folder);
		if (!folder.isFolder()) {
			throw new IllegalArgumentException(Msg.get("engine.invalidDirectoryError"));
		}
		// reallyAllObjects holds every included child, pages and folders too; allObjects leaves
		// out web pages; objects also leaves out folders and is the list that gets images and
		// slides.
		List<AlbumObject> children = folder.getChildren();
		AlbumObject[] reallyAllObjects = toArray(children);
		AlbumObject[] allObjects = toArray(excludePages(children));
		AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
		// When subfolders are neither processed nor shown, folders are dropped from allObjects as
		// well.
		if (!subdirs && !includeDirectories) { // subfolders are neither shown nor processed
			allObjects = objects;
		}
		// The limit cuts the two lists separately, so when folders come first in the list,
		// allObjects can end up with fewer images than objects.
		objects = limitTo(objects, limit);
		allObjects = limitTo(allObjects, limit);
		IO.createDirectories(outputDir.toPath());
		// Shared resources are written once, from the root: the skin's res folder, then the
		// style's own folder copied over it, then common.css and styles.css generated from
		// templates.
		if (level == 0) {
			if (resDir != null) {
				File stylesResDir = new File(skinDir, "styles/" + IO.baseName(style));
				IO.copyDirectoryContent(this.srcResDir, this.resDir, true, null,
						Config.getConfig().isUseHardLinks());
				if (stylesResDir.exists()) {
					IO.copyDirectoryContent(stylesResDir, this.resDir, true, null,
							Config.getConfig().isUseHardLinks());
				}
				// common.css is written with base.css evaluated in front of it, using the skin's
				// base.css or else the system one. Without either base file, only common.css is
				// evaluated.
				File commonStyleFile = new File(this.skinDir, "common.css");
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
				File destFile = new File(this.resDir, STYLES_FILE);
				// An empty or missing style file removes any styles.css left in the resource
				// folder.
				if (this.style != null && styleFile.exists() && styleFile.length() > 0) {
					processTemplateFile(styleFile, destFile);
				} else {
					destFile.delete();
				}
			}
			// A res folder in the project source is copied into the output resources too, unless
			// it is the output resource folder itself.
			File projectResDir = new File(rootImageDir, "res");
			if (projectResDir.exists() && !projectResDir.equals(this.resDir) && this.resDir != null) {
				copyAlbumFolder(projectResDir, this.resDir, new AlbumFileFilter(this).setResDir(true));
			}
		}
		// The skin's gifs folder is copied into every output folder, after cleaning when
		// requested.
		File gifsDir = new File(this.skinDir, GIFS_DIR);
		if (gifsDir.exists()) {
			File outputGifsDir = new File(outputDir, GIFS_DIR);
			cleanIfRequested(outputGifsDir);
			IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
		}
		// Register all variables before we do anything with this album
		AlbumBeanEvent eventObject = new AlbumBeanEvent(this, folder.getFile(),
				IO.relativePath(folder.getFile(), this.rootImageDir.getParentFile()),
				Msg.get("engine.readingMetadataInfo"), 0, objects.length, this.processedFiles.get(), this.totalFiles);
		fireImageProcessingStarted(eventObject);
		// Variables are registered for each included child before any page is made, because index
		// pages read the object scopes. Objects that failed are removed from all three arrays, so
		// later steps only see objects that have scopes.
		Collection<AlbumObject> errorObjects = registerVariables(reallyAllObjects, outputDir);
		allObjects = excludeErrors(allObjects, errorObjects);
		objects = excludeErrors(objects, errorObjects);
		reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);
		eventObject = new AlbumBeanEvent(this, folder.getFile(),
				IO.relativePath(folder.getFile(), this.rootImageDir.getParentFile()), Msg.get("engine.makingIndexPages"),
				0, objects.length, this.processedFiles.get(), this.totalFiles);
		fireImageProcessingStarted(eventObject);

		// Hidden objects keep their scopes and images but are not listed; folders are listed only
		// when includeDirectories is set.
		AlbumObject[] visibleObjects = excludeHidden(includeDirectories ? allObjects : objects);
		this.reallyAllObjects = reallyAllObjects;
		this.currentObjects = visibleObjects;
		// The folder scope chains to globalVariables. The evaluator also gets the folder object's
		// own variables as its current folder scope.
		Scope folderVars = createFolderVars(folder, outputDir, visibleObjects, objects, level).name("FolderVars");
		Scope currentfolderScope = new Scope(folder.getVars().getMap()).name("Current folder");
		this.evaluator.setCurrentFolderScope(currentfolderScope);

		// The folder scope stays entered until this folder's own work is done and is exited before
		// the recursion, so each subfolder starts again from the global scope.
		evaluator.enterScope(folderVars);
		processScript(resolveScriptFile(skinDir, "predir"), folderVars);
		processScript(resolveScriptFile(cfg.progDir, "system/predir"), folderVars);
		makeIndexPages(folder, outputDir, visibleObjects, folderVars);

		// slidesDir is a field because image threads and makeSlide read it, so it must point at
		// this folder before the tasks start.
		this.slidesDir = new File(outputDir, slideDirectory);
		IO.createDirectories(this.slidesDir.toPath());
		indexNum = 0;

		// Web pages are rendered only for skins with full site support. assertPageUpdated may
		// refresh them first, and their scope is chained to the folder scope.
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
		// Runs after the index pages are written. It rewrites image links relative to the slides
		// folder and fills in previous and next neighbours for slides. Web locations get slides
		// only when the skin asks for them.
		adjustImageLinks(outputDir, getSkinProperties().isMakeWebLocationSlides() ? objects
				: excludeCategory(objects, Category.webLocation));

		// cpuCores tasks share one counter over objects, and invokeAll returns once all of them
		// have finished.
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
			// The first failed task's cause is printed, unless it is an abort, and rethrown with
			// its own type; a checked type this method does not declare is wrapped in a
			// RuntimeException.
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
				throw new RuntimeException(t);
			}
		}

		// A folder's representing image that is not itself included still needs its thumbnail, so
		// it is registered and processed here with empty name sets and maps.
		AlbumObject representing = folder.getRepresentingAlbumObject();
		if (representing != null && representing.getParent() == folder && representing.isDisplayableImage()
				&& !representing.isIncluded()) {
			registerVariables(representing, outputDir, true);
			imageProcessor.processImage(this, representing, outputDir, new HashSet<String>(), new HashMap(),
					new HashMap(), eventObject);
		}

		if (themeImageProcessor != null) {
			themeImageProcessor.processThemeImage(folder, outputDir);
		}

		// postdir scripts run with the folder scope after the folder's images are done, the skin
		// script before the system one.
		processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
		processScript(resolveScriptFile(cfg.progDir, "system/postdir"), folderVars);
		fireFolderProcessingFinished(folder);
		// Thumbnail and slide folders that ended up empty are removed.
		removeIfEmpty(new File(outputDir, thumbDirectory));
		removeIfEmpty(new File(outputDir, slideDirectory));
		this.evaluator.exitScope(folderVars);

		// The recursion uses allObjects, so subfolders cut off by the limit are not processed, and
		// needsToProcessDir can skip unchanged ones.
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

	/**
	 * True unless updatedDirsOnly is set and an output folder exists whose newest modification is
	 * later than the source's newest; equal times still count as changed. With the flag off, every
	 * folder is processed.
	 */
	private boolean needsToProcessDir(AlbumObject folder, File outputDir) throws IOException {
		return !this.updatedDirsOnly || !outputDir.exists() || MileNixUtilities.deepLastModified(folder) >= IO.deepLastModified(outputDir);
	}

	/**
	 * Deletes a folder only when it exists and is empty; File.listFiles returns null for a missing
	 * folder, which is left alone.
	 */
	private static void removeIfEmpty(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null && files.length == 0) {
			dir.delete();
		}
	}

	/**
	 * Removes every object found in errors and keeps the order; with no errors the same array is
	 * returned.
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
	 * Opens the file, lets ImageInfo collect comments using the engine's text encoding, and throws
	 * an IOException naming the file when the format is not recognised.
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
	 * Decides which file the original link points at, then makes it relative to fromDir. Videos
	 * point at the converted output video when originals are copied or not included. Web pages
	 * point at their rendered page. Other files point at the copy in the output folder when
	 * originals are copied or linking is scaled, and otherwise at the source file itself. A
	 * leading "./" is removed.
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
		} else if (this.copyOriginals || getImageLinking(vars).equals(LINK_SCALED)) {
			file = new File(outputDir, file.getName());
		}
		String path = attemptRelativePath(file, fromDir);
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
	 * Reads the folder's meta file from ControlFiles.meta, or failing that meta.properties, and
	 * drops entries whose value is empty; values are cast to String. A folder without either file
	 * gets an empty map.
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
		// inSlides selects where the paths are relative from. Index pages reach slides through
		// slideDirectory/ and thumbnails directly; slide pages reach slides directly and
		// thumbnails through ../. For an image a.jpg the closeup is slides/a.jpg and the thumbnail
		// thumbs/a.jpg seen from the index, and a.jpg and ../thumbs/a.jpg seen from a slide.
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
		// Without a copied resource folder, icons are looked up in the gifs folder copied into
		// each output folder.
		String resPath = this.resDir != null ? IO.relativePath(this.resDir, fromDir) : (fromSlides + GIFS_DIR);
		String targetURL = null;
		File thmFile = ao.getRepresentingImageFile();
		File representingFile;
		String thumbPath;
		String imagePath;
		// A folder links to its own front page, and its thumbnail and image come from its
		// representing image, which may lie in a deeper subfolder.
		if (ao.isFolder()) {
			closeupPath = fromSlides + encode(file.getName()) + "/" + getMileNixWeb();
			
			representingFile = ao.getRepresentingImageFile();
			if (representingFile != null) {
				// If we are in a subdir of the folder we want to display an image from,
				// we need to take that into account when forming paths to the thumbnail.
				AlbumObject rep = ao.getRepresentingAlbumObject();
				// Takes the representing image's folder path and makes it relative to this folder.
				// For example, if folder trip is represented by trip/day1/x.jpg, the prefix
				// becomes trip/day1, giving paths under trip/day1/thumbs and trip/day1/slides.
				String pathFromRoot = rep.getPathFromRoot();
				String path = "";
				int slashIndex = pathFromRoot.lastIndexOf('/');
				if (slashIndex > -1) {
					path = pathFromRoot.substring(0, slashIndex); // just get rid of actual filename at the end
				}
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
				// Without a representing image, a folder icon is copied into the resource folder
				// and used for both thumbnail and image; finding no icon at all is an error.
				representingFile = FileFilters.getIconFor(file, this);
				if (representingFile == null) {
					throw new RuntimeException("null representing file for " + file);
				}
				IO.copyFile(representingFile, resDir, false);
				thumbPath = imagePath = iconPath = resPath + '/' + representingFile.getName();
			}
		} else {
			// Files that are not supported images, such as videos, link their closeup and video
			// paths to the original. A video that is converted rather than included links to the
			// converted file.
			if (!isSupportedImage(file)) {
				originalPath = getOriginalPath(ao, outputDir, fromDir);
				closeupPath = originalPath;
				videoPath = originalPath;
				if (!includeOriginal(ao) && getVideoProcessor().isFormatSupported(file)) {
					videoPath = encode(IO.relativePath(
							getVideoProcessor().getOutputVideoFile(file, outputDir),
							fromDir));
				}
				// With a slide template, converted videos get their own slide page.
				if (slideTemplate != null && getVideoProcessor().isFormatSupported(file)) {
					closeupPath = toSlides + IO.baseName(fileName) + this.pageExtension;
				}
				// A thumbnail image belonging to the file, when present, supplies the thumbnail
				// and image. Otherwise a type icon is copied into the resource folder.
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
				// For supported images, a closeup page exists when there is a slide template or
				// originals are linked through scaled images. Without a slide template, the
				// closeup path falls back to the image itself.
				thumbPath = fromSlides + thumbDirectory + "/" + thumbFileName;
				if (thmFile != null && thmFile.exists()) {
					representingFile = thmFile;
				} else {
					representingFile = file;
				}
				String linking = getImageLinking(vars);
				if (slideTemplate != null || linking.equals(LINK_ORIGINALS_VIA_SCALED)) {
					closeupPath = toSlides + IO.baseName(fileName) + this.pageExtension;
				}
				if (linking.equals(LINK_ORIGINALS)) {
					imagePath = getOriginalPath(ao, outputDir, fromDir);
					if (slideTemplate == null) {
						closeupPath = imagePath;
					}
				} else if (linking.equals(LINK_ORIGINALS_VIA_SCALED)) {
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
		// Web locations link straight to their target URL, which replaces any closeup page, and
		// they have no original.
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
		// Srcsets are built from the rendition lists stored by addFilteredImageSizes, so that
		// method has to run first; putNotNull leaves the key unset when buildSrcset gives null.
		vars.putNotNull("imageSrcset", ImageRenderer.buildSrcset((List) vars.get("imageRenditions"), closeupPath));
		vars.putNotNull("thumbSrcset", ImageRenderer.buildSrcset((List) vars.get("thumbRenditions"), thumbPath));
		// contentPath is the scaled image for supported images, the original for other files, and
		// the URL for web locations.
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
		// The representing file is also returned, so registerVariables can read its pixel size.
		vars.put("representingFile", representingFile);
		return representingFile;
	}

	public String getMileNixVersion() {
		return "26.2";
	}

    /**
     * Registers scopes for objects drawn from a shared counter. IOException and ScriptException
     * mark the object as failed; they are printed and reported to listeners, and processing
     * continues. Other exceptions end the task and surface through its Future.
     */
    private class RegisteringTask implements Callable<Collection<AlbumObject>> {

        private Counter counter;
        private AlbumObject[] objects;
        private File outputDir;
        private Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();

        public RegisteringTask(Counter c, AlbumObject[] objects, File outputDir) {
            this.counter = c;
            this.objects = objects;
            this.outputDir = outputDir;
        }

        @Override
        public Collection<AlbumObject> call() throws Exception {
            for (int i = counter.next(); i < objects.length; i = counter.next()) {
                AlbumObject ao = objects[i];
                try {
                    registerVariables(ao, outputDir, true); // register the variables
                } catch (IOException | ScriptException t) {
                    t.printStackTrace(System.err);
                    errorObjects.add(ao); // add this one to the error list
                    fireErrorOccured(t, ao.getFile());
                }
            }
            return errorObjects;
        }
    }

    /**
     * Fills the top-level scope. Later puts override earlier ones: built-in values first, then
     * skin variables, then user variables, so a user variable wins over both of the others with
     * the same name.
     */
    public void addGlobals(Map vars, boolean fullPreparation) {
        vars.put("generator", "mileNix 26.2");
        vars.put("internalVersion", getInternalVersion());
        vars.put("skinName", getSkin());
        vars.put("skinVersion", getSkinProperties().getVersion().toString());
        vars.put("styleFile", STYLES_FILE);

        vars.put("skin", skin);
        if (style != null) {
            vars.put("style", style);
        }

        vars.put("maxImageWidth", imageDim.width);
        vars.put("maxImageHeight", imageDim.height);
        vars.put("maxThumbWidth", thumbDim.width);
        vars.put("maxThumbHeight", thumbDim.height);
        vars.put("rows", rows);
        vars.put("cols", cols);

        vars.put("engine", this);
        vars.put("albumEngine", this);
        vars.put("ctx", context);
        vars.put("window", context.getFrame());
        vars.put("context", context);
        vars.put("licenseManager", getLicenseManager());

        vars.put("excludeBacklinks", excludeBacklinks);
        vars.put("homepageAddress", homepageAddress);
        vars.put("homepageLinkText", homepageLinkText);

        // The explorer and its selection exist only with a window, so headless makes lack these
        // variables.
        if (context.getFrame() != null) {
            // only when a window is present
            vars.put("explorer", context.getFrame().albumExplorer.explorer);
            vars.put("selectedObjects", context.getFrame().albumExplorer.explorer.listSelectedAlbumObjects());
        }

        // create some ready-made objects available in scripts
        vars.put("rootFolder", root);
        vars.put("album", album);
        vars.put("application", application);

        vars.put("programDirectory", cfg.progDir.getAbsoluteFile());
        vars.put("skinDirectory", skinDir);
        vars.put("rootImageDirectory", rootImageDir);
        vars.put("rootOutputDirectory", rootOutputDir);
        vars.put("widgetJavaScript", getWidgetInjectionCode("index", ".", false));
        if (null != resDir) {
            vars.put("resDirectory", resDir);
        }
        if (srcResDir != null) {
            vars.put("skinResDirectory", srcResDir);
        }
        vars.put("currentDate", df.format(new Date()));
        // totalAlbumImages normally comes from countChangedFiles. With updatedDirsOnly on a full
        // make, every file of the tree is counted instead, and a failure while counting keeps the
        // changed count.
        int tf = totalFiles;
        if (updatedDirsOnly && root != null && fullPreparation) {
            try {
                rootImageDir = new File(directory).getAbsoluteFile();
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException ex) {
                // ignore this error, having no count is ok
            }
        }
        // Starts false. makeAlbum sets it to true after the whole tree is made, and its finally
        // block saves the project state only when it is true.
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", tf);
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
        // addInternationalTexts must run before the generator URL is looked up, because that
        // lookup reads the localeObject it puts.
        addInternationalTexts(vars);
        vars.put("generatorUrl", MileNixSite.getInstance().getGeneratorUrl((Locale) vars.get("localeObject")));

        // The album title falls back to the root folder's name when no title property is set.
        if (root != null) {
            AlbumObjectProperties props = root.getProperties();
            String title = (String) props.get("title");
            if (title == null || title.length() == 0) {
                title = root.getName();
            }
            vars.put("albumTitle", title);
            vars.put("albumDescription", root.getComment());
            if (props.containsKey("tags")) {
                vars.put("albumTags", props.get("tags"));
            }
            // Without a valid license, a promotion id is kept in the root properties. An id listed
            // in the global cancelledPromotions set is removed and saved, and an empty slot is
            // refilled from MileNixSite when it returns a non-empty id. A valid license removes
            // the id.
            if (!getLicenseManager().isLicenseValid()) {
                // check the promotion
                String promotion = (String) props.get("promotion");
                if (promotion != null) {
                    Set<String> cancelledPromotions = (Set<String>) MileNix.getGlobal("cancelledPromotions");
                    if (cancelledPromotions != null && cancelledPromotions.contains(promotion)) {
                        // cancel this
                        props.remove("promotion");
                        props.save(true);
                        promotion = null;
                    }
                }
                if (promotion == null) {
                    promotion = MileNixSite.getPromotion();
                    if (promotion.length() > 0) {
                        props.put("promotion", promotion);
                    }
                }
            } else {
                // valid license, zap any promotions
                props.remove("promotion");
            }
        }

        vars.putAll(skinVariables);
        vars.putAll(userVariables);

        // The credit text is added only when back-links stay on; a stored promotion then forces
        // excludeBacklinks to true and removes the credit text.
        if (!excludeBacklinks) {
            vars.put("creditText", getCreditText().toString());
        }

        if (root != null && root.getProperties().containsKey("promotion")) {
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    /**
     * Tries the sources in a fixed order, and each later one found replaces the earlier: EXIF user
     * comment, EXIF image description (read only while no comment exists), IPTC caption, JPEG
     * comments, and last the folder's text file comment. Boilerplate written by cameras or image
     * software is rejected through isCopyright. The result is never null.
     */
    String readComment(File file, AlbumObjectImpl folder, com.drew.metadata.Metadata metadata) {
        String comment = null;

        // EXIF
        if (null != metadata) {
            if (metadata.containsDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class)) {
                formatter.setDateFormat(df);
                com.drew.metadata.exif.ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class);
                ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                if (exifUserComment) {
                    comment = desc.getUserCommentDescription();
                }
            }

            // Image description
            if (exifImageDescription && !exists(comment) && metadata.containsDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class)) {
                com.drew.metadata.exif.ExifIFD0Directory exifIfd0Dir = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class);
                com.drew.metadata.exif.ExifIFD0Descriptor desc = new com.drew.metadata.exif.ExifIFD0Descriptor(exifIfd0Dir);
                // The Windows comment tag is preferred; the plain image description is used only
                // when that is missing or blank.
                comment = desc.getWindowsCommentDescription();
                if (!exists(comment)) {
                    String c = exifIfd0Dir.getString(com.drew.metadata.exif.ExifIFD0Directory.TAG_IMAGE_DESCRIPTION, textEncoding);
                    if (!isCopyright(c)) {
                        comment = c;
                    }
                }
            }

            // look for IPTC comment
            if (iptcCaption) {
                if (metadata.containsDirectoryOfType(com.drew.metadata.iptc.IptcDirectory.class)) {
                    com.drew.metadata.Directory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.iptc.IptcDirectory.class);
                    String iptcComment = directory.getString(com.drew.metadata.iptc.IptcDirectory.TAG_CAPTION, textEncoding);
                    if (exists(iptcComment) && !isCopyright(iptcComment)) {
                        comment = iptcComment;
                    }
                }
            }
        }

        // get JPEG comments if present
        if (jpegComment) {
            try {
                ImageInfo ii = getImageInfo(file);
                String jpegComments = "";
                // Several JPEG comments are joined with ", ", so comments A and B give "A, B".
                int commentCount = ii.getNumberOfComments();
                for (int i = 0; i < commentCount; i++) {
                    if (i > 0) {
                        jpegComments += ", ";
                    }
                    jpegComments += ii.getComment(i);
                }
                if (exists(jpegComments) && !isCopyright(jpegComments)) {
                    comment = jpegComments;
                }
            } catch (IOException iox) {
            }
        }

        // get the text file comment if present
        if (textFileComment) {
            try {
                String tfc = folder.getTextFileComment(file.getName());
                if (tfc != null) {
                    comment = tfc;
                }
            } catch (IOException iox) {
                // no text file comment
            }
        }
        return comment != null ? comment : "";
    }

    /**
     * The locale comes from the skin variable language, unless it is missing or equals milenix in
     * any case. Texts are read from the skin's texts folder, falling back to the skin folder
     * itself, and each key is added as text.<key>; the bundle is also added as texts and text. If
     * neither bundle exists, only localeObject is set and the failure is logged. Script engines
     * reach the bundle through texts, since setVars skips dotted names.
     */
    private void addInternationalTexts(final Map vars) {
        try {
            Locale locale;

            // A missing language, or the value "milenix" in any case, falls back to the default
            // locale.
            if (skinVariables.containsKey("language") && !"milenix".equalsIgnoreCase((String) skinVariables.get("language"))) {
                locale = new Locale((String) skinVariables.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }
            vars.put("localeObject", locale);

            SmartResourceBundle texts = null;
            try {
                // first search the texts subdirectory of the skin
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                // then search the skin directory itself
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }
            for (Iterator it = texts.getKeys().iterator(); it.hasNext();) {
                String k = (String) it.next();
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
            vars.put("text", texts);
        } catch (MissingResourceException ex) {
            MileNix.logger.fine(ex.toString());
        }
    }

    /**
     * Rejects text that begins with one of several known boilerplate prefixes written by cameras
     * and image libraries, so such text is never used as a caption.
     */
    private static boolean isCopyright(String s) {
        return s != null && (s.startsWith("ACD Systems Digital Imaging")
                || s.startsWith("LEAD Technologies")
                || s.startsWith("AppleMark")
                || s.startsWith("Intel(R) JPEG Library")
                || s.startsWith("Created with The GIMP")
                || s.startsWith("ASCII")
                || s.startsWith("OLYMPUS DIGITAL CAMERA")
                || s.startsWith("KONICA MINOLTA")
                || s.startsWith("File written by Adobe Photoshop"));
    }

    /**
     * Add variables to scope for a folder.
     * These variables are read from the folder properties.
     *
     * @param ao Folder to process
     * @param vars Map where variables are stored for the folder
     * @throws java.io.IOException
     */
    private void registerFolderVariables(AlbumObject ao, Scope vars) throws IOException {
        // Folder properties store the description under descript. It is renamed to description,
        // left blank when the skin keeps descriptions separate, and the title is removed because
        // addAlbumObjectProperties sets it afterwards.
        File file = ao.getFile();
        Map fp = getFolderProperties(file);
        fp.remove("title"); // this will be clobbered later anyway
        String desc = (String) fp.get("descript");
        if (desc == null) {
            desc = "";
        }

        fp.put("description", getSkinProperties().isSeparateDescription() ? "" : desc);
        fp.remove("descript"); // description instead!
        // all folder properties (user defined) are added
        vars.putAll(fp);
    }

    /**
     * Add variables to scope for one object (file).
     * These variables are basic file properties such as name, modification time and file
     * size and width/height for image files, together with the object's own properties.
     *
     * @param file File or directory
     * @param outputDir Output directory of the object
     * @throws IOException
     */
    public void registerVariables(File file, File outputDir) throws IOException, ScriptException {
        // Creates the AlbumObject through the factory and registers it with its sizes calculated.
        AlbumObject ao = getFactory().createInstance(file);

        registerVariables(ao, outputDir, true);
    }

    /**
     * Builds the object's Scope, chained to globalVariables, once: an object whose scope already
     * exists returns at once. It runs on several threads through RegisteringTask, which is why
     * adding to contributors locks the bean. Any RuntimeException is rethrown wrapped with the
     * file name.
     */
    void registerVariables(AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
        try {

            if (((AlbumObjectImpl) ao).peekVars() != null) {
                return;
            }

            File file = ao.getFile();

            Scope vars = new Scope(globalVariables).name("Album Object");
            // per-file scopes are kept in compatibility mode
            if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
                fileVariables.put(file, vars);
            }

            ao.setVars(vars);

            vars.put("currentObject", ao);
            // current refers to the scope itself and local to its map, so scripts can reach this
            // object's variables under fixed names.
            vars.put("current", vars);

            String pageType;
            switch (ao.getCategory()) {
                case folder:
                    pageType = "index";
                    break;
                case webPage:
                    pageType = "page";
                    break;
                default:
                    pageType = "slide";
                    break;
            }
            vars.put("pageType", pageType);
            vars.put("fileCategory", ao.getCategory());
            vars.put("local", vars.getMap());

            // file related variables
            vars.put("currentFile", file);
            vars.put("comment", ao.getComment());
            vars.put("fileTitle", ao.getTitle());

            String fileName = file.getName();

            VideoProcessor vp = getVideoProcessor();
            // For supported video, the file name is the object's name when the original is
            // included, and the converted output file's name otherwise.
            if (vp.isFormatSupported(file)) {
                if (ao.isIncludeOriginal()) {
                    fileName = ao.getName();
                } else {
                    fileName = vp.getOutputVideoFile(file, outputDir).getName();
                }
            }
            vars.put("fileName", fileName);

            vars.put("fileDate", new FormattedDate(file.lastModified(), df));
            vars.put("addedDate", new FormattedDate(ao.getWhenAdded(), df));
            vars.put("addedDateRSS", mediaRssDf.format(new Date(ao.getWhenAdded())));
            vars.put("fileDateRSS", mediaRssDf.format(new Date(file.lastModified())));
            vars.put("rating", ao.getRating());
            vars.put("flag", ao.getFlag());

            XmpManager xmp = ao.getXmpManager();
            if (xmp != null && ao.getCategory() == Category.image) {
                try {
                    String from = xmp.getMileNixProperty("from");
                    if (from != null) {
                        synchronized (this) {
                            contributors.add(from);
                        }
                    }
                } catch (XMPException ex) {
                }
            }

            // label is the base name without extension for files and the full name for folders.
            if (!ao.isFolder()) {
                vars.put("fileSize", file.length());
                vars.put("label", IO.baseName(fileName)); // label of image should not contain suffix
                FileFilters.FileType ft = FileFilters.getFileType(file);
                if (ft != null) {
                    vars.put("typeName", ft.name);
                    if (ft.mimeType != null) {
                        vars.put("mimeType", ft.mimeType);
                    }
                }
            } else { // folder!
                vars.put("folder", true);
                vars.put("label", fileName);
            }
            // A web page may embed a ja:ui element whose BeanShell content must evaluate to a
            // class. The class is instantiated as a JComponent and initialised as a plugin or edit
            // listener, so interface code in the page runs and any error in it surfaces during
            // registration. BeanShell errors become ScriptExceptions with the source position;
            // other failures become RuntimeExceptions.
            if (ao.getCategory() == Category.webPage) {
                assertPageUpdated(ao);
                // Find and render nested user interface elements
                Interpreter i = new Interpreter();
                NameSpace ns = i.getNameSpace();
                ns.importPackage("se.dradedex.milenix");
                ns.importPackage("se.dradedex.util");
                ns.importPackage("se.dradedex.component");
                String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
                try {
                    Element elem = Elements.getElementByName("ja:ui", doc, false);
                    if (elem != null) {
                        if ("ja:ui".equals(elem.getName())) {
                            setVars(vars, i);
                            Object ret = i.eval(elem.getContent().toString());
                            if (ret instanceof Class) {
                                JComponent customUI = (JComponent) ((Class) ret).newInstance();
                                if (customUI instanceof MileNixPlugin) {
                                    ((MileNixPlugin) customUI).init(context.getPluginContext());
                                }
                                if (customUI instanceof EditListener) {
                                    ((EditListener) customUI).setAlbumObject(ao);
                                }
                                if (customUI instanceof EditListener2) {
                                    ((EditListener2) customUI).saveState();
                                }
                            } else {
                                throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
                            }
                        }
                    }
                } catch (EvalError ex) {
                    throw new ScriptException(ex.getMessage(), ex.getErrorSourceFile(), ex.getErrorLineNumber());
                } catch (IllegalAccessException | InstantiationException | ScriptException | EvaluationException | ElementException ex) {
                    throw new RuntimeException("Custum UI scripting error", ex); // unchecked
                }
            }
            // resolve the representing image file
            File representingFile = ao.getRepresentingImageFile();
            // Object properties are copied in before metadata and user variables, so metadata read
            // afterwards can overwrite a property of the same name, and user variables overwrite
            // both.
            addAlbumObjectProperties(ao, vars);
            // clipLength is the clip length when a clip is set, otherwise the whole duration.
            if (vars.containsKey("videoDuration")) {
                TimeCode videoDuration = (TimeCode) vars.get("videoDuration");
                TimeCode videoClipLength = (TimeCode) vars.get("videoClipLength");
                TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
                vars.put("clipLength", clipLength.toShortString());
            }
            // Metadata read failures are printed and skipped, so the object still gets its other
            // variables.
            if (metaData) {
                try {
                    addImageInfo(ao, vars);
                } catch (com.drew.metadata.MetadataException | ArrayIndexOutOfBoundsException ex) {
                    // metadata read failures are logged and ignored
                    System.err.println(ex);
                }
            }
            Orientation orientation;
            try {
                // A corrupt orientation tag falls back to normal orientation.
                orientation = ao.getOrientation(); // needed also further down...
                vars.put("orientation", orientation);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.err.println("For file " + ao);
                ex.printStackTrace(System.err);
                orientation = Orientation.normal;
            }
            addUserVariables(ao, vars);
            // Sizes go in before links, because addImageLinks builds srcsets from the rendition
            // lists that addFilteredImageSizes puts.
            if (calculateSizes) {
                addFilteredImageSizes(ao, orientation);
            }
            // Links are registered relative to outputDir; adjustImageLinks later rewrites them for
            // slide pages.
            representingFile = addImageLinks(ao, outputDir, outputDir, false);
            FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(representingFile);
            int originalWidth = info.width;
            int originalHeight = info.height;

            vars.put("formatName", info.formatName);
            vars.put("originalWidth", originalWidth);
            vars.put("originalHeight", originalHeight);
            // The buy link is MileNixSite's URL pattern with the image id substituted by
            // MessageFormat.
            if (vars.containsKey("mostphotosImageId")) {
                vars.put("buyImageUrl", MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(),
                        vars.get("mostphotosImageId").toString()));
            }
        } catch (RuntimeException ex) {
            throw new RuntimeException("Error processing " + ao.getFile(), ex);
        }
    }

    /**
     * Copies the object's stored properties into the scope, adding folder properties first for
     * folders. title, and fileTitle or folderTitle, get the object's title; an empty title falls
     * back to the folder name or the file's base name. An IOException leaves the scope without
     * these properties.
     */
    private void addAlbumObjectProperties(AlbumObject ao, final Scope vars) {
        try {
            if (ao.isFolder()) {
                registerFolderVariables(ao, vars);  // folders have special properties
            }
            // properties of the object itself
            AlbumObjectProperties props = ao.getProperties();
            File file = ao.getFile();
            for (String key : props.keySet()) {
                vars.put(key, props.get(key));
            }

            String title = ao.getTitle();
            vars.put("title", title);
            vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
            if (title == null || title.length() <= 0) {
                vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
            }

        } catch (IOException e) {
            // no properties available
        }
    }

    /**
     * User variables stored with the object are copied in. With a slide model, values of the
     * fields the model declares are converted to the field types; names the model declares but the
     * object lacks are not added.
     */
    private void addUserVariables(AlbumObject ao, final Scope vars) {
        // Add user variables stored in the object properties
        AlbumObjectProperties props = ao.getProperties();
        Map userVars = (Map) props.get("userVariables");
        if (userVars != null) {
            if (slideModel != null) {
                // add missing datatypes
                setDataTypes(userVars, slideModel, false);
            }
            vars.putAll(userVars);
        }
    }

    /**
     * Runs cpuCores RegisteringTasks over one counter and merges their failure lists. An interrupt
     * restores the thread's interrupt flag and aborts the make. A failed task's RuntimeException
     * is rethrown as is, and anything else is wrapped.
     */
    private Collection<AlbumObject> registerVariables(AlbumObject[] objects, File outputDir) {
        Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();

        Counter c = new Counter(0);
        List<Callable<Collection<AlbumObject>>> tasks = new ArrayList<Callable<Collection<AlbumObject>>>();
        for (int i = 0; i < cpuCores; i++) {
            tasks.add(new RegisteringTask(c, objects, outputDir));
        }
        try {
            List<Future<Collection<AlbumObject>>> results = threadPool.invokeAll(tasks);
            for (Future<Collection<AlbumObject>> result : results) {
                errorObjects.addAll(result.get());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new OperationAbortedException();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
        return errorObjects;
    }

    /**
     * Before the first make there is no global scope yet, so one is built with a partial set of
     * globals.
     */
    public void processScript(File f) throws IOException, ScriptException {
        if (globalVariables == null) {
            globalVariables = new Scope();
            addGlobals(globalVariables, false);
        }
        processScript(f, globalVariables);
    }

    /**
     * Does nothing for a missing file; the language comes from the extension. Engines that
     * compile, except BeanShell, reuse a compiled script cached per file together with its
     * lastModified time, while BeanShell files are read and evaluated each time. The cache belongs
     * to the current skin and is replaced when the skin changes or is unloaded. The file name is
     * pushed for error reporting and popped in finally, and ScriptExceptions are rethrown with the
     * file and line attached.
     */
    public void processScript(File f, Bindings vars) throws IOException, ScriptException {
        if (f.exists()) {
            ScriptLanguage lang = ScriptLanguage.extensionOf(IO.extensionOf(f));
            ScriptEngine scriptEngine = null;
            try {
                if (scriptEnginePool == null) {
                    initInterpreter();
                }
                scriptEngine = scriptEnginePool.get(lang);
                if (scriptEngine == null)
                    throw new RuntimeException("AAAAA it's null");
                
                ScriptExceptions.pushFileName(f, scriptEngine);
                if (scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
                    javax.script.CompiledScript cs;
                    Pair<Long,javax.script.CompiledScript> cached = compiledScriptCache.get(f);
                    // A file edited since compilation has a newer lastModified than the cached key
                    // and is compiled again.
                    if (cached == null || cached.getKey() < f.lastModified()) {
                        String content = IO.readTextFile(f);
                        if (MileNix.logger.isLoggable(Level.FINE))
                            System.out.println("Compiling " + f);
                        cs = ((Compilable) scriptEngine).compile(content);
                        compiledScriptCache.put(f, new Pair(f.lastModified(), cs));
                    }
                    else {
                        cs = cached.getValue();
                        if (MileNix.logger.isLoggable(Level.FINER))
                            System.out.println("Cache hit for " + f);
                    }
                    processExpression(cs, vars, scriptEngine);
                }
                else {
                    String content = IO.readTextFile(f);
                    processExpression(content, vars, scriptEngine);
                }
            } catch (ScriptException ex) {
                throw se.dradedex.util.ScriptException.of(ex, f, ex.getLineNumber());
            } finally {
                if (scriptEngine != null)
                    ScriptExceptions.popFileName(scriptEngine);
            }
        }
    }
    
    /**
     * Utility method for interpreting a BeanShell file known by its name
     * and location. Will interpret using variables in globalVariables.
     * @param f       the bshFile
     */
    @Deprecated
    public void processBeanShellFile(File f)
            throws ElementException, IOException {
        processBeanShellFile(f, globalVariables);
    }
    
    /**
     * Utility method for interpreting a BeanShell file known by its name
     * and location. Will interpret using variables in supplied map.
     * @param f       the bshFile
     * @param vars    the vars to use
     */
    @Deprecated
    void processBeanShellFile(File f, Scope vars) throws ElementException, IOException {
        if (f.exists()) {
            String content = IO.readTextFile(f);            
            ScriptEngine scriptEngine = scriptEnginePool.get(ScriptLanguage.BEANSHELL);
            try {
                ScriptExceptions.pushFileName(f, scriptEngine);
                processExpression(content, vars, scriptEngine);
            } catch (ScriptException ex) {
                throw new ElementException(ex);
            } finally {
                ScriptExceptions.popFileName(scriptEngine);
            }
        }        
    }
    
    /**
     * Uses the evaluator's current scope, so it needs a make that has set up an evaluator.
     */
    Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        return processExpression(expr, evaluator.getScope(), scriptEngine);
    }
    
    /**
     * Utility method for interpreting a script expression.
     * @param expr    the expression to interpret
     * @param vars    the variables to be used when evaluating
     */
    Object processExpression(String expr, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        // Variables are copied into the engine bindings before each evaluation, replacing values
        // bound by earlier calls.
        setVars(vars, scriptEngine);
        return doProcessExpression(expr, scriptEngine);
    }
    
    /**
     * An OperationAbortedException raised in a script arrives wrapped in a ScriptException; it is
     * unwrapped so the abort propagates with its own type. Other runtime failures are printed
     * together with the expression and rethrown.
     */
    Object doProcessExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        try {
            if (MileNix.logger.isLoggable(Level.FINEST)) {
                System.out.println("-------------------------");
                System.out.println("Evaluating expression: ");
                System.out.println(expr);
                System.out.println("-------------------------");
            }
            return scriptEngine.eval(expr);
        } catch (ScriptException ex) {
            if (ex.getCause() instanceof OperationAbortedException)
                throw (OperationAbortedException) ex.getCause();
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("Encountering " + ex + " when evaluating: " + expr);
            throw ex;
        }
    }

    private Object processExpression(javax.script.CompiledScript script, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        try {
            setVars(vars, scriptEngine);
            return script.eval();
        } catch (ScriptException ex) {
            if (ex.getCause() instanceof OperationAbortedException)
                throw (OperationAbortedException) ex.getCause();
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("Encountering " + ex + " when evaluating: " + script);
            throw ex;
        }
    }

    /**
     * Counts the number of files to process. This is used to show viewers, how
     * many files they can expect.
     */
    @Deprecated
    public int countFiles(File dir) throws IOException {
        return countFiles(dir, new LinkedHashSet<>());
    }
    
    /**
     * Follows links to their targets and counts files, descending into subfolders when subdirs is
     * set. visited holds only the folders on the current path; each folder is removed once its
     * count is done. So a folder reached through two different links is counted twice, while a
     * folder that contains its own ancestor throws CircularFolderReferenceException.
     */
    private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        dir = LinkFile.targetOf(dir);
        if (visited.contains(dir))
            throw new CircularFolderReferenceException(dir, visited);
        visited.add(dir);
        
        FileCollection fc = new FileCollection(AlbumBean.this, dir);
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(AlbumBean.this));

        if (filesDirs == null) {
            visited.remove(dir);
            return 0;
        }
        
        for (File filesDir : filesDirs) {
            if (filesDir.isDirectory()) {
                if (subdirs) {
                    counter += countFiles(filesDir, visited);
                }
            } else {
                counter++;
            }
        }
        
        visited.remove(dir);
        
        return counter;
    }
    
    /**
     * Counts the number of new or changed files to process. This is used to show viewers, how
     * many files they can expect.
     */
    private int countChangedFiles(AlbumObject folder, File outputDir) throws IOException {
        return countChangedFiles(folder, outputDir, new LinkedHashSet<>());
    }
    
    /**
     * Counts the included non-page objects the make will process, descending only into subfolders
     * that needsToProcessDir accepts; cycles are detected as in countFiles.
     */
    private int countChangedFiles(AlbumObject folder, File outputDir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        
        if (visited.contains(folder.getFile()))
            throw new CircularFolderReferenceException(folder.getFile(), visited);
        visited.add(folder.getFile());
        
        for (AlbumObject ao : folder.getChildren(false)) {
            Category cat = ao.getCategory();
            if (cat == Category.webPage)
                continue;
            
            if (!ao.isIncluded())
                continue;
            
            if (ao.isFolder()) {
                File outputSubDir = new File(outputDir, ao.getName());
                if (subdirs && needsToProcessDir(ao, outputSubDir)) {
                    counter += countChangedFiles(ao, outputSubDir, visited);
                }
            } else {
                counter++;
            }
        }
        
        visited.remove(folder.getFile());
        
        return counter;
    }
    
    /**
     * Partial preparation: sets up the root, interpreter, globals and evaluator without loading
     * templates, creating the thread pool or creating output folders.
     */
    public void init() throws IOException, OperationAbortedException, ScriptException {            
        prepareMakeAlbum(false);
    }
    
    /**
     * Prepares partially, then compares the current ProjectSettings with those stored after the
     * last normal make; no stored settings means dirty.
     */
    @Unbound
    public boolean isDirty() {
        try {
            init();
        } catch (IOException | ScriptException | OperationAbortedException ex) {
            throw new RuntimeException(ex);
        }
        ProjectSettings last = (ProjectSettings) root.getProperties()
                .get("projectSettings");
        if (last == null)
            return true;
        return !new ProjectSettings(this).unionEquals(last);
    }
    
    @Override
    public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        return makeAlbum(true, false);
    }
    
    /**
     * Make album, processing only changes unless the image settings have changed
     */
    @Override
    public MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        return makeAlbum(true, true);
    }
    
    /**
     * Settings are stored with the current project's root folder when there is one, otherwise with
     * the album root.
     */
    AlbumObjectProperties getProjectProperties() {
        if (currentProject != null && currentProject.getRootFolder() != null) 
            return currentProject.getRootFolder().getProperties();
        return root.getProperties();
    }
   
    /**
     * Runs the whole make and starts over when an OperationRestartedException arrives; the pool is
     * shut down after each attempt. The result reports that images were kept although the settings
     * changed, which can only happen outside smart mode when the caller set appendImages.
     */
    private MakeResult makeAlbum(boolean doMake, boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        stopwatch.reset();
        stopwatch.start();
        
        smartMake = smart;
        boolean restart = false;
        boolean imageSettingsChanged = false;
        do {
            restart = false;
            try {
                // Snapshot of the settings, taken before preparation and scripts can change them;
                // it is stored as projectSettings after a normal finish.
                ProjectSettings projectSettings = new ProjectSettings(this);
                
                this.scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));
                
                prepareMakeAlbum(doMake);
                
                // make the album if on
                if (doMake) {
                    Tracer.getInstance().trace("make album",
                        "skin:" + getSkin(),
                        "style:" + getStyle());

                    AlbumObjectProperties lastProps = getProjectProperties();
                    lastMadeDate = lastProps.get("lastMadeDate", 0L);
                    
                    imageSettingsHash = getImageSettingsHash();
                    lastImageSettingsHash = lastProps.get("imageSettingsHash", "");
                    lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
                    videoSettingsHash = getVideoProcessor().getVideoSettingsHash();
                    // Comparing with the hash stored by the last full make tells whether every
                    // closeup must be redone.
                    imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash);
                    
                    // Smart mode becomes a changes-only make when the image settings are unchanged
                    // and a full make when they changed; changing the sharpen percent, for
                    // example, changes the hash and forces a full rebuild.
                    if (smart || !isAppendImages()) {
                        lastProps.put("imageLinking", getImageLinking());
                        lastProps.save(true);
                        if (smart) {
                            if (imageSettingsChanged) {
                                setAppendImages(false);
                            }
                            else {
                                setAppendImages(true);
                            }
                        }
                    }
                        
                    fireAlbumMakingStarted(isAppendImages());
                    if (onMakeStarted != null)
                        onMakeStarted.run();
                    
                    if (currentProject != null)
                        System.out.println("\n"
                            + Msg.get("ui.makingAlbumStarted", currentProject.getName(), isAppendImages()
                                ? Msg.get("ui.changes") : Msg.get("ui.all")));
                    
                    // Keeps lastTransformer in step with transformer: a changed transformer is
                    // copied over, and a removed one removes lastTransformer. Both default to the
                    // mirror transformer, so two missing entries count as equal.
                    if (!lastProps.get("transformer", MirrorTransformer.instance).equals(
                        lastProps.get("lastTransformer", MirrorTransformer.instance))) {
                        if (!lastProps.containsKey("transformer"))
                            lastProps.remove("lastTransformer");
                        else
                            lastProps.put("lastTransformer",
                                lastProps.get("transformer"));
                        lastProps.save(true);
                    }

                    // Determine if we should make a frame set or a simple set
                    File framesetFile = new File(skinDir, "frameset.htt");
                    // A frameset skin writes the frameset under the configured index name and the
                    // real index pages under that name plus -frame; the finally block restores the
                    // names.
                    if (framesetFile.exists()) {
                        frames = true;
                        framesetPageName = indexPageName;
                        indexPageName = indexPageName + "-frame";
                    }
                    
                    try {

                        // toSection gets the global scope as the init scripts left it, since
                        // prepareMakeAlbum ran them already.
                        indexAST = new AST(this, indexTemplate.toSection(globalVariables));
                        
                        if (slideTemplate != null) {
                            slideAST = new AST(this, slideTemplate.toSection(globalVariables));
                        }
                        
                        makeAlbumForFolder(root, rootOutputDir, 0);

                        if (getJSONMaker() != null && getSkinProperties().isMakeDeepJSONData()) {
                            getJSONMaker().makeDeepJSONData(getInterpretedOutputDirectory());
                        }
                        
                        // An optional recovery archive is written into the output folder.
                        if (cfg.isIncludeLifeboatFile()) {
                            File lifeboatFile = new File(getInterpretedOutputDirectory(),
                                "lifeboat.zip");
                            FileOutputStream fos = new FileOutputStream(lifeboatFile);
                            RecoveryTool.createLifeboat(context, this, root, fos);
                        }

                        globalVariables.put("executedNormally", Boolean.valueOf(true));
                        
                        stopwatch.stop();
                        if (currentProject != null)
                            System.out.println(Msg.get("ui.makingAlbumDone", currentProject.getName(),
                                stopwatch));
                        
                    } finally {
                        
                        if (frames) {
                            frames = false;
                            indexPageName = framesetPageName;
                            framesetPageName = null;
                        }
                        
                        // finally scripts run even after a failure, the skin script first.
                        processScript(resolveScriptFile(skinDir, "finally"), globalVariables);
                        processScript(resolveScriptFile(Config.getConfig().progDir, "system/finally"), globalVariables);

                        if (Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally"))) {
                            // A changes-only make leaves the stored image settings hash alone,
                            // since the images it skipped were made with the older settings.
                            if (!isAppendImages()) {
                                lastProps.put("imageSettingsHash",
                                    imageSettingsHash);
                            }
                            lastProps.put("projectSettings", projectSettings);
                            lastProps.put("videoSettingsHash",
                                videoSettingsHash);
                            long now = new Date().getTime();
                            if (!lastProps.containsKey("createdDate"))
                                lastProps.put("createdDate", now);
                            lastProps.put("lastMadeDate", now);
                            // Contributors collected from XMP during registration replace the
                            // stored list, and an empty set removes it.
                            if (!contributors.isEmpty()) {
                                lastProps.put("contributors", contributors);
                            } else {
                                lastProps.remove("contributors");
                            }
                            lastProps.save(true);
                        }
                        
                        // Make sure some large objects can be garbage collected
                        rootImageDir = null;
                        // Large structures are dropped so they can be garbage collected;
                        // prepareMakeAlbum rebuilds them for the next make.
                        root = null;
                        chainedObjects = null;
                        currentObjects = null;
                        reallyAllObjects = null;
                        evaluator = null;
                        indexVariables = null;
                        fireAlbumMakingDone(Objects.equals(Boolean.TRUE,
                            globalVariables.get("executedNormally")));

                    }
                }

            } catch (OperationRestartedException ex) {
                restart = true;
            } finally {
                if (threadPool != null)
                    threadPool.shutdown();
            }
        }
        while (restart);
        return new MakeResult(isAppendImages() && imageSettingsChanged);
    }
    
    /**
     * The pool exists from prepareMakeAlbum or makeEmbedCode until shut down, so this is true only
     * while one of them is running or has not finished.
     */
    @Unbound
    public boolean isMakingAlbum() {
        return threadPool != null && !threadPool.isShutdown();
    }
    
    /**
     * Prepares engine state for a make or, with fullPreparation false, just enough for scripts and
     * templates outside a make.
     */
    private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException,
    OperationAbortedException, ScriptException {
        // try some consistency checks
        checkArgument(directory != null, Msg.get("engine.missingDirectoryError"));
        checkArgument(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
        checkArgument(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
        checkArgument(imageSize != null, Msg.get("engine.missingImageSizeError"));
        
        this.rootImageDir = new File(directory).getAbsoluteFile();
        this.rootOutputDir = null;
        // && binds tighter than ||, so the source is checked and an output folder computed when a
        // directory is set or a full make is prepared. A partial preparation without a directory
        // leaves rootOutputDir null.
        if (directory != null && directory.length() > 0 || fullPreparation) {
            if (!rootImageDir.isDirectory()) {
                throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);
            }
            
            // find output directories
            this.rootOutputDir = getInterpretedOutputDirectory();
        }
        
        skinProperties = new SkinProperties(skinDir);
        astCache = new ASTCache();
        jsonMaker = null;
        
        // Outside compatibility mode, a read from fileVariables dumps the stack, switches the skin
        // into compatibility mode by saving its properties, and aborts, so the next make uses
        // per-file scopes.
        if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
            fileVariables = new PrintSafeHashMap();
        }
        else {
            // Accessing fileVariables switches the skin to compatibility mode and aborts
            fileVariables = new HashMap<File,Scope>() {
                @Override
                public Scope get(Object key) {
                    System.err.println("Getting fileVariable for " + key);
                    Thread.dumpStack();
                    SkinProperties props = getSkinProperties();
                    props.setProperty("compatibilityMode", "true");
                    try {
                        props.save();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    throw new OperationAbortedException(Msg.get("ui.CompatibilityModeError2"));
                }
            };
        }
        
        album = new PrintSafeHashMap();
        
        // An empty dateFormat falls back to the formatter's default pattern.
        if (dateFormat != null && !dateFormat.isEmpty()) {
            df = new SafeSimpleDateFormat(dateFormat);
        }
        else {
            df = new SafeSimpleDateFormat();
        }

        // A new factory per make. Caching is enabled because album making never changes the
        // objects.
        factory = null; // Clear caches
        factory = getFactory();
        factory.setCached(true); // Since we never update any AlbumObject we can cache
        factory.setForAlbumMaking(true);

        // first some preparations
        root = factory.createInstance(rootImageDir);
        
        initInterpreter();

        globalVariables = new Scope().name("Globals");

        srcResDir = new File(skinDir, "res");
        if (srcResDir.exists()) {
            resDir = new File(rootOutputDir, resourceDirectory);
        }
        
        // Partial preparation stops here with globals and evaluator, before license limits,
        // transformers, output folders, templates and init scripts.
        if (!fullPreparation) {
            addGlobals(globalVariables, fullPreparation);
            evaluator = new ASTEvaluator(this, globalVariables);
            return;
        }
        
        setThemeImageProcessor(null);
        
        // Apply size limits if not registered
        if (!getLicenseManager().isLicenseValid()) {
            // Without a valid license, the tree is cut by a LimitTransformer with a limit of 24,
            // and the user is told when it cut anything, on the console when there is no window.
            LimitTransformer lt = new LimitTransformer(24);
            root = lt.transform(root);
            if (lt.isLimited()) {
                if (context.getFrame() == null) {
                    System.out.println("*** " +
                        Msg.get("ui.sizeLimitExceeded") + " ***");
                } else {
                    FreeVersionDialogs fd = new FreeVersionDialogs(context);
                    fd.showOnMake();
                }
            }
        }
        else {
            // check for transformers
            Transformer transformer = (Transformer) root.getProperties().get("transformer");
            // A licensed project can carry a transformer that restructures the tree; it is refused
            // when output and source are the same folder.
            if (transformer != null) {
                if (rootImageDir.equals(rootOutputDir))
                    throw new IllegalArgumentException(Msg.get("structure.illegalTransformationError"));
                root = transformer.transform(root);
            }
        }

        if (!rootOutputDir.exists()) {
            IO.createDirectories(rootOutputDir.toPath());
        }        

        {
            srcResDir = new File(skinDir, "res");
            if (srcResDir.exists()) {
                resDir = new File(rootOutputDir, resourceDirectory);
                // The output resource folder is emptied only when it exists and cleaning is on;
                // otherwise it is created if missing.
                if (!resDir.exists() || !cfg.isCleanOutputFiles()) {
                    IO.createDirectories(resDir.toPath());
                }
                else {
                    Stopwatch sw = new Stopwatch("clean");
                    sw.start();
                    IO.emptyDir(resDir);
                    MileNix.logger.fine(sw.toString());
                }
            } else {
                // Without a skin res folder no resource folder is used, and srcResDir points at
                // the skin's gifs folder instead.
                resDir = null;
                srcResDir = new File(skinDir, GIFS_DIR);
            }
        }

        processedFiles.set(0);
        totalFiles = countChangedFiles(root, rootOutputDir);
        
        pageNamer = new StandardPageNamer(AlbumBean.this);
        // Search-engine-friendly names select SEOFileNamer for output file names.
        fileNamer = searchEngineFriendlyNames ? new SEOFileNamer() : new StandardFileNamer();
        
        indexTemplate = new Template(new File(skinDir, "index.htt"));
        File slideTemplateFile = new File(skinDir, "slide.htt");
        // Slides are produced only when enabled and the skin has a non-empty slide.htt. A null
        // slideTemplate turns slide pages off everywhere, including in addImageLinks and
        // adjustImageLinks.
        if (slides && slideTemplateFile.exists()
                && slideTemplateFile.length() > 0) {
            slideTemplate = new Template(slideTemplateFile);
        } else {
            slideTemplate = null;
        }
        
        addGlobals(globalVariables, fullPreparation);
        evaluator = new ASTEvaluator(this, globalVariables);

        setUsing(null);
        
        contributors = new HashSet<>();
        
        // The album effects, kept as the user variables filter1, filter2 and so on in the form
        // AttributeSerializer writes. Stages 1 and 2 reach the closeups and the thumbnails made
        // from them, stage 3 the closeups alone, stages 4 and 5 the thumbnails alone. An effect's
        // closeups, thumbnails and prescale properties choose among them; a filter without them
        // gets stage 2, as addFilter(JAFilter) gives.
        filters.removeAll(effectNodes);
        effectNodes = new LinkedList<>();
        // Effects are read as filter1, filter2 and so on up to the first missing number, so a gap
        // ends the list. An effect with closeups only gets stage 3; thumbnails only gets stage 4
        // with prescale, 5 without; both get stage 1 with prescale, 2 without; neither is dropped.
        // A failing effect is reported and skipped.
        for (int i = 1; userVariables.get("filter" + i) != null; i++) {
            try {
                Properties p = AttributeTokenizer.getProperties(String.valueOf(userVariables.get("filter" + i)));
                JAFilter effect = (JAFilter) smartLoadClass((String) p.remove("class")).getConstructor().newInstance();
                BeanBinder.setProperties(effect, p);
                Properties stages = BeanBinder.getProperties(effect);
                int post = "true".equals(stages.getProperty("prescale")) ? 0 : 1;
                boolean closeups = !"false".equals(stages.getProperty("closeups"));
                boolean thumbnails = !"false".equals(stages.getProperty("thumbnails"));
                if (closeups || thumbnails)
                    effectNodes.add(new JAFilterNode(effect, !thumbnails ? 3 : closeups ? 1 + post : 4 + post));
            } catch (Exception ex) {
                System.err.println("Error loading effect filter" + i + ": " + ex);
            }
        }
        filters.addAll(effectNodes);
        
        // Scripts run in this order, all with the global scope: system init, the scripts in the
        // skin's lib folder in File.listFiles order, which is unspecified, then the skin's init,
        // which therefore sees what the library scripts defined.
        processScript(resolveScriptFile(Config.getConfig().progDir, "system/init"), globalVariables);
        for (File f : resolveScriptFiles(new File(skinDir, "lib"))) {
            processScript(f, globalVariables);
        }
        processScript(resolveScriptFile(skinDir, "init"), globalVariables);
        
        // A pool left over from an earlier make is shut down before the new one is created.
        if (threadPool != null)
            threadPool.shutdown();
        threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
        
        VideoProcessor.setEnabled(true);
        getVideoProcessor().resetAbortedState();
    }

    /**
     * Builds the embed code of an already uploaded album from the skin's embed.htt,
     * or from the system one if the skin has none.
     */
    String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
        // Prepares partially, registers the root folder's visible objects on a temporary pool, and
        // evaluates embed.htt with the album size, URL and file list; an album without albumURL
        // throws IOException.
        prepareMakeAlbum(false);
        if (threadPool != null) {
            threadPool.shutdown();
        }
        try {
            threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
            AlbumObject[] allObjects = excludeHidden(toArray(root.getChildren()));
            AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
            if (!subdirs && !includeDirectories) {
                allObjects = objects;
            }
            Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);
            allObjects = excludeErrors(allObjects, errorObjects);
            objects = excludeErrors(objects, errorObjects);
            currentObjects = allObjects;

            String albumURL = (String) root.getProperties().get("albumURL");
            if (albumURL == null) {
                throw new IOException("Album not yet uploaded");
            }
            Scope embedVars = new Scope(globalVariables)
                    .name("Embed");
            embedVars.put("albumWidth", albumWidth);
            embedVars.put("albumHeight", albumHeight);
            embedVars.put("albumURL", IO.urlEncode(albumURL));
            embedVars.put("files", toFileArray(allObjects));
            embedVars.put("totalImages", objects.length);
            embedVars.put("currentDate", df.format(new Date()));

            File embedFile = new File(skinDir, "embed.htt");
            if (!embedFile.exists())
                embedFile = new File(cfg.progDir, "system/embed.htt");
            return new AST(this, new Template(embedFile).toSection(embedVars)).eval(evaluator, embedVars);
        } finally {
            threadPool.shutdown();
        }
    }

    /**
     * Adds the closeup, thumbnail and (for videos) video sizes of an album object
     * to its scope. Rendition lists are only added when there is more than one rendition.
     * 
     * @param ao
     * @throws IOException
     */
    private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
        // hasIcon is true for objects shown by an icon: not displayable, and without a
        // representing image file.
        boolean hasIcon = !ao.isDisplayableImage();
        File repFile = ao.getRepresentingImageFile();
        Scope vars = ao.getVars();
        if (repFile != null) {
            hasIcon = false;
        }
        AlbumObject rep = ao.getRepresentingAlbumObject(true);
        if (rep == null) {
            rep = ao;
        }
        Dimension newDim = ao.getSize();

        Dimension closeupDim = newDim;
        // For video, the stored dimensions are swapped when the orientation is rotated, so a
        // rotated 1920x1080 video starts as 1080x1920. They are then fitted into the target video
        // resolution, unless the original is included or the resolution is original or
        // noProcessing.
        if (rep.getCategory() == Category.video) {
            AlbumObjectProperties props = rep.getProperties();
            int videoWidth, videoHeight;
            if (orientation.isRotated()) {
                videoWidth = props.get("videoHeight", Integer.valueOf(newDim.width)).intValue();
                videoHeight = props.get("videoWidth", Integer.valueOf(newDim.height)).intValue();
            } else {
                videoWidth = props.get("videoWidth", Integer.valueOf(newDim.width)).intValue();
                videoHeight = props.get("videoHeight", Integer.valueOf(newDim.height)).intValue();
            }

            if (!rep.isIncludeOriginal()) {
                VideoResolution vr = getVideoResolution();
                if (vr != VideoResolution.original && vr != VideoResolution.noProcessing) {
                    Dimension scaledDim = GraphicsUtilities.fitWithinBounds(
                            videoWidth,
                            videoHeight,
                            new Dimension(vr.getWidth(),
                                    vr.getHeight()));
                    videoWidth = scaledDim.width;
                    videoHeight = scaledDim.height;
                }
            }

            vars.put("videoWidth", videoWidth);
            vars.put("videoHeight", videoHeight);
        }
        ImageRenderer imageRenderer = ao.getRenderer();
        // The closeup size is the typical closeup rendition divided by the image scale: at scale 2
        // a 1600x1200 rendition is reported as 800x600. Linking to originals reports the object's
        // size divided by the scale, and icons keep the object's size.
        if (!getImageLinking(vars).equals(LINK_ORIGINALS)) {
            if (!hasIcon) {
                if (imageRenderer.getCloseupRenditions().size() > 1)
                    vars.put("imageRenditions", imageRenderer.getCloseupRenditions());
                closeupDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getCloseupRenditions()).getSize(),
                        1.0 / imageScale);
            }
            vars.put("imageWidth", closeupDim.width);
            vars.put("imageHeight", closeupDim.height);
        } else {
            vars.put("imageWidth", newDim.width / imageScale);
            vars.put("imageHeight", newDim.height / imageScale);
        }
        // The thumbnail size first fits the object's size into the thumbnail limit; unless the
        // object shows an icon, it is then replaced by the typical thumbnail rendition divided by
        // the thumbnail scale.
        Dimension thumbDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, this.thumbDim);
        if (!hasIcon) {
            if (imageRenderer.getThumbRenditions().size() > 1)
                vars.put("thumbRenditions", imageRenderer.getThumbRenditions());
            thumbDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getThumbRenditions()).getSize(),
                    1.0 / thumbScale);
        }
        vars.put("thumbWidth", thumbDim.width);
        vars.put("thumbHeight", thumbDim.height);
    }

    /**
     * {@link ImageObserver} implementation. Returns false once the whole image is loaded.
     */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & ALLBITS) != 0)
            return false;
        return true;
    }
    /**
     * Builds the folder scope, chained to globalVariables. With 50 visible objects, 6 columns and
     * 4 rows there are 24 per page and ceil(50/24) = 3 pages. rows 0 allows up to 999 rows on one
     * page, and an empty folder still gets one page.
     */
    private Scope createFolderVars(AlbumObject folder, File outputDir, AlbumObject[] visibleObjects, AlbumObject[] objects, int level) {
        Scope vars = new Scope(globalVariables)
                .name("FolderVars");

        File imageDir = folder.getFile();

        imagesPerIndex = rows * cols;
        if (rows == 0)
            // View all images on one html
            imagesPerIndex = MAX_ROWS * cols;

        int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
        if (totalIndexes == 0)
            totalIndexes = 1;

        addAlbumObjectProperties(folder, vars);
        vars.put("level", level);
        vars.put("imageDirectory", imageDir);
        vars.put("currentFolder", folder);
        vars.put("currentObject", folder);
        vars.put("parentImageDirectory", (folder.getParent() != null) ? folder.getParent() : null);

        vars.put("outputDirectory", outputDir);
        vars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
        vars.put("lastIndexPage", encode(pageNamer.getIndexName(imageDir, totalIndexes - 1)));

        vars.put("files", toFileArray(visibleObjects));
        vars.put("currentObjects", currentObjects);
        vars.put("fileVariables", fileVariables);
        vars.put("totalImages", objects.length);
        vars.put("currentDate", df.format(new Date()));
        vars.put("pageType", "index");
        
        Locale locale = (Locale)vars.get("localeObject");
        if(locale!=null){
            vars.put("language",locale.getLanguage());
        }

        //
        // absolutePath
        //
        String absolutePath = "";
        // The album's absolute address comes from albumAddress, or else from the uploaded
        // albumURL. It gets an http scheme when it lacks one and is extended by the folder's path
        // and a trailing slash. Without either source no absolutePath is set.
        if (albumAddress.length() > 0 || root.getProperties().containsKey("albumURL")) {
            absolutePath = albumAddress;
            if (absolutePath.length() == 0) {
                absolutePath = root.getProperties().get("albumURL", "");
            }
            if (absolutePath.length() > 0) {
                if (!absolutePath.trim()
                        .toLowerCase()
                        .startsWith("http")) {
                    absolutePath = "http://" + absolutePath;
                }
                absolutePath = IO.combinePaths(absolutePath, folder.getPathFromRoot());
                absolutePath = IO.combinePaths(absolutePath, "/");
            }
            vars.put("absolutePath", encode(absolutePath));
        }

        // A subfolder links up to its parent's index page through ../. The root links to the
        // homepage address, or else to an index file found in the output's parent folder. While
        // frames are active, subfolders follow the root rules too.
        if (folder.getParent() != null && !frames) {
            String name = (String) folder.getVars().get("indexPage");
            if (name == null)
                name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
            vars.put("parentIndexPage", "../" + name);
        } else if (homepageAddress.length() > 0) {
            vars.put("parentIndexPage", homepageAddress);
        } else {
            String parentWeb = getExistingWeb(outputDir.getParentFile());
            if (parentWeb != null)
                vars.put("parentIndexPage", "../" + parentWeb);
        }

        // With chaining, the previous and next index pages come from the chain and the folder
        // reports a single index page.
        if (getChainedObjects() != null) {
            vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder, true));
            vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder, true));
            // Chained mode reports a single index page
            vars.put("indexNum", 1);
            vars.put("totalIndexes", 1);
        }

        // Paths back to the root and to the resources are relative to this output folder; without
        // a resource folder they name gifs and styles.css in the folder itself.
        String rootPath = IO.relativePath(rootOutputDir, outputDir);
        vars.put("rootPath", rootPath);
        vars.put("resPath", resDir != null ? IO.relativePath(resDir, outputDir) : GIFS_DIR);
        vars.put("stylePath", (resDir != null ? IO.relativePath(resDir, outputDir) + '/' + STYLES_FILE : STYLES_FILE));

        if (themeImageProcessor != null) {
            Dimension dim = themeImageProcessor.getFinalThemeImageDim(folder);
            if (dim != null) {
                vars.put("themePath", IO.urlEncode(themeImageProcessor.getThemePath(folder)));
                vars.put("themeWidth", dim.width);
                vars.put("themeHeight", dim.height);
            }
        }
        addUserVariables(folder, vars);
        return vars;
    }
    /**
     * Writes the index pages of one folder. For each page a new scope chains to the folder scope;
     * the objects on that page get it as their outer scope and a 1-based imageNum counted across
     * the folder. With 50 objects and 24 per page, page 3 holds min(24, 50 - 48) = 2 objects in
     * ceil(2/6) = 1 row.
     */
    private void makeIndexPages(AlbumObject folder, File outputDir,
            AlbumObject[] visibleObjects, Scope folderVars)
                    throws IOException, ElementException, ScriptException {
        File imageDir = folder.getFile();
        int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
        if (totalIndexes == 0)
            totalIndexes = 1;

        // Without a resource folder, each output folder gets its own styles.css.
        if (resDir == null) {
            File styleFile = new File(skinDir, "styles/" + style);
            if (style != null && styleFile.exists()) {
                processTemplateFile(styleFile, new File(outputDir, STYLES_FILE));
            }
        }

        File framesetFile = new File(skinDir, "frameset.htt");
        // The frameset page is written under the configured index name, which framesetPageName
        // holds during a frameset make.
        if (framesetFile.exists()) {
            processTemplateFile(framesetFile, new File(outputDir, framesetPageName + pageExtension));
        }
        for (indexNum = 0; indexNum < totalIndexes; indexNum++) {

            indexVariables = new Scope(folderVars)
                    .name("IndexVars");
            indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir, indexNum)));

            indexImageCount = Math.min(imagesPerIndex, visibleObjects.length
                    - indexNum * imagesPerIndex);
            indexVariables.put("indexImageCount", indexImageCount);

            currentRows = (int) Math.ceil((double) indexImageCount / (double) cols);
            indexVariables.put("currentRows", currentRows);

            // Paging variables are set only when there is more than one page, so a single page
            // inherits whatever the folder scope holds, such as chained previous and next index
            // pages.
            if (totalIndexes > 1) {
                indexVariables.put("indexNum", indexNum + 1);
                indexVariables.put("totalIndexes", totalIndexes);
                if (indexNum > 0) {
                    indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum - 1)));
                }
                if (indexNum < totalIndexes - 1) {
                    indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum + 1)));
                }
            }

            // Link the objects of this index page to the index scope
            for (int i = indexNum * imagesPerIndex; i < visibleObjects.length
                    && i < imagesPerIndex * (indexNum + 1); i++) {
                Scope locals = visibleObjects[i].getVars();
                locals.setOuter(indexVariables);
                locals.put("imageNum", i + 1);
            }

            // The RSS link and the widget code are inserted into the rendered HTML, not into the
            // template.
            String indexContent = indexAST.eval(evaluator, indexVariables);
            if (mediaRSS) {
                indexContent = injectMediaRssCode(indexContent, false);
            }
            if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
                indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
            }
            File pageFile = new File(outputDir, pageNamer.getIndexName(imageDir, indexNum));
            IO.writeChangedTextFile(indexContent, pageFile, writeUTF8 ? "UTF-8" : textEncoding);

            //
            // album.rss
            //
            if (mediaRSS) {
                File mediaRSSFile = new File(skinDir, "album.rss");
                if (!mediaRSSFile.exists())
                    mediaRSSFile = new File(cfg.progDir, "system/album.rss");
                if (mediaRSSFile.exists()) {
                    Scope rssVars = new Scope(folderVars);
                    rssVars.put("mediarssPath", mediaRSSPath);
                    rssVars.put("mediarssDate", mediaRssDf.format(new Date(outputDir.lastModified())));
                    // The RSS template is always evaluated with BeanShell. When the main evaluator
                    // uses another language, a BeanShell evaluator is built, and the global and
                    // folder scopes are entered and exited around the evaluation.
                    ASTEvaluator rssEvaluator = evaluator;
                    if (rssEvaluator.getScriptLanguage() != ScriptLanguage.BEANSHELL) {
                        rssEvaluator = new ASTEvaluator(this, ScriptLanguage.BEANSHELL);
                        rssEvaluator.enterScope(globalVariables);
                        rssEvaluator.enterScope(folderVars);
                    }
                    rssEvaluator.enterScope(rssVars);
                    String data = new AST(this, new Template(mediaRSSFile).toSection(rssVars))
                            .eval(rssEvaluator);
                    rssEvaluator.exitScope(rssVars);
                    if (rssEvaluator != evaluator) {
                        rssEvaluator.exitScope(folderVars);
                        rssEvaluator.exitScope(globalVariables);
                    }
                    IO.writeChangedTextFile(data, new File(outputDir, mediaRSSPath), "UTF-8");
                }
            } else {
                // With media RSS off, an album.rss left over from earlier makes is deleted.
                new File(outputDir, mediaRSSPath).delete();
            }
        }
    }

    /**
     * Injects rss code in html document. It is placed immediately before the first
     * &lt;/head&gt; or &lt;/HEAD&gt; tag.
     * 
     * @param template Template content
     * @param slide Generate the album.rss relative link
     * @return changed template
     */
    private String injectMediaRssCode(String template, boolean slide) {
        String path = slide ? "../" : "";
        path += mediaRSSPath;
        String injectCode = "<link rel=\"alternate\" href=\"" + path + "\" type=\"application/rss+xml\"" + (isXHTML(template) ? "/>" : ">");
        // Integer.MAX_VALUE stands for not found, so the smaller index picks the first closing
        // head tag of either case. A page with neither tag is returned unchanged, and a mixed-case
        // tag is not recognised.
        int lowerHeadIndex = template.indexOf("</head>");
        int upperHeadIndex = template.indexOf("</HEAD>");
        if (lowerHeadIndex < 0) {
            lowerHeadIndex = Integer.MAX_VALUE;
        }
        if (upperHeadIndex < 0) {
            upperHeadIndex = Integer.MAX_VALUE;
        }
        int headIndex = Math.min(lowerHeadIndex, upperHeadIndex);

        if (headIndex < Integer.MAX_VALUE) {
            String firstPart = template.substring(0, headIndex);
            String lastPart = template.substring(headIndex);
            template = firstPart + injectCode + "\r\n" + lastPart;
        }
        return template;
    }

    /**
     * Injects widget code in html document. It is placed immediately before the last
     * &lt;/body&gt; or &lt;/BODY&gt; tag.
     * 
     * @param template Template content
     * @param pageType The page type, typically "index" or "image"
     * @param rootPath The relative path from the current page to the root of the album
     * @return changed template
     */
    private String injectWidgetCode(String template, String pageType, String rootPath) {
        String injectCode = getWidgetInjectionCode(pageType, rootPath);

        int lowerBodyIndex = template.lastIndexOf("</body>");
        int upperBodyIndex = template.lastIndexOf("</BODY>");

        int bodyIndex = Math.max(lowerBodyIndex, upperBodyIndex);

        // lastIndexOf gives -1 when neither tag exists, and such a page is returned unchanged.
        if (bodyIndex > 0) {
            String firstPart = template.substring(0, bodyIndex);
            String lastPart = template.substring(bodyIndex);
            template = firstPart + injectCode + "\r\n" + lastPart;
        }
        return template;
    }

    public String getWidgetInjectionCode(String pageType, String rootPath) {
        return getWidgetInjectionCode(pageType, rootPath, true);
    }

    /**
     * With includeTags, the code is a container element plus a script tag that loads the widget
     * loader; without tags it is plain JavaScript that creates both at run time, as used for the
     * widgetJavaScript variables. A user id of -1 means none, and the installation GUID is sent
     * instead.
     */
    String getWidgetInjectionCode(String pageType, String rootPath, boolean includeTags) {
        StringBuilder injectionCode = new StringBuilder();
        if (includeTags) {
            injectionCode.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
            injectionCode.append("<script>\n");
        }
        injectionCode.append("_jaSkin = \"").append(skin).append("\";\n");
        injectionCode.append("_jaStyle = \"").append(style).append("\";\n");
        injectionCode.append("_jaVersion = \"").append(getInternalVersion()).append("\";\n");
        injectionCode.append("_jaGeneratorType = \"").append(System.getProperty("generatorType", "desktop")).append("\";\n");
        injectionCode.append("_jaLanguage = \"").append(Config.getConfig().getInterpretedLanguage()).append("\";\n");
        injectionCode.append("_jaPageType = \"").append(pageType).append("\";\n");
        injectionCode.append("_jaRootPath = \"").append(rootPath).append("\";\n");
        if (licenseManager.getUserId() != -1) {
            injectionCode.append("_jaUserId = \"").append(licenseManager.getUserId()).append("\";\n");
        } else {
            injectionCode.append("_jaGuid = \"").append(MileNix.getGUID()).append("\";\n");
        }
        if (includeTags) {
            injectionCode.append("var script = document.createElement(\"script\");\n");
            injectionCode.append("script.type = \"text/javascript\";\n");
            injectionCode.append("script.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://widgets.example/widgetapi/load.js\";\n");
            injectionCode.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
            injectionCode.append("</script>\n");
        } else {
            injectionCode.append("var milenixWidgetContainer = document.createElement('div');\n");
            injectionCode.append("milenixWidgetContainer.setAttribute('id','jalbumwidgetcontainer');\n");
            injectionCode.append("var milenixWidgetScript = document.createElement(\"script\");\n");
            injectionCode.append("milenixWidgetScript.type = \"text/javascript\";\n");
            injectionCode.append("milenixWidgetScript.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://widgets.example/widgetapi/load.js\";\n");
            injectionCode.append("milenixWidgetScript.async = true;\n");
            injectionCode.append("milenixWidgetContainer.appendChild(milenixWidgetScript);\n");
            injectionCode.append("document.body.appendChild(milenixWidgetContainer);\n");
        }
        return injectionCode.toString();
    }

    /**
     * Tries to determine if an html document is one of the XHTML document types. If no
     * doctype is found, the document is checked for a self-closing tag ("/>").
     * 
     * @param doc
     * @return true if so is the case
     */
    private static boolean isXHTML(String doc) {
        int doctypeIndex = doc.indexOf("<!DOCTYPE");
        if (doctypeIndex == -1) {
            return doc.contains("/>");
        } else {
            int endTagIndex = doc.indexOf('>', doctypeIndex);
            if (endTagIndex == -1) {
                return false;
            } else {
                // Only the doctype is inspected: a doctype naming XHTML 1.0 counts as XHTML, while
                // "<!DOCTYPE html>" does not. A match always lies past index 0, because the
                // inspected text starts with the doctype marker.
                return doc.substring(doctypeIndex, endTagIndex).toUpperCase().indexOf("XHTML") > 0;
            }
        }
    }
    /**
     * Reads the limits from an object's scope, where skin or user variables may have overridden
     * them; string values such as "200" are converted with interpretDataType.
     */
    static Dimension getThumbDim(Scope locals) {
        return new Dimension(((Integer) interpretDataType(locals.get("maxThumbWidth"))).intValue(),
                ((Integer) interpretDataType(locals.get("maxThumbHeight"))).intValue());

    }
    static Dimension getImageDim(Scope locals) {
        return new Dimension(((Integer) interpretDataType(locals.get("maxImageWidth"))).intValue(),
                ((Integer) interpretDataType(locals.get("maxImageHeight"))).intValue());

    }

    private static final Set<String> ignoredVars = new HashSet<String>();
    static {
        ignoredVars.add("explorer");
        ignoredVars.add("licenseManager");
        ignoredVars.add("engine");
        ignoredVars.add("window");
        ignoredVars.add("context");
        ignoredVars.add("licenseManager");
    }
	
	// Fill a replacer with all Printable objects found in the Map
	static Replacer fillReplacer(Replacer repl, Map map) {
		// Each printable value is registered under its key with a $ prefix, so the key title
		// becomes $title.
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null && Template.isPrintable(e.getValue()))
				repl.add("$" + (String) e.getKey(), e.getValue().toString());
		}
		return repl;
	}

	/**
	 * The front page file name: the frameset name during a frameset make, otherwise the index
	 * name, plus the page extension.
	 */
	private String getMileNixWeb() {
		return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
	}

	/**
	 * Returns the first name in the list that exists in dir, starting with this album's own front
	 * page, or null.
	 */
	private String getExistingWeb(File dir) {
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

	/**
	 * Thumbnail names get the thumbnail prefix and, when webSafeNames is set, web-safe characters;
	 * defExt is used when the source format is replaced.
	 */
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
		// Examples: a.htt gives a.html with the default page extension; a.JPG stays as it is with
		// JPEG output; a.gif becomes a.png and a.png stays unchanged, unless JPEG writing is
		// forced; a.tif takes defExt; a name without a dot is returned unchanged.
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
		if (objects == null)
			return null;
		File[] files = new File[objects.length];
		for (int i = 0; i < objects.length; i++)
			files[i] = objects[i].getFile();
		return files;
	}

	/**
	 * Works only with a slide template. It rewrites each object's links relative to the slides
	 * folder, overwriting the index-relative links the index pages have already used, and sets
	 * numbering, first and last slide pages, and neighbours. With chaining, a neighbour from the
	 * chain wins and the folder's own neighbour is the fallback.
	 */
	private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
		if (slideTemplate != null) {
			File slidesDir = new File(outputDir, slideDirectory);
			String resPath = (resDir != null ? IO.relativePath(resDir, slidesDir) : "../gifs");
			String stylePath = (resDir != null ? IO.relativePath(resDir, slidesDir) + '/' + STYLES_FILE: "../styles.css");
			File[] files = toFileArray(objects);
			for (int i = 0; i < objects.length; i++) {
				Scope locals = objects[i].getVars();
				locals.put("resPath", resPath);
				locals.put("stylePath", stylePath);
				addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory), true);
				locals.put("files", files);
				locals.put("currentObjects", objects);
				locals.put("imageNum", i + 1);
				locals.put("totalImages", objects.length);
				locals.put("currentPage", encode(pageNamer.getSlideName(objects[i].getFile())));
				locals.put("firstPage", encode(pageNamer.getSlideName(objects[0].getFile())));
				locals.put("lastPage", encode(pageNamer.getSlideName(objects[objects.length-1].getFile())));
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

	/**
	 * Renders one slide page. The shared evaluator is locked because several image threads call
	 * this. The index scope, the object scope and a scope of per-slide values are entered in that
	 * order and exited in reverse, so the slide sees its own values first. The page goes into
	 * slidesDir under the page namer's slide name.
	 */
	void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException, ScriptException {
		Scope locals = ao.getVars().name("Slide");

		Scope fix = new Scope(locals).name("Fix");
		fix.put("currentDate", df.format(new Date()));
		fix.put("rootPath", rootPath);
		fix.put("widgetJavaScript", getWidgetInjectionCode("slide", rootPath, false));

		synchronized (evaluator) {
			evaluator.enterScope(locals.getOuter()); // Add slide-specific stuff
			evaluator.enterScope(locals);
			evaluator.enterScope(fix);
			String slideContent = slideAST.eval(evaluator);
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
		ExifIFD0Directory exifIfd0Dir = null;
		if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
			exifIfd0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			// Camera make and model are set only when both tags exist.
			if (exifIfd0Dir.containsTag(ExifIFD0Directory.TAG_MAKE) && exifIfd0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {
				variables.put("cameraMake", exifIfd0Dir.getString(ExifIFD0Directory.TAG_MAKE));
				variables.put("cameraModel", exifIfd0Dir.getString(ExifIFD0Directory.TAG_MODEL));
			}
		}
		// A camera date of 0 means none, and originalDate is then left unset.
		if (ao.getMetadata().getRealCameraDate() != 0) {
			variables.put("originalDate",
					new FormattedDate(new Date(ao.getMetadata().getRealCameraDate()), df));
			variables.put("originalDateRSS",
					mediaRssDf.format(new Date(ao.getMetadata().getRealCameraDate())));
		}
		if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
		    ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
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
		    // exifIfd0Dir may still be null here when the image has no IFD0 directory.
		    String focalLength35mm = formatter.format35mmEq(exifIfd0Dir, exifDir);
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
			variables.put("compressionLevel", formatter.format(exifDir, ExifSubIFDDirectory.TAG_COMPRESSION));
			// Original image width, dpi
			variables.put("originalWidthDpi", formatter.format(exifDir, ExifSubIFDDirectory.TAG_X_RESOLUTION));
			// Original image height, dpi
			variables.put("originalHeightDpi", formatter.format(exifDir, ExifSubIFDDirectory.TAG_Y_RESOLUTION));
			// ISO equivalent
			variables.put("isoEquivalent", formatter.format(exifDir, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
		}
		if (metadata.containsDirectoryOfType(GpsDirectory.class)) {
		    GpsDirectory dir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
	        ExtendedGpsDescriptor desc = new ExtendedGpsDescriptor(dir);
	        variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
		}
		// GPS position and projection type come from XMP; an XMP failure leaves the remaining ones
		// unset.
		XmpManager xmp = ao.getXmpManager();
		if (xmp != null) {
			try {
				Double latitude = xmp.getGpsLatitude();
				if (latitude != null) {
					variables.put("gpsLatitude", GeoLocation.decimalToDegreesMinutesSecondsString(latitude));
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
		    IptcDirectory dir = metadata.getFirstDirectoryOfType(IptcDirectory.class);
		    author = dir.getString(IptcDirectory.TAG_CAPTION_WRITER, textEncoding);
		    photographer = dir.getString(IptcDirectory.TAG_BY_LINE, textEncoding);
		    objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME, textEncoding);
		    headline = dir.getString(IptcDirectory.TAG_HEADLINE, textEncoding);
		    copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE, textEncoding);
		    category = dir.getString(IptcDirectory.TAG_CATEGORY, textEncoding);
		}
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
		if ((!Config.getConfig().isCompatibilityMode()) &&
				(!skinProperties.isCompatibilityMode()))
			// Read all meta tags and insert them into an ordinary Map directly
			variables.put("meta", getMetaObjectContent(metadata));
		else
			// Do the lazy reading, only reading the Map items when necessary
			variables.put("meta", new MetaObjectCache(this, metadata, ao.getFile()));
		if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
			XmpDirectory dir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
			variables.put("xmp", new PrintSafeHashMap(dir.getXmpProperties()));
		}
	}

	/**
	 * Returns the meta object from an image info (always non-null)
	 */
	Map getMetaObjectContent(Metadata imageInfo) {
		// Flattens each metadata directory into one map. EXIF directories add bare tag names;
		// others prefix the directory name with its first letter upper-case and the rest
		// lower-case, so a directory named IPTC gives keys starting with Iptc. String values
		// without their own charset are decoded with the text encoding. XMP properties are added
		// again under the xmp. prefix.
		Map meta = new PrintSafeHashMap();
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
		if (imageInfo.containsDirectoryOfType(XmpDirectory.class)) {
			XmpDirectory dir = imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
			for (Map.Entry<String, String> e : dir.getXmpProperties().entrySet())
				meta.put("xmp." +  e.getKey(), e.getValue());
		}
		return meta;
	}

	/**
	 * True for a non-null string containing a non-whitespace character.
	 */
	private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }

	BufferedImage createBufferedImage(Image img) {
	    int iw = img.getWidth(this);
	    int ih = img.getHeight(this);
	    return createBufferedImage(img, iw, ih);
	}

	/**
	 * The copy keeps the source's type when the source is a BufferedImage and otherwise uses
	 * TYPE_INT_BGR; the source is flushed after drawing.
	 */
	private BufferedImage createBufferedImage(Image img, int iw, int ih) {
		int type = BufferedImage.TYPE_INT_BGR;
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
		// sharpenPercent becomes an amount, so 25 gives 0.25.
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
		int width = image.getWidth(this);
		int height = image.getHeight(this);

		// An image already within the box is returned unscaled and unsharpened.
		if (width <= boundingBox.width && height <= boundingBox.height)
			// Scaling not needed
			return (image instanceof BufferedImage) ? (BufferedImage)image : createBufferedImage(image);

		Dimension dim = GraphicsUtilities.fitWithinBounds(width, height, boundingBox);
		ImageScaler scaler = ImageScaler.getScaler(method, acceleratedScaling, smoothScalingType);
		BufferedImage bufImage = scaler.scale(image, dim.width, dim.height);
		image.flush();

		// Amounts below 0.05, that is under 5 percent, skip sharpening.
		if (sharpenAmount >= 0.05 && !SCALE_FAST.equals(method)) {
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
		// At scale 0.5 a 125x75 size gives 62x37; a scale of exactly 1.0 returns the same
		// instance.
		if (scale == 1.0)
			return dim;
		return new Dimension((int)(scale * dim.width), (int)(scale * dim.height));
	}

	/**
	 * Blends the sharpen kernel with the identity kernel by weight percent/120. Both kernels sum
	 * to 1, so the blend does too, and flat areas keep their brightness. At 25 percent the weight
	 * is about 0.208 and the centre weight about 1.28; at 120 percent the sharpen kernel applies
	 * unblended. EDGE_NO_OP leaves the one-pixel border unchanged.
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
		// Sharpen image
		return new ConvolveOp( new Kernel(3, 3, resultingKernel),
					ConvolveOp.EDGE_NO_OP, null);
	}
	
	private void checkArgument(boolean test, String msg) throws IllegalArgumentException {
		if (!test)
			throw new IllegalArgumentException(msg);
	}

	/**
	 * Lower-cases the text, then splits it on x and spaces: "640x480" and "640 480" both give
	 * 640x480. "300" has no second token, and because a width was already read, the failure gives
	 * a square 300x300. "abc" reads no width and throws IllegalArgumentException with the
	 * localized message.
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
		// Copy-on-write: the list is cloned, changed and swapped in, so a fire method already
		// iterating the old list is unaffected.
		if (albumBeanListeners == null || !albumBeanListeners.contains(listener))
			return;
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
		// A listener already present is not added twice.
		ArrayList list;
		if (albumBeanListeners == null)
			list = new ArrayList(2);
		else
			// Create a copy
			list = (ArrayList)albumBeanListeners.clone();
		if (!list.contains(listener)) {
			list.add(listener);
			albumBeanListeners = list;
		}
	}

    /**
     * Registers listener as a PropertyChangeListener for this AlbumBean.
     *
     * @param listener  listener to be added
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null)
            return;
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes listener from the list of PropertyChangeListeners for this AlbumBean.
     *
     * @param listener  listener to be removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (listener == null || changeSupport == null)
            return;
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Registers listener as a PropertyChangeListener for property propertyName. listener
     * will receive a PropertyChangeEvent for only this property.
     *
     * <p>If the listener passed in is <code>null</code>, no exception will be thrown
     * and no action will be taken.
     *
     * @param listener  listener to be added
     * @param propertyName  name of property to listen to
     */
    public synchronized void addPropertyChangeListener(String propertyName,
                PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Reports a bound property update to any registered listeners. No event is
     * fired if old and new are equal and non-null.
     *
     * @param propertyName  the programmatic name of the property that was changed
     * @param oldValue  the old value of the property
     * @param newValue  the new value of the property
     *
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Stage 2 is the default; prepareMakeAlbum describes the stages where it loads effects.
     */
    public void addFilter(JAFilter filter) {
        addFilter(filter,2);
    }

    /**
     * Returns an iterator over a new list of the stage's filters, so later changes to the filter
     * list do not disturb it.
     */
    @SuppressWarnings("unchecked")
	public Iterator<JAFilter> filterIterator(int stage) {
        Iterator<JAFilterNode> nodes=filters.iterator();
        LinkedList<JAFilter> rfilters=new LinkedList<JAFilter>();
        while (nodes.hasNext()) {
            JAFilterNode node=nodes.next();
            if (node.getStage()==stage) {
                rfilters.addLast(node.getFilter());
            }
        }
        return rfilters.iterator();
    }

    public boolean addFilter(JAFilter filter, int stage) {
        filters.addLast(new JAFilterNode(filter,stage));
        return true;
    }

    /**
     * Removes the first node equal to a new node built from filter and stage, so it depends on
     * JAFilterNode's equality.
     */
    public boolean removeFilter(JAFilter filter, int stage) {
        return filters.remove(new JAFilterNode(filter,stage));
    }

    /**
     * Also drops the effect filters; prepareMakeAlbum adds them back at the next make.
     */
    public void removeAllFilters() {
        filters=new LinkedList<>();
    }

    private static BufferedImage copyImage(BufferedImage im) {
        BufferedImage bi = new BufferedImage(im.getWidth(),im.getHeight(), im.getType());
        Graphics2D g = bi.createGraphics();
        g.drawImage(im,0,0,null);
        g.dispose();
        return bi;
    }

	BufferedImage processFilters(FilterPipeline filterRenderer, BufferedImage im, AlbumObject ao, Scope vars, int stage) {
		return processFilters(filterRenderer, im, ao, vars, stage, 1f);
	}

	/**
	 * Applies the object's FilterPipeline for stages 1 and 2, then each engine filter of the stage
	 * in list order, unless the object's scope excludes it. Filters receive a child scope holding
	 * stage and scale; scale is the caller's scale times the stage scale, so a HiDPI closeup
	 * filter called with scale 1 sees 2.0.
	 */
	BufferedImage processFilters(FilterPipeline filterRenderer, BufferedImage im, AlbumObject ao, Scope vars, int stage, float scale) {
        Scope local = new Scope(vars).name("Process filters");
        local.put("stage", Integer.valueOf(stage));
        local.put("scale", Float.valueOf(scale * getScaleForStage(stage)));
        local.put("engine", this);

        if (filterRenderer != null && stage == 1)
        	im = filterRenderer.processPrescaleFilters(im);
        else if (filterRenderer != null && stage == 2)
        	im = filterRenderer.processPostscaleFilters(im);

        boolean isACopy=false;
        JAFilter filter;
        JAFilter clone;
        Method cloneMethod;
        for (JAFilterNode node : filters) {
            try {
                if (node.getStage()==stage) {

                    // Stage 3 filters work on a copy made before the first of them runs, leaving
                    // the image passed in untouched.
                    if (stage==3 && !isACopy) {
                        im=copyImage(im);
                        isACopy=true;
                    }

                    filter=node.getFilter();
                    if (!isExcluded(filter, vars)) {
                        if (MileNix.logger.isLoggable(Level.FINER))
                            System.out.println("Rendering with filter " + filter.getClass());

                        // Each use works on a copy of the registered filter: Cloneable filters get
                        // a shallow Object.clone through reflection, others a new instance with
                        // their bean properties copied. If copying fails, the registered instance
                        // is used.
                        clone = filter;
                        try {
                            if (filter instanceof Cloneable) {
                                // Shallow copy through Object.clone rather than the filter's own clone method
                                cloneMethod = Object.class.getDeclaredMethod("clone");   //$NON-NLS-1$
                                cloneMethod.setAccessible(true);
                                clone = (JAFilter) cloneMethod.invoke(filter);
                                MileNix.logger.finest(filter.getClass() + " cloned with Object.clone");
                            } else {
                                clone = filter.getClass().getDeclaredConstructor().newInstance();
                                BeanBinder.cloneProperties(filter, clone);
                            }
                        } catch (Exception ex) {
                            System.err.println("Error cloning filter " + filter.getClass());
                            ex.printStackTrace(System.err);
                        }
                        im = clone.filter(im, local);
                    }
                }
            } catch (RuntimeException ex) {
                // A filter that throws is reported and skipped, and the image produced by the
                // previous filter carries on.
                System.err.println("Error applying filter '" + node.getFilter().getClass() + " to image " + ao.getName() + ":");
                ex.printStackTrace();
            }
        }
        return im;
    }

    /**
     * A filter is excluded when the scope's excludedFilters set holds its exact class name, or
     * when the user variable excludeFilters names part of the class name. "Watermark, Border"
     * splits into Watermark and Border, and each is matched as a substring of the fully qualified
     * name.
     */
    private boolean isExcluded(JAFilter filter, Scope vars) {
        if (vars.containsKey("excludedFilters")) {
            Set<String> excluded = (Set<String>) vars.get("excludedFilters");
            if (excluded.contains(filter.getClass().getName()))
                return true;
        }

        // Users can also exclude filters through the user variable excludeFilters
        Map<String, String> userVars = (Map<String, String>) vars.get("userVariables");
        if (userVars != null) {
            String excludeFilter = userVars.get("excludeFilters");
            if (excludeFilter != null) {
                for (String name : excludeFilter.split("\\s?[, ]\\s?")) {
                    if (filter.getClass().getName().contains(name))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Predicts the output size without filtering. Stage and scale are written into vars itself,
     * unlike the child scope in processFilters. Then the pipeline's size function for stages 1 and
     * 2, and each ModifiesSize filter of the stage in order, adjust the size; other filters leave
     * it as it is here.
     */
    Dimension getFilteredSize(FilterPipeline fr, Variant variant, Dimension size, Scope vars, int stage) {
        vars.put("stage", Integer.valueOf(stage));
        vars.put("scale", Float.valueOf(getScaleForStage(stage) * variant.getScale()));

        if (fr != null) {
            if (stage == 1)
                size = fr.getPrescaleFilteredSize(size);
            else if (stage == 2)
                size = fr.getPostscaleFilteredSize(size);
        }

        for (JAFilterNode node : filters) {
            if (node.getStage() == stage && node.getFilter() instanceof ModifiesSize)
                size = ((ModifiesSize)node.getFilter()).getModifiedSize(size, vars);
        }
        return size;
    }

	/** Notifies AlbumBeanListener2 listeners of a folder start; aborts if a listener asks to. */
    protected void fireFolderProcessingStarted(AlbumObject folder) {
        MileNix.logger.finest(folder.getName());
        if (albumBeanListeners == null)
            return;
        @SuppressWarnings("unchecked")
        ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
        for (AlbumBeanListener l : listeners) {
            if (l instanceof AlbumBeanListener2) {
                FolderVisitResult r = ((AlbumBeanListener2)l).folderProcessingStarted(folder);
                if (r == FolderVisitResult.abort)
                    throw new OperationAbortedException();
            }
        }
    }

	/** Notifies AlbumBeanListener2 listeners of a folder end; aborts if a listener asks to. */
	protected void fireFolderProcessingFinished(AlbumObject folder) {
        MileNix.logger.finest(folder.getName());
        if (albumBeanListeners == null)
            return;
        @SuppressWarnings("unchecked")
        ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
        for (AlbumBeanListener l : listeners) {
            if (l instanceof AlbumBeanListener2) {
                FolderVisitResult r = ((AlbumBeanListener2)l).folderProcessingFinished(folder);
                if (r == FolderVisitResult.abort)
                    throw new OperationAbortedException();
            }
        }
    }

    /**
     * Called from image threads. Listeners can mark the event aborted, which the callers check
     * afterwards.
     */
    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        MileNix.logger.finest(e.msg);
        if (albumBeanListeners == null)
            return;
        
        @SuppressWarnings("unchecked")
        ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
        for (AlbumBeanListener l : listeners)
                l.imageProcessingStarted(e);
    }

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
        MileNix.logger.finest(e.msg);
        if (albumBeanListeners == null)
            return;
        @SuppressWarnings("unchecked")
        ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
        for (AlbumBeanListener l : listeners)
                l.imageProcessingFinished(e);
    }

	protected void fireErrorOccured(Throwable t, File f) {
		MileNix.logger.finest(t.toString());
		if (albumBeanListeners == null)
			return;
		@SuppressWarnings("unchecked")
		ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
		for (AlbumBeanListener l : listeners)
			l.errorOccured(t, f);
	}

	/** Notifies all registered listeners that album making has started. */
    protected void fireAlbumMakingStarted(boolean changes) {
		if (albumBeanListeners == null)
			return;
		
		@SuppressWarnings("unchecked")
		ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
		for (AlbumBeanListener l : listeners)
			l.albumMakingStarted(changes);
    }

	/** Notifies all registered listeners that album making is done. */
    protected void fireAlbumMakingDone(boolean success) {
		if (albumBeanListeners == null)
			return;
		
		@SuppressWarnings("unchecked")
		ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
		for (AlbumBeanListener l : listeners)
			l.albumMakingDone(success);
    }

    /* ---------------------- */
    /* Properties             */
    /* ---------------------- */

    public void setSubdirs(boolean newSubdirs) {
		subdirs = newSubdirs;
    }
    public boolean isSubdirs() {
		return subdirs;
    }
    @Override public void setAppendImages(boolean newAppendImages) {
		appendImages = newAppendImages;
    }
	@Override
	public @Unbound boolean isAppendImages() {
		return appendImages;
	}

	/** Compute iteration mode from object variables */
	private @Unbound MakeMode getMakeMode() {
		if (smartMake)
			return MakeMode.smart;
		return appendImages ? MakeMode.changes : MakeMode.all;
	}

    public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
		updatedDirsOnly = newUpdatedDirsOnly;
    }
    public boolean isUpdatedDirsOnly() {
		return updatedDirsOnly;
    }
    public void setExcludeByDefault(boolean newExcludeByDefault) {
        excludeByDefault = newExcludeByDefault;
    }
    public boolean isExcludeByDefault() {
        return excludeByDefault;
    }
    public void setKeepMetaData(boolean newKeepMetaData) {
        keepMetaData = newKeepMetaData;
    }
    public boolean isKeepMetaData() {
        return keepMetaData;
    }
    public void setKeepXmpData(boolean newKeepXmpData) {
        keepXmpData = newKeepXmpData;
    }
    public boolean isKeepXmpData() {
        return keepXmpData;
    }

    public String getHomepageAddress() {
        return homepageAddress;
    }
    public void setHomepageAddress(String homepageAddress) {
        this.homepageAddress = homepageAddress;
    }
    public String getHomepageLinkText() {
        return homepageLinkText;
    }
    public void setHomepageLinkText(String homepageLinkText) {
        this.homepageLinkText = homepageLinkText;
    }

    /**
     * A missing .css suffix is added, so "Dark" becomes "Dark.css". Without a window, a file
     * Dark.jap in the styles folder is applied as settings.
     */
    @Override
	public void setStyle(String newStyle) {
        if (!newStyle.toLowerCase().endsWith(".css")) {
            newStyle += ".css";
        }
        style = newStyle;
        if (context.getFrame() == null) {
            try {
                File stylesDir = new File(skinDir, "styles");
                File hintsFile = new File(stylesDir, IO.baseName(newStyle) + ".jap");
                if (hintsFile.exists()) {
                    MileNix.logger.fine("Preparing album engine with hints from " + hintsFile);
                    setProperties(IO.readPropertyFile(hintsFile));
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    @Override
	public String getStyle() {
        return style;
    }
    public void setIndexPageName(String newIndexPageName) {
        indexPageName = newIndexPageName.trim();
    }
    public String getIndexPageName() {
        return indexPageName;
    }
	public boolean isUrlEncode() { return urlEncode; }
	public void setUrlEncode(boolean b) {
        // Ignored
    }

    public void setImageOrdering(String newImageOrdering) {
        switch (newImageOrdering) {
            case ORDER_BY_DATE:
                imageOrdering = ORDER_BY_DATE;
                break;
            case ORDER_BY_ADDED_DATE:
                imageOrdering = ORDER_BY_ADDED_DATE;
                break;
            case ORDER_BY_CAMERA_DATE:
                imageOrdering = ORDER_BY_CAMERA_DATE;
                break;
            case ORDER_BY_NAME:
                imageOrdering = ORDER_BY_NAME;
                break;
            default:
                imageOrdering = ORDER_BY_SIMPLE_NAME;
                break;
        }
        customImageOrdering = null;
    }
    public String getImageOrdering() {
        return imageOrdering;
    }
    public void setCustomImageOrdering(Comparator fileComparator) {
        this.customImageOrdering = fileComparator;
    }
    public Comparator getCustomImageOrdering() {
        return customImageOrdering;
    }
    public void setMediaRSS(boolean newMediaRSS) {
        mediaRSS = newMediaRSS;
    }
    public boolean isMediaRSS() {
        return mediaRSS;
    }

    public boolean isGenerateJSON() {
		return generateJSON;
	}
	public void setGenerateJSON(boolean generateJSON) {
		this.generateJSON = generateJSON;
	}

    public String getNotes() {
        return notes.trim();
    }
    public void setNotes(String notes) {
        this.notes = notes;
    }
    public boolean isNotifyNotes() {
        return notifyNotes;
    }
    public void setNotifyNotes(boolean notifyNotes) {
        this.notifyNotes = notifyNotes;
    }
    /**
     * Without a valid license, injection stays on whatever value is passed.
     */
    public void setWidgetInjection(boolean newWidgetInjection) {
		widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
	}
	public boolean isWidgetInjection() {
		return widgetInjection;
	}
    public void setExcludeBacklinks(boolean newExcludeBacklinks) {
        // The credit link can be left out only with a valid license or old-donor status.
        excludeBacklinks = newExcludeBacklinks && (getLicenseManager().isLicenseValid() || getLicenseManager().isOldDonor());
    }
    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
    }

    public NameSelection getNamesOfPeople() {
        return namesOfPeople;
    }
    public void setNamesOfPeople(NameSelection namesOfPeople) {
        this.namesOfPeople = namesOfPeople;
    }

    public File getRootImageDir() {
        return rootImageDir;
    }

    public @Unbound String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setMetaData(boolean newMetaData) {
        metaData = newMetaData;
    }
    public boolean isMetaData() {
        return metaData;
    }
    @Override
    public void setOutputDirectory(String newOutputDirectory) {
		String oldOutputDirectory = outputDirectory;
		outputDirectory = newOutputDirectory;
		firePropertyChange("outputDirectory", oldOutputDirectory, newOutputDirectory);
    }
	@Override public String getOutputDirectory() {
		return outputDirectory;
    }
    /** Output directory, resolved against the source directory when relative */
	public @Unbound File getInterpretedOutputDirectory() {
		// A relative output folder is resolved by IO.resolvePath against the source directory.
		File f = new File(getOutputDirectory());
		if (!f.isAbsolute())
			f = IO.resolvePath(new File(directory), outputDirectory);
		return f;
	}
    public void setAlbumAddress(String albumAddress) {
        this.albumAddress = albumAddress;
    }
    public String getAlbumAddress() {
        return albumAddress;
    }

    /**
     * Setter for rows.
     * Fires a property change "rows"
     *
	 * @param newRows	number of rows
	 **/
    public void setRows(int newRows) {
        int oldRows = rows;
		rows = newRows;
		firePropertyChange("rows", oldRows, newRows);
    }
    public int getRows() {
        return rows;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public @Unbound int getLimit() {
        return limit;
    }

    public void setImageLinking(String newImageLinking) {
		switch (newImageLinking) {
			case LINK_ORIGINALS_VIA_SCALED:
				imageLinking = LINK_ORIGINALS_VIA_SCALED;
				break;

			case LINK_ORIGINALS:
				imageLinking = LINK_ORIGINALS;
				break;

			case LINK_SCALED:
				imageLinking = LINK_SCALED;
				break;

			default:
				imageLinking = LINK_SCALED;
				break;
		}
    }

	public String getImageLinking() {
        return imageLinking;
    }

    /**
     * An object marked useOriginal uses its original as the image and so carries no extra
     * original. Otherwise an original is included when linking goes to originals or when the
     * object asks for it.
     */
    private boolean includeOriginal(AlbumObject ao) {
        if (Boolean.TRUE.equals(ao.getVars().get("useOriginal")))
            return false;
        return imageLinking.equals(LINK_ORIGINALS) || imageLinking.equals(LINK_ORIGINALS_VIA_SCALED)
                || Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
    }

	/**
	 * Per-object override of the linking mode: useOriginal forces LINK_ORIGINALS, and
	 * includeOriginal upgrades LINK_SCALED to LINK_ORIGINALS_VIA_SCALED. A null scope gives the
	 * global mode.
	 */
	String getImageLinking(Scope vars) {
		if (vars != null && Boolean.TRUE.equals(vars.get("useOriginal")))
			return LINK_ORIGINALS;
		Boolean includeOriginal= (vars != null ? (Boolean) vars.get("includeOriginal") : null);
		if (includeOriginal!=null && includeOriginal && imageLinking.equals(LINK_SCALED))
			return LINK_ORIGINALS_VIA_SCALED;
        return imageLinking;
    }
    public void setCopyOriginals(boolean newCopyOriginals) {
		copyOriginals = newCopyOriginals;
    }
    public boolean isCopyOriginals() {
		return copyOriginals;
    }

    /**
     * Getter for the user password.
     *
	 * @return String containing the user password, empty string if none
	 **/
    public String getWebPassword() {
        return webPassword;
    }

    /**
     * Setter for what user password that is used
     *
	 * @param webPassword Sets the user password for this album
	 **/
    public void setWebPassword(String webPassword) {
        this.webPassword = webPassword;
    }

    public boolean isVisibleOnProfilePage() {
        return visibleOnProfilePage;
    }

    public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
        this.visibleOnProfilePage = visibleOnProfilePage;
    }

    /**
     * Switches skin: resolves its folder and properties and loads its slide model and script
     * language. When the name changed or no loader exists, it rebuilds the class loader and drops
     * cached engines and scripts. Without a window, the skin's headless settings and then its
     * hints are merged and applied, with hints overriding settings of the same key. A skin
     * property change is fired at the end.
     */
    @Override public void setSkin(String newSkin) {
        if (newSkin == null)
            throw new IllegalArgumentException("Passing null as skin name");
        lastSkin = skin;
        skin = newSkin;

        skinDir = cfg.chainedSkinsDir.getFile(skin);
        srcResDir = new File(this.skinDir, "res");
        skinProperties = new SkinProperties(skinDir);

        slideModel = getSlideModel();
        scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));

        // Script engines and compiled scripts are kept per skin, only reset when the skin changes
        if (classLoader == null || !newSkin.equals(lastSkin)) {
            scriptEnginePool = null;
            compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
            setClassLoader();
        }

        if (context.getFrame() == null) {
            try {
                Properties props = new Properties();

                File settingsFile = new File(skinDir, HEADLESS_SETTINGS_NAME);
                if (settingsFile.exists()) {
                    MileNix.logger.fine("Preparing album engine with settings from " + settingsFile);
                    FileInputStream fis = new FileInputStream(settingsFile);
                    props.load(fis);
                    fis.close();
                }

                File hintsFile = new File(skinDir, "hints.jap");
                if (context.getFrame() == null && hintsFile.exists()) {
                    MileNix.logger.fine("Preparing album engine with hints from " + hintsFile);
                    props.putAll(IO.readPropertyFile(hintsFile));
                }

                setProperties(props);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
		firePropertyChange("skin", lastSkin, skin);
    }
	@Override
	public String getSkin() {
		return skin;
	}
    public @Unbound String getLastSkin() {
        return lastSkin;
    }

	File getSkinDir() {
		return skinDir;
	}

    /**
     * The dot check runs before trimming, so " .htm " is accepted and stored as ".htm".
     */
    public void setPageExtension(String newPageExtension) {
        if (newPageExtension.indexOf('.') == -1)
            throw new IllegalArgumentException("Passing illegal page extension: " + newPageExtension);
        pageExtension = newPageExtension.trim();
    }
	public String getPageExtension() { return pageExtension; }

	public String getResourceDirectory() {
		return resourceDirectory;
	}

	public String getThumbnailDirectory() {
		return thumbDirectory;
	}

	public String getCloseupDirectory() {
		return closeupDirectory;
	}

	public String getSlideDirectory() {
		return slideDirectory;
	}

    public String getThumbnailPrefix() {
        return thumbnailPrefix;
    }

    public String getCloseupPrefix() {
        return closeupPrefix;
    }

    public void setTextFileComment(boolean newtextFileComment) {
        this.textFileComment = newtextFileComment;
    }
    
    public boolean isTextFileComment() {
        return textFileComment;
    }
    
    public void setReadXmp(boolean readXmp) {
        this.readXmp = readXmp;
    }

    public boolean isReadXmp() {
        return readXmp;
    }

    public void setJpegComment(boolean newjpegComment) {
        this.jpegComment = newjpegComment;
    }

    public boolean isJpegComment() {
        return jpegComment;
    }

    public void setIptcCaption(boolean newiptcCaption) {
        this.iptcCaption = newiptcCaption;
    }

    public boolean isIptcCaption() {
        return iptcCaption;
    }

    public void setExifUserComment(boolean newexifUserComment) {
        this.exifUserComment = newexifUserComment;
    }

    public boolean isExifUserComment() {
        return exifUserComment;
    }
    
    public TitleSource getTitleSource() {
        return titleSource;
    }
    
    public void setTitleSource(TitleSource titleSource) {
        this.titleSource = titleSource;
    }

    public void setHighQualityThumbs(boolean newhighQualityThumbs) {
        this.highQualityThumbs = newhighQualityThumbs;
    }

    public boolean isHighQualityThumbs() {
        return highQualityThumbs;
    }

    public boolean isForceProcessing() {
        return forceProcessing;
    }

    public void setForceProcessing(boolean forceProcessing) {
        this.forceProcessing = forceProcessing;
    }

    public void setForceJPEGWriting(boolean force) {
        forceJPEGThumbs = forceJPEGImages = force;
    }

    public boolean isForceJPEGThumbs() {
        return forceJPEGThumbs;
    }

    public void setForceJPEGThumbs(boolean forceJPEGThumbs) {
        this.forceJPEGThumbs = forceJPEGThumbs;
    }

    public boolean isForceJPEGImages() {
        return forceJPEGImages;
    }

    public void setForceJPEGImages(boolean forceJPEGImages) {
        this.forceJPEGImages = forceJPEGImages;
    }

    public boolean isSuperimposeFilmIcon() {
        return superimposeFilmIcon;
    }

    public void setSuperimposeFilmIcon(boolean superimposeFilmIcon) {
        this.superimposeFilmIcon = superimposeFilmIcon;
    }

    public void setExifImageDescription(boolean newexifImageDescription) {
        this.exifImageDescription = newexifImageDescription;
    }

    public boolean isExifImageDescription() {
        return exifImageDescription;
    }
    
    public void setIncludeDirectories(boolean newIncludeDirectories) {
        this.includeDirectories = newIncludeDirectories;
    }
    
    public boolean isIncludeDirectories() {
        return includeDirectories;
    }
    
    /**
     * String values are converted with interpretDataType only when the skin has an onload script;
     * the map passed in is kept and changed in place.
     */
    @Override
    public void setUserVariables(Map newUserVariables) {
        userVariables = newUserVariables;
        
        File f = resolveScriptFile(skinDir, "onload");
        if (f.exists()) {
            for (Iterator it = userVariables.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
    }
    
    /**
     * The processor is recreated when the configured video support no longer matches its type, so
     * the video setting can change between calls.
     */
    public VideoProcessor getVideoProcessor() {
        if (videoProcessor == null) {
            videoProcessor = VideoProcessor.createInstance(this);
        } else if (Config.getConfig().isVideoSupported()) {
            if (!(videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor)) {
                videoProcessor = VideoProcessor.createInstance(this);
            }
        } else {
            if (videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor) {
                videoProcessor = VideoProcessor.createInstance(this);
            }
        }
        return videoProcessor;
    }

    public Parameters getVideoParameters() {
        return getVideoProcessor().getVideoParameters();
    }

    public void setVideoParameters(Parameters videoParameters) {
        getVideoProcessor().setVideoParameters(videoParameters);
    }

    public boolean isUseCustomVideoSettings() {
        return useCustomVideoSettings;
    }

    public void setUseCustomVideoSettings(boolean useCustomVideoSettings) {
        this.useCustomVideoSettings = useCustomVideoSettings;
    }
    
    public int getVideoQuality() {
        return getVideoProcessor().getVideoQuality();
    }

    public void setVideoQuality(int videoQuality) {
        getVideoProcessor().setVideoQuality(videoQuality);
    }
    
    public VideoResolution getVideoResolution() {
        return getVideoProcessor().getVideoResolution();
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        getVideoProcessor().setVideoResolution(videoResolution);
    }
    
    /**
     * Values of fields declared by the skin model are converted to the field types by
     * setDataTypes, and other string values go through interpretDataType. When the skin does not
     * make the theme image size editable, the size is taken from the skin variable that the skin
     * properties name.
     */
    @Override
    public void setSkinVariables(Map newSkinVariables) {
        Set<String> mappedVars = setDataTypes(newSkinVariables, getSkinProperties().getProperty("skinModel", "SkinModel"));

        for (Iterator it = newSkinVariables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!mappedVars.contains((String) e.getKey()) && e.getValue() instanceof String) {
                e.setValue(interpretDataType((String) e.getValue()));
            }
        }
        
        skinVariables = newSkinVariables;
        if (!getSkinProperties().isEditableThemeImageSize()) {
            setThemeImageSize((String) skinVariables.get(skinProperties.getThemeImageSizeName()));
        }
    }
    
    /**
     * Prints a class loader chain together with the URLs of each URL loader, for diagnostics.
     */
    private static void printClassLoaders(ClassLoader loader) {
        while (loader != null) {
            System.out.println(loader);
            if (loader instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) loader).getURLs()) {
                    System.out.println("\t" + u);
                }
            }
            loader = loader.getParent();
        }
    }
    
    /**
     * Loads from the plugin class loader, creating it if needed. If the class is not found there,
     * a .java source for it found through BeanShell's class manager is evaluated, and the class is
     * taken from the interpreter's name space. Without such a source, the original
     * ClassNotFoundException is rethrown; BeanShell errors become RuntimeExceptions.
     */
    private Class smartLoadClass(String className) throws ClassNotFoundException {
        try {
            if (classLoader == null) {
                setClassLoader();
            }
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            // Fall back to evaluating the class's .java source with BeanShell
            InputStream in = null;
            try {
                if (interpreter == null) {
                    initInterpreter();
                }
                if (!interpreter.getClassManager().classExists(className)) {
                    in = interpreter.getClassManager().getResourceAsStream(("/" + className.replace('.', '/') + ".java"));
                    if (in != null) {
                        interpreter.eval(new InputStreamReader(in));
                    } else {
                        throw ex;                        
                    }
                }
                
                return interpreter.getNameSpace().getClass(className);
            } catch (UtilEvalError | EvalError ex1) {
                throw new RuntimeException(ex1);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    } 
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * A skin without the model class yields an empty set, so setSkinVariables interprets all
     * string values itself.
     */
    Set<String> setDataTypes(Map vars, String modelClassName) {
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = smartLoadClass(modelClassName);
            Object instance = modelClass.newInstance();
            return setDataTypes(vars, instance, true);
        } catch (ClassNotFoundException e) {
            return names;
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
        }
    }

    /**
     * Copies variables into a model instance and back. A value already of the field's type is
     * assigned; other values are parsed from their string form into primitive or enum fields, and
     * an empty string keeps the model's default. A parse failure is logged and the default kept,
     * so an int field defaulting to 10 given "abc" is stored back as 10. Fields present in vars,
     * or all public fields with includeDefaults, are then written back, null as "", and their
     * names returned.
     */
    Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
        String name = null;
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = template.getClass();
            for (Field f : modelClass.getFields()) {
                name = f.getName();
                if (name.startsWith("_bsh")) {
                    continue;
                }
                
                if (vars.containsKey(name)) {
                    Object value = vars.get(name);
                    Class currentType = value.getClass();
                    Class modelType = f.getType();
                    if (currentType.equals(modelType)) {
                        f.set(template, value);
                    } else {
                        try {
                            String stringValue = value.toString();
                            if (stringValue.length() > 0) {

                                if (modelType.equals(boolean.class)) {
                                    f.setBoolean(template, Boolean.parseBoolean(stringValue));
                                } else if (modelType.equals(byte.class)) {
                                    f.setByte(template, Byte.parseByte(stringValue));
                                } else if (modelType.equals(char.class)) {
                                    f.setChar(template, stringValue.charAt(0));
                                } else if (modelType.equals(double.class)) {
                                    f.setDouble(template, Double.parseDouble(stringValue));
                                } else if (modelType.equals(float.class)) {
                                    f.setFloat(template, Float.parseFloat(stringValue));
                                } else if (modelType.equals(int.class)) {
                                    f.setInt(template, Integer.parseInt(stringValue));
                                } else if (modelType.equals(long.class)) {
                                    f.setLong(template, Long.parseLong(stringValue));
                                } else if (modelType.equals(short.class)) {
                                    f.setShort(template, Short.parseShort(stringValue));
                                } else if (modelType.isEnum()) {
                                    f.set(template, Enum.valueOf(modelType, stringValue));
                                }
                            }
                        } catch (IllegalArgumentException ex) {
                            MileNix.logger.fine("Illegal value given for \"" + name + "\": " + ex.getMessage() + ". Reverting to SkinModel default: " + f.get(template));
                        }
                    }
                }
                    
                if (vars.containsKey(name) || includeDefaults) {
                    Object res = f.get(template);
                    if (res == null) {
                        res = "";
                    }
                    vars.put(name, res);
                    names.add(name);
                }
            }
            return names;
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
        }
    }
    
    /**
     * Bean properties are applied first. Then the skin and user variables found in the same
     * properties are merged into the current maps and passed through their setters, so type
     * conversion runs.
     */
    @Override
    public void setProperties(Properties props) {
        BeanBinder.setProperties(this, props);
        Map sv = new HashMap(skinVariables);
        sv.putAll(MileNixUtilities.getSkinVariables(props));
        setSkinVariables(sv);

        Map uv = getUserVariables();
        uv.putAll(MileNixUtilities.getUserVariables(props));
        setUserVariables(uv);
    }
    
    /**
     * Converts a string setting into a typed value. A value wrapped in double quotes loses them
     * and stays text; "true" and "false" become Booleans; "007" becomes Integer 7; "3.5" becomes a
     * Double. "3.50" and "1e3" stay strings, because Double.toString prints them as "3.5" and
     * "1000.0".
     */
    private static Object interpretDataType(Object o) {
        if (!(o instanceof String)) {
            return o;
        }
        
        String s = (String) o;
        
        // Quoted strings are returned without their quotes
        if (s.indexOf('\"') == 0 && s.length() >= 2 && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }

        if (s.equals("true")) {
            return Boolean.TRUE;
        } 
        
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        
        try {
            return new Integer(s);
        } catch (NumberFormatException e) {}
        
        try {
            Double d = new Double(s);
            if (!s.equals(d.toString())) {
                return s;
            }
            return d;
        } catch (NumberFormatException e) {}
        
        return s;
    }    
    
    @Override
    public Map getUserVariables() {return userVariables;}
    @Override
    public Map getSkinVariables() {return skinVariables;}

    public void setRemoteDirectory(String newRemoteDirectory) {
        remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
    }

    public String getRemoteDirectory() {
        String rd = remoteDirectory;
        if (currentProject != null && "VALUE_UNSET".equals(remoteDirectory)) {
            rd = currentProject.getName();
        }
        return rd;
    }

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = accountProfileName;
        accountProfileName = newAccountProfileName;
        firePropertyChange("accountProfileName", oldName, newAccountProfileName);
    }

    public String getAccountProfileName() {
        return accountProfileName;
    }

    public void setReverseOrder(boolean newReverseOrder) {
        reverseOrder = newReverseOrder;
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    /**
     * Also written to the milenix.file.encoding system property, which the constructor reads, so
     * later beans start with the same encoding.
     */
    public void setTextEncoding(String newTextEncoding) {
        textEncoding = newTextEncoding;
        System.setProperty("milenix.file.encoding", textEncoding);
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public void setWriteUTF8(boolean newWriteUTF8) {
        this.writeUTF8 = newWriteUTF8;
    }

    public boolean isWriteUTF8() {
        return writeUTF8;
    }

    public void setDirectoriesFirst(boolean newDirectoriesFirst) {
        this.directoriesFirst = newDirectoriesFirst;
    }

    public boolean isDirectoriesFirst() {
        return directoriesFirst;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }
    
    public String getIgnorePattern() {
        return this.ignorePattern;
    }
    
    public void setIncludePattern(String includePattern) {
        this.includePattern = includePattern;
    }

    public String getIncludePattern() {
        return this.includePattern;
    }

    /**
     * Boxed numbers, characters and booleans are wrapped in BeanShell Primitive objects before
     * being bound; other values are bound as they are.
     */
    private static Object primitiveWrapper(Object val) {
        if (val instanceof Integer) {
            return new Primitive((Integer) val);
        } else if (val instanceof Long) {
            return new Primitive((Long) val);
        } else if (val instanceof Short) {
            return new Primitive((Short) val);
        } else if (val instanceof Byte) {
            return new Primitive((Byte) val);
        } else if (val instanceof Character) {
            return new Primitive((Character) val);
        } else if (val instanceof Double) {
            return new Primitive((Double) val);
        } else if (val instanceof Float) {
            return new Primitive((Float) val);
        } else if (val instanceof Boolean) {
            return new Primitive((Boolean) val);
        } else if (val instanceof BigInteger) {
            return new Primitive((BigInteger) val);
        } else if (val instanceof BigDecimal) {
            return new Primitive((BigDecimal) val);
        } else {
            return val;
        }
    }
    
    @Deprecated
    public static void setVars(Map<String, Object> variables, Interpreter interpreter) throws ScriptException {
        try {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                String name = e.getKey();
                // skip dotted names
                if (name.indexOf('.') != -1) {
                    continue;
                }
                interpreter.set(name, primitiveWrapper(e.getValue()));
            }
        } catch (EvalError e) {
            throw new ScriptException(e);
        }
    }
    
    /**
     * Binds the variables in the engine's ENGINE_SCOPE bindings, skipping dotted names such as
     * text.title, which are not valid identifiers.
     */
    public static void setVars(Map<String, Object> variables, ScriptEngine engine) {
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            String name = e.getKey();
            // skip dotted names
            if (name.indexOf('.') != -1) {
                continue;
            }
            Object val = e.getValue();
            
            if (engine instanceof BshScriptEngine) {
                bindings.put(name, primitiveWrapper(val));
            } else {
                bindings.put(name, val);
            }
        }
    }
    
    /**
     * Binds only the scope's own map, not its outer scopes; the static lock serialises callers
     * across all beans.
     */
    synchronized static void pushVars(Scope scope, ScriptEngine engine) {
        Map<String, Object> inner = scope.getMap();
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String, Object> e : inner.entrySet()) {
            String name = e.getKey();
            // skip dotted names
            if (name.indexOf('.') != -1) {
                continue;
            }
            Object val = e.getValue();
            
            if (engine instanceof BshScriptEngine) {
                bindings.put(name, primitiveWrapper(val));
            } else {
                bindings.put(name, val);
            }
        }
    }

    /**
     * Undoes pushVars: a name the outer scope also holds gets the outer value back, and any other
     * name is removed. If the inner scope had title A and the outer one title Album, title is
     * Album again afterwards, and an inner imageNum that is absent outside disappears.
     */
    static Scope popVars(Scope scope, ScriptEngine engine) {
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        
        Map<String, Object> inner = scope.getMap();
        Scope outer = scope.getOuter();
        for (Map.Entry<String, Object> e : inner.entrySet()) {
            String name = e.getKey();
            // skip dotted names
            if (name.indexOf('.') != -1) {
                continue;
            }
            if (outer != null && outer.containsKey(name)) {
                if (engine instanceof BshScriptEngine) {
                    bindings.put(name, primitiveWrapper(outer.get(name)));
                } else {
                    bindings.put(name, outer.get(name));
                }
            } else {
                bindings.remove(name);
            }
        }
        return outer;
    }
    
    public void setUsing(Object using) {
        this.using = using;
    }

    public String getScalingMethod() {
        return scalingMethod;
    }

    public void setScalingMethod(String scalingMethod) {
        this.scalingMethod = scalingMethod;
    }

    public CustomScaler.Type getSmoothScalingType() {
        return smoothScalingType;
    }

    public void setSmoothScalingType(CustomScaler.Type smoothScalingType) {
        this.smoothScalingType = smoothScalingType;
    }

    public boolean isAcceleratedScaling() {
        return acceleratedScaling;
    }

    public void setAcceleratedScaling(boolean hardwareScaling) {
        this.acceleratedScaling = hardwareScaling;
    }

    public boolean isSearchEngineFriendlyNames() {
        return searchEngineFriendlyNames;
    }

    public void setSearchEngineFriendlyNames(boolean searchEngineFriendlyNames) {
        // The setting is ignored
    }

    public boolean isWebSafeNames() {
        return webSafeNames;
    }

    public DirectoryChaining getDirectoryChaining() {
        return directoryChaining;
    }

    public void setDirectoryChaining(DirectoryChaining directoryChaining) {
        this.directoryChaining = directoryChaining;
        chainedObjects = null;
    }

    public @Unbound boolean isChainDirectories() {
        return directoryChaining != DirectoryChaining.NO_CHAINING;
    }

    public void setChainDirectories(boolean chain) {
        directoryChaining = chain ? DirectoryChaining.FULL_TREE : DirectoryChaining.NO_CHAINING;
    }

    /**
     * Chosen at random once per bean and then kept.
     */
    public CreditText getCreditText() {
        if (creditText == null) {
            creditText = CreditText.values()[(int) (Math.random() * CreditText.values().length)];
        }
        return creditText;
    }
    
    public void setCreditText(CreditText creditText) {
        this.creditText = creditText;
    }
    
    /**
     * Search-engine-friendly names select the SEO factory; web-safe names without URL encoding
     * select the web-safe factory; otherwise the standard factory is used.
     */
    AlbumObjectFactory getFactory() {
        if (factory == null) {
            factory = searchEngineFriendlyNames
                ? new SEOAlbumObjectFactory(this)
                : ((webSafeNames && !urlEncode) ? new WebSafeAlbumObjectFactory(this) : new AlbumObjectFactory(this));
            factory.setIncludeMissing(false);
         }
        return factory;
    }

	/**
	 * Timing record for one expression; toString shows at most its first 40 characters.
	 */
	class EvalStat {

		String expr;

		int invocations;

		Stopwatch stopwatch = new Stopwatch();

		@Override
		public String toString() {
			return stopwatch + "\tInvocations: " + invocations + "\tExpr: " + expr.substring(0, expr.length() <= 40 ? expr.length() : 40);
		}
	}

	/**
	 * Default image processor: writes slides, converts videos, copies originals, and renders
	 * closeups and thumbnails for the objects drawn from the shared counter.
	 */
	class StandardImageProcessor implements ImageProcessor {

		private boolean createHardLinks;

		@Override
		public void processImages(AlbumBean engine, Counter c, File dir, File outputDir, AlbumObject[] objects) throws IOException, OperationAbortedException, ElementException, ScriptException {
			// Runs on several threads at once. The listings of the output, thumbs and slides
			// folders are read once per call and used for the dirty checks. Each object gets its
			// slide or has a stale one deleted, is processed when included, and is reported; an
			// aborted event stops the task with OperationAbortedException.
			createHardLinks = Config.getConfig().isUseHardLinks();
			File thumbsDir = new File(outputDir, thumbDirectory);
			IO.createDirectories(thumbsDir.toPath());
			String rootPath = IO.relativePath(rootOutputDir, thumbsDir);
			Set<String> outputNames = CachedFile.map(outputDir).keySet();
			Map<String, CachedFile> thumbsContents = CachedFile.map(thumbsDir);
			Map<String, CachedFile> slidesContents = CachedFile.map(slidesDir);
			for (int i = c.next(); i < objects.length; i = c.next()) {
				AlbumObject ao = objects[i];
				// Web locations get slides only when the skin asks for them.
				if (slideTemplate != null && (ao.getCategory() != Category.webLocation || getSkinProperties().isMakeWebLocationSlides())) {
					makeSlide(ao, rootPath);
				} else {
					File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
					f.delete();
				}
				AlbumBeanEvent eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(), i + 1, objects.length, processedFiles.get(), totalFiles);
				if (ao.isIncluded()) {
					processImage(engine, ao, outputDir, outputNames, thumbsContents, slidesContents, eventObject);
				}
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
				// processedFiles is incremented atomically, so no count is lost when several
				// threads finish objects at once.
				eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(), i + 1, objects.length, processedFiles.addAndGet(1), totalFiles);
				AlbumBean.this.fireImageProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
			}
		}

		@Override
		public void processImage(AlbumBean engine, AlbumObject ao, File outputDir, Set<String> outputNames, Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents, AlbumBeanEvent eventObject) {
			// Produces one object's output files. Video conversion and the copying of originals
			// happen under the bean's lock, so one thread at a time does them, while scaling and
			// thumbnails run in parallel. IOExceptions and XMP failures are reported to listeners
			// instead of being thrown.
			try {
				File thumbsDir = new File(outputDir, thumbDirectory);
				Scope locals = ao.getVars();
				Dimension imageDim = getImageDim(locals);
				Dimension thumbDim = getThumbDim(locals);
				ImageRenderer imageRenderer = ao.getRenderer();
				imageRenderer.deleteUnusedVariants(thumbsContents, slidesContents);
				Orientation orientation = ao.getOrientation();
				String linking = getImageLinking(locals);
				VideoProcessor vp = AlbumBean.this.getVideoProcessor();
				// Without custom video settings, the processor's parameters are cleared before
				// each object.
				if (!useCustomVideoSettings) {
					vp.setVideoParameters(null);
				}
				boolean supportedVideo = vp.isFormatSupported(ao.getFile());
				synchronized (AlbumBean.this) {
					fireImageProcessingStarted(eventObject);
					// A video not included as original is converted when the make rebuilds all,
					// when its settings hash changed, or when MileNixUtilities.isDirty reports the
					// output out of date. An output under the old naming is first renamed to the
					// new name, so it is not converted again.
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
						if ((getMakeMode() == MakeMode.all) || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
							vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {

								private DecimalFormat twoDec = new DecimalFormat("0.##");

								@Override
								public void progress(long currentMillis, long durationMillis) {
									// Progress is shown as a percentage: 1500 of 6000 ms gives
									// "25%".
									eventObject.msg = ao.getName() + " (" + twoDec.format((double) currentMillis / durationMillis * 100.0) + "%)";
									engine.fireImageProcessingStarted(eventObject);
									// An abort from a listener stops both the conversion and the
									// make.
									if (eventObject.isAborted()) {
										vp.abortProcessing();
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
						// Originals are copied when copying is on and linking goes to originals,
						// or when linking is scaled but the file cannot be scaled; videos go to
						// the slides folder and other files to the output folder, and copyFile's
						// result decides whether later copies still try hard links. Otherwise a
						// same-named file left in the output folder is deleted, provided
						// IO.isSubdirectoryOf accepts outputDir against the root folder.
						if ((copyOriginals && (linking.equals(LINK_ORIGINALS) || linking.equals(LINK_ORIGINALS_VIA_SCALED))) || (linking.equals(LINK_SCALED) && !isSupportedImage(ao))) {
							if (ao.getCategory() == Category.video) {
								createHardLinks = IO.copyFile(ao.getFile(), slidesDir, !appendImages, createHardLinks);
							} else {
								createHardLinks = IO.copyFile(ao.getFile(), outputDir, !appendImages, createHardLinks);
							}
						} else if (outputNames.contains(ao.getFile().getName())) {
							File f = new File(outputDir, ao.getFile().getName());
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
				if (repFile != null) {
					file = repFile;
				}
				// Images, and objects with a representing image, get closeup and thumbnail files.
				if (repFile != null || isSupportedImage(ao)) {
					File thumbFile = new CachedFile(thumbsDir, getTargetThumbName(ao.getName()));
					File scaledFile = new CachedFile(slidesDir, getTargetName(ao.getName()));
					BufferedImage original = null;
					IIOMetadata meta = null;
					Boolean changed = null;
					FilterList stack = (FilterList) ao.getProperties().get("filterList");
					FilterPipeline filterRenderer = null;
					if (stack != null) {
						filterRenderer = new FilterPipeline(stack);
					}
					// The closeup is redone when the make rebuilds all, when thumbnails are dirty,
					// since they are made from the same decoded image, or, unless originals are
					// linked directly, when closeups are dirty or the settings changed. changed is
					// computed only when the earlier tests fail, and the thumbnail test below
					// reuses its value.
					if (getMakeMode() == MakeMode.all || (makeThumbs && imageRenderer.isThumbsDirty(thumbFile, thumbsContents)) || ((!linking.equals(LINK_ORIGINALS) || repFile != null) && (imageRenderer.isCloseupsDirty(scaledFile, slidesContents) || (changed = isImageSettingsChanged(scaledFile, changed))))) {
						// In this step, subsampling while decoding is used for non-smooth methods,
						// or with smooth scaling when the maxSubsampling system property caps it;
						// photo spheres are decoded in full.
						int subsampling = 1;
						boolean isPhotoSphere = PhotoSphere.isPhotoSphere(ao);
						if (!isPhotoSphere) {
							if (!scalingMethod.equals(SCALE_SMOOTH)) {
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
							// RAW files use the object's own read parameters, falling back to the
							// engine's RAW parameters.
							original = FileFilters.loadImage(file, subsampling, ao.getImageInfo().isRaw() ? (ImageReadParam) ao.getProperties().get("imageReadParam", getRawParam()) : null);
						}
						original = RotationSupport.adjustOrientation(original, orientation);
						// When XMP is kept, the closeup's XMP receives the current settings hash,
						// which isImageSettingsChanged reads later. It also loses the from
						// property and gets the configured creator and rights where allowed.
						boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;
						if (writeXmpToJPEG) {
							XmpManager mgr = ao.getXmpManager();
							mgr.setMileNixProperty("imageSettingsHash", imageSettingsHash);
							mgr.deleteMileNixProperty("from");
							injectCopyrightProperty(mgr.getCreator(), creator, mgr::setCreator);
							injectCopyrightProperty(mgr.getRights(), rights, mgr::setRights);
							injectCopyrightProperty(mgr.getRightsURL(), rightsURL, mgr::setRightsURL);
						}
						if (!linking.equals(LINK_ORIGINALS) || (ao.getCategory() == Category.video && repFile != null)) {
							String ext = IO.extensionOf(file).toLowerCase();
							// A JPEG source is copied unchanged only when nothing would alter it:
							// it is within the size limit, processing is not forced, no per-object
							// filter stack is in use, there are no engine filters and no variants,
							// and the orientation is normal. A 600x400 JPEG with a 640x480 limit
							// and no filters is copied; the same file rotated is re-encoded.
							if (!"jpeg".equals(ext) && !"jpg".equals(ext) || forceProcessing || original.getWidth() > imageDim.width || original.getHeight() > imageDim.height || (stack != null && stack.getPosition() != 0) || (!filters.isEmpty()) || (!imageVariants.isEmpty() && skinProperties.isSupportsVariants()) || (orientation != Orientation.normal)) {
								BufferedImage bi = processFilters(filterRenderer, original, ao, locals, 1);
								if (isPhotoSphere) {
									bi = PhotoSphere.scaleToPowerOfTwo(bi, engine);
									PhotoSphere.addAutoCalculatedFields(ao, bi);
									bi = processFilters(filterRenderer, bi, ao, locals, 2);
								} else {
									bi = imageRenderer.processCloseups(bi, filterRenderer, slidesDir);
								}
								// When the closeup limit exceeds the thumbnail limit in both
								// directions, the thumbnail is made later from the smaller
								// intermediate image the renderer kept, instead of from the full
								// original.
								Dimension realImageDim = getScaledDim(imageDim, imageScale);
								Dimension realThumbDim = getScaledDim(thumbDim, thumbScale);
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
								if (!scaledFile.equals(file)) {
									if (!scaledFile.getParentFile().exists()) {
										Files.createDirectory(scaledFile.getParentFile().toPath());
									}
									if (writeXmpToJPEG && FileFilters.isJPEGImage(scaledFile)) {
										byte[] bytes = FileFilters.saveImage(bi, null, IO.extensionOf(scaledFile), AlbumBean.this, meta);
										ao.getXmpManager().save(bytes, scaledFile);
									} else {
										FileFilters.saveImage(bi, scaledFile, IO.extensionOf(scaledFile), AlbumBean.this, meta);
									}
									bi.flush();
									// The pixels were already rotated, but copied metadata would
									// still carry the old orientation, so the tag is reset to 1,
									// meaning normal.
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
					// Thumbnails follow the same rules and decode the source only if the closeup
					// step did not. The quality is the WebP or the normal percentage depending on
					// the extension, or 0.95 with high thumbnail compression quality.
					if (makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all || imageRenderer.isThumbsDirty(thumbFile, thumbsContents) || isImageSettingsChanged(scaledFile, changed))) {
						if (original == null) {
							int subsampling = 1;
							if (!scalingMethod.equals(SCALE_SMOOTH)) {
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
				fireErrorOccured(ex, ao.getFile());
			}
		}

		/**
		 * A configured value is written only when it is non-empty, and it replaces an existing
		 * value only when overriding is enabled or the existing value is empty.
		 */
		private void injectCopyrightProperty(final String existing, final String def, XMPConsumer<String> consumer) throws XMPException {
			if (def.length() > 0 && (overrideExistingCopyright || existing == null || existing.length() == 0)) {
				consumer.accept(def);
			}
		}

		/**
		 * In smart mode, a closeup older than the last make was made under the stored hash, so the
		 * stored and current hashes are compared. A newer closeup carries its own hash in its XMP,
		 * which is compared instead; if that hash cannot be read, the stored hash is used. A
		 * closeup rewritten after the last make with the current hash is thus not redone.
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
}
