package se.dradedex.milenix;
import bsh.Interpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.jlibraw.RAWImageReadParam;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;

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

    public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";

    public static String getDisplayVersion() {
        return PRODUCT_DISPLAY_VERSION;
    }

    /**
     * "26.2" gives 26. A version without a dot is parsed whole. A non-numeric prefix throws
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
    public static final String ORDER_BY_ADDED_DATE = "OrderByAddedDate";
    public static final String ORDER_BY_CAMERA_DATE = "OrderByCameraDate";
    public static final String ORDER_BY_NAME = "OrderByName";
    public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";

    public static final String LINK_ORIGINALS = "LinkOriginals";
    public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
    public static final String LINK_SCALED = "LinkScaled";

    public static final String SCALE_SMOOTH = "ScaleSmooth";
    public static final String SCALE_MEDIUM = "ScaleMedium";
    public static final String SCALE_FAST = "ScaleFast";
    static final String GIFS_DIR = "gifs";
    private static final String STYLES_FILE = "styles.css";
    private boolean smartMake;
    private static final String DEFAULT_INDEX_PAGE_NAME = "index";

    /**
     * The order of getSupportedExtensions decides priority: the first existing file wins. If none
     * exists, the return value is the non-existing file with the first extension, never null.
     * Callers must check exists().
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

        // Later matches are only reported, never returned.
        return file;
    }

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

        // listFiles returns null for a missing or unreadable directory; callers always get an
        // array.
        return files != null ? files : new File[0];
    }

    /**
     * The extension of an existing script file takes precedence. Otherwise the skin's
     * "scriptLanguage" property is used; valueOf throws if it names no constant.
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
     * Recurses through subfolders, creating each destination directory before copying into it. The
     * same filter applies at every level.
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
     * A missing class means the skin has no slide model, and null is returned silently. An
     * instantiation failure is logged and also yields null.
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
     * Returns the path segment that directly follows the innermost "skins" segment, or null if
     * there is none. Both slash kinds split. For "/a/skins/CleanSlate/templates/x.htt" the result
     * is "CleanSlate".
     */
    private static String getSkinFrom(String path) {
        String[] parts = path.split("/|\\\\");

        // Example of skinDir: /path/to/milenix/skins/CleanSlate/.
        // - Reverse iterating to find the first part of path that has "skins" in front of it.

        for (int i = parts.length - 2; i > 0; i--) {
            // The final segment is never tested as a skin name, and the scan runs backwards, so a
            // later "skins" wins over an earlier one.
            if ("skins".equals(parts[i - 1])) {
                return parts[i];
            }
        }

        return null;
    }

    /**
     * String.split drops trailing empty strings, so "a/b/" yields "b". An empty path yields the
     * empty string.
     */
    private static String getNameFrom(String path) {
        String[] parts = path.split("/|\\\\");
        return parts[parts.length - 1];
    }

    /**
     * Refreshes a page that was copied from a template when that template has changed since the
     * copy. Linked files are never touched.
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
            String pageSkin = getSkinFrom(originalPath);
            // A page copied from any skin is re-resolved by file name against the current skin's
            // templates. Switching skins therefore pulls in the new skin's version of the same
            // page.
            if (pageSkin != null) {
                // Page originates from a skin: resolve it against the current skin's templates.

                originalFile = new File(skinDir, "templates/" + getNameFrom(originalPath));
            }

            // The reserved empty-page template is never propagated. If no originalHash was ever
            // stored, the comparison with null fails, so an update is attempted.
            if (originalFile.exists() && !originalFile.getName().equals("empty-page.htt")
                    && !DigestUtil.md5(originalFile).equals(props.get("originalHash"))) {
                // Original file was updated. But updating is only safe if page hasn't been modified.

                String currentFileHash = DigestUtil.md5(ao.getFile());
                // A missing originalHash defaults to the page's own hash. Such a page counts as
                // unmodified and gets overwritten; only a recorded, differing hash blocks the
                // update.
                if (currentFileHash.equals(props.get("originalHash", currentFileHash))) {
                    // Back up the file first.
                    ao.getFile().renameTo(IO.ensureUnique(ao.getFile().getParentFile(), ao.getFile().getName() + ".bak"));

                    IO.copyFile(originalFile, ao.getFile());
                    // The new path and hash are stored so the next run compares against this
                    // template version and does not update the page again.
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

    public enum CreditText {
        credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10,
        credit11, credit12;

        /**
         * Shown text is localized via the "ui.credit<n>" message keys, so the constant names must
         * match them.
         */
        @Override
        public String toString() {
            return Msg.get("ui." + name());
        }
    }

    private enum MakeMode {
        smart,
        all,
        changes
    }

    /**
     * Static, so it is shared by every AlbumBean in the process.
     */
    protected static final Map application = new PrintSafeHashMap();
    public HashMap evalStats = new HashMap();

    private final ImageInfoFormatter formatter = new ImageInfoFormatter();

    private final Config cfg = Config.getConfig();

    Object using;

    private Map album;

    /**
     * Global variables set on album-level or deeper
     */
    Scope globalVariables;

    /**
     * Local variables set on file level.
     */
    Map<File, Scope> fileVariables;

    Template indexTemplate;

    Template slideTemplate;

    public AST indexAST;

    public AST slideAST;

    /**
     * Entries are keyed by File or Section in one map and parsed with globalVariables as they are
     * at first access. Edits to a template file stay invisible until clear().
     */
    public class ASTCache {
        public void clear() {
            // A new map is assigned rather than the existing one emptied.
            cache = new HashMap<>();
        }

        private Map<Object, AST> cache = new HashMap<>();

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

    private String userName = "";

    /**
     * Media RSS file name
     */
    static final String mediaRSSPath = "album.rss";

    private AtomicInteger processedFiles = new AtomicInteger(0);
    private int totalFiles;

    private String directory = "";
    private String thumbSize = "124x124";
    private String imageSize = "640x480";
    private List<Variant> imageVariants = new ArrayList<>();
    private List<Variant> thumbVariants = new ArrayList<>();

    private Color imageBackgroundColor = Color.white;
    Dimension thumbDim = new Dimension(124, 124);
    Dimension imageDim = new Dimension(640, 480);

    /**
     * The original image size as required by theme. Useful for vector file types.
     */
    private Dimension themeImageDim = null;
    private int cols = 6, rows = 4, limit = 0;
    private int qualityPercent = 85;
    private int qualityPercentWebP = 60;

    private int imageScale = 1;
    private int thumbScale = 1;

    private boolean highThumbnailCompressionQuality = false;
    private int sharpenPercent = 25;

    private boolean progressiveMode = false;
    private boolean disableColorSubsampling = false;
    private boolean classicReaders = false;
    private boolean useThumbForFolderIcon = true;
    private int cpuCores = calculateDefaultThreads();

    private boolean slides = true;
    private boolean makeThumbs = true;

    private int albumWidth = 560;
    private int albumHeight = 420;

    private Set<String> contributors = new HashSet<>();

    private RAWImageReadParam rawParam = new RAWImageReadParam();

    private Runnable onMakeStarted;

    @Unbound
    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    private AlbumProject currentProject;

    private MileNixContext context;
    private transient ArrayList albumBeanListeners;
    private PropertyChangeSupport changeSupport;

    public void setOnMakeStarted(Runnable onMakeStarted) {
        this.onMakeStarted = onMakeStarted;
    }

    /**
     * Caps the default at 4 threads: 8 processors give 4, 2 give 2.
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
     * Binds the processor back to this engine. Passing null detaches it without notifying the old
     * processor.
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
    private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
    private String framesetPageName;
    private boolean urlEncode = true;
    private String imageOrdering = ORDER_BY_DATE;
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
    private String thumbnailPrefix = "";
    private String closeupPrefix = "";
    private String pageExtension = ".html";

    private boolean includeDirectories = true;
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();
    private VideoProcessor videoProcessor;

    private boolean useCustomVideoSettings = false;
    private boolean frames;

    private String accountProfileName = "";
    private String remoteDirectory = "VALUE_UNSET";
    private boolean reverseOrder;

    private LinkedList<JAFilterNode> filters = new LinkedList<>();

    private String textEncoding;
    private boolean writeUTF8 = true;
    boolean _useScaledImagesAsOriginals = false;
    private boolean directoriesFirst = true;
    /**
     * A regular expression matching any name that starts with a dot.
     */
    private String ignorePattern = "\\..*";
    private String includePattern = "";

    // Image reading, thumb creation and metadata variables.
    boolean readXmp = true;
    boolean textFileComment = true;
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

    private DateFormat df = new SafeSimpleDateFormat();
    /**
     * The English locale keeps day and month names independent of the default locale, as RSS date
     * fields need.
     */
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    // Resource handling

    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File slidesDir;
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

    // Album object variables

    Dimension hiResDim = new Dimension(2048, 2048);

    private PageNamer pageNamer;
    private FileNamer fileNamer;

    private boolean visibleOnProfilePage = true;

    private String webPassword = "";

    private LicenseManager licenseManager;

    private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;

    private ChainedObjects chainedObjects = null;

    /**
     * Must stay declared after skinDir. Field initializers run in textual order, so moving this
     * line above skinDir would build SkinProperties from a null directory.
     */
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
     * Created lazily. A skin's data-config.json takes precedence even when generateJSON is false.
     * Without it, the result is null unless generateJSON is set. Once built, it is kept regardless
     * of later flag changes.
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
     * Falls back to the global context's manager unless one was injected through
     * setLicenseManager.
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

    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    ASTEvaluator evaluator;

    private ImageProcessor imageProcessor = new StandardImageProcessor();

    int currentRows;
    int indexNum;
    int imagesPerIndex;
    int indexImageCount;

    Scope indexVariables;

    private Interpreter interpreter;

    private URLClassLoader classLoader;

    /**
     * The pool is shut down only if this bean is ever finalized; this is not a dependable release
     * point.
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
     * The first bean created for a context registers itself as the engine, together with a
     * factory. Later beans leave that registration alone.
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

        // The interpreter is ready before the headless settings are applied through setProperties.
        initInterpreter();

        // Without a frame, apply the headless settings file if present
        if (context.getFrame() == null) {
            // Only runs without a frame. A read failure aborts construction with an unchecked
            // exception.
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

    @Unbound
    public ChainedObjects getChainedObjects() {
        // Built once from the root at first call. With NO_CHAINING it stays null and is
        // re-evaluated on every call.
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
     * The class loader is built only once here; a skin change must rebuild it through
     * setClassLoader. Each call discards the interpreter and its variables.
     */
    void initInterpreter() {
        if (classLoader == null) {
            setClassLoader();
        }

        interpreter = new Interpreter();
        interpreter.setClassLoader(classLoader);

        // The pool is created once and reused; later calls only reset its BeanShell engine.
        if (this.scriptEnginePool == null) {
            this.scriptEnginePool = new ScriptEnginePool(classLoader);
        } else {
            this.scriptEnginePool.resetBshEngine(); // Recreate engine and its variables
        }
    }

    /**
     * Search order: skin plugins, skin lib jars, then the global plugins directory. URLClassLoader
     * asks the parent first, so only classes absent from the application loader come from these
     * URLs.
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

            // The interpreter is switched to the new loader before the old one is closed, so it
            // never keeps a closed loader.
            if (interpreter != null) {
                interpreter.setClassLoader(classLoader);
                interpreter.getClassManager().setClassLoader(classLoader);
            }

            closeClassLoader(oldClassLoader);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
