package se.dradedex.milenix;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.adobe.internal.xmp.XMPException;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javafx.util.Pair;
import javax.script.ScriptException;
import javax.swing.JComponent;

import marcoschmidt.ImageInfo;
import net.milenix.metadata.exif.ExtendedExifDescriptor;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    /**
     * Application-scoped variables, shared by all instances
     */
    protected static final Map application = new PrintSafeHashMap();

    /**
     * Help class for formatting file metadata
     */
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();

    private final Config cfg = Config.getConfig();

    private Map album;
    Scope globalVariables;
    Map<File, Scope> fileVariables;

    /**
     * Exclude credits/backlinks on web pages
     */
    private boolean excludeBacklinks = false;

    private int totalFiles;
    private String directory = "";

    /**
     * Image and thumb sizes in number of pixels, default initial values
     */
    Dimension thumbDim = new Dimension(124, 124);
    Dimension imageDim = new Dimension(640, 480);

    /**
     * Number of columns/rows on index pages, default initial values
     */
    private int cols = 6;
    private int rows = 4;

    /**
     * Number of parallel tasks used when registering variables
     */
    private int cpuCores = calculateDefaultThreads();

    /**
     * Names of contributors, read from the XMP "from" property of images
     */
    private Set<String> contributors = new HashSet<String>();

    private MileNixContext context;

    /**
     * Update directories only; don't touch others
     */
    private boolean updatedDirsOnly = false;
    private String homepageAddress = "";
    private String homepageLinkText = "";
    private boolean metaData = true;

    private String skin = "Tiger";

    private String style = "Linen.css";

    /**
     * User variables
     */
    private Map userVariables = new PrintSafeHashMap();

    /**
     * Skin variables
     */
    private Map skinVariables = new PrintSafeHashMap();

    private String textEncoding;

    private boolean writeUTF8 = true;

    boolean textFileComment = true;

    /**
     * Comment sources read by readComment
     */
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    boolean exifImageDescription = false;
    private DateFormat df = new SafeSimpleDateFormat();
    private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File resDir;
    public File srcResDir;

    private File rootImageDir;
    transient AlbumObject root;
    File rootOutputDir;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private Object slideModel;

    ExecutorService threadPool = null;

    /**
     * Each task pulls indices from the shared Counter, so every object is registered by exactly
     * one task however many tasks run; a task stops once the counter passes the array length.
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
     * Thread-safe index source; next() returns the current value and then increments, so a counter
     * started at 0 hands out 0, 1, 2 and so on, each only once.
     */
    public static class Counter {

        private java.util.concurrent.atomic.AtomicInteger x;

        public Counter(int startValue) {
            x = new java.util.concurrent.atomic.AtomicInteger(startValue);
        }

        public int value() {
            return x.get();
        }

        public int next() {
            return x.getAndIncrement();
        }
    }

    public void addGlobals(Map vars, boolean fullPreparation) {
        vars.put("generator", "mileNix 26.2");
        vars.put("internalVersion", getInternalVersion());
        vars.put("skinName", getSkin());
        vars.put("skinVersion", getSkinProperties().getVersion().toString());
        vars.put("styleFile", "styles.css");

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
        int tf = totalFiles;
        // Only a full preparation recounts files when updating changed directories; if the count
        // fails, totalFiles is kept. This also resets rootImageDir from directory.
        if (updatedDirsOnly && root != null && fullPreparation) {
            try {
                rootImageDir = new File(directory);
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException ex) {
                // ignore this error, having no count is ok
            }
        }
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", tf);
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
        // Must run before the generatorUrl line, which reads the "localeObject" value put here.
        addInternationalTexts(vars);
        vars.put("generatorUrl", MileNixSite.getInstance().getGeneratorUrl((Locale) vars.get("localeObject")));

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
            // Without a valid license, a promotion listed as cancelled is removed and saved, and a
            // missing one is replaced with a new one when that is non-empty. A valid license
            // removes any promotion.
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

        // Skin variables and then user variables are added after the built-in values, so a user
        // variable overrides a skin variable, and both override globals of the same name, such as
        // "rows".
        vars.putAll(skinVariables);
        vars.putAll(userVariables);

        if (!excludeBacklinks) {
            vars.put("creditText", getCreditText().toString());
        }

        // Runs after the user variables are merged, so a stored promotion always forces
        // excludeBacklinks to true and drops creditText, whatever the user set.
        if (root != null && root.getProperties().containsKey("promotion")) {
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    /**
     * Sources are checked in a fixed order, and a later source overrides an earlier one: EXIF user
     * comment, EXIF image description, IPTC caption, JPEG comments, then the text file comment,
     * which wins when present. Returns "" rather than null.
     */
    String readComment(File file, AlbumObjectImpl folder, com.drew.metadata.Metadata metadata) {
        String comment = null;

        // EXIF
        if (null != metadata) {
            if (metadata.containsDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class)) {
                formatter.setDateFormat(df);
                com.drew.metadata.exif.ExifSubIFDDirectory exifDir = (com.drew.metadata.exif.ExifSubIFDDirectory) metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class);
                ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                if (exifUserComment) {
                    comment = desc.getUserCommentDescription();
                }
            }

            // Image description
            if (exifImageDescription && !exists(comment) && metadata.containsDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class)) {
                com.drew.metadata.exif.ExifIFD0Directory exifIDF0Dir = (com.drew.metadata.exif.ExifIFD0Directory) metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class);
                com.drew.metadata.exif.ExifIFD0Descriptor desc = new com.drew.metadata.exif.ExifIFD0Descriptor(exifIDF0Dir);
                comment = desc.getWindowsCommentDescription();
                if (!exists(comment)) {
                    String c = exifIDF0Dir.getString(com.drew.metadata.exif.ExifIFD0Directory.TAG_IMAGE_DESCRIPTION, textEncoding);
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
                String jpegComment2 = "";
                int ncomm = ii.getNumberOfComments();
                // Multiple JPEG comments are joined with ", ", so comments "a" and "b" give "a,
                // b".
                for (int i = 0; i < ncomm; i++) {
                    if (i > 0) {
                        jpegComment2 += ", ";
                    }
                    jpegComment2 += ii.getComment(i);
                }
                if (exists(jpegComment2) && !isCopyright(jpegComment2)) {
                    comment = jpegComment2;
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
            // The skin's texts subdirectory is searched first. If the bundle is in neither place,
            // the outer catch logs it: "localeObject" is still set, but no text variables are
            // added.
            try {
                // first search the texts subdirectory of the skin
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                // then search the skin directory itself
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }
            // Each bundle entry is exposed as "text.<key>", and the bundle itself under both
            // "texts" and "text".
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
     * Detects boilerplate text written by cameras and imaging software so it is not taken as a
     * user comment. Matches by prefix only; null gives false.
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
        File file = ao.getFile();
        Map fp = getFolderProperties(file);
        // Removed because addAlbumObjectProperties sets "title" afterwards.
        fp.remove("title"); // this will be clobbered later anyway
        String desc = (String) fp.get("descript");
        if (desc == null) {
            desc = "";
        }

        // The folder's "descript" property is renamed to "description", and left blank when the
        // skin keeps descriptions separately.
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
        AlbumObject ao = getFactory().createInstance(file);

        registerVariables(ao, outputDir, true);
    }

    /**
     * Registers variables at most once per object: an object that already has vars is skipped,
     * which also makes repeated calls harmless. Any RuntimeException is rethrown with the file
     * name added.
     */
    void registerVariables(AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
        try {

            if (((AlbumObjectImpl) ao).peekVars() != null) {
                return;
            }

            File file = ao.getFile();

            // The object scope has globalVariables as its parent, so names not set here are looked
            // up in the globals.
            Scope vars = new Scope(globalVariables).name("Album Object");
            // per-file scopes are kept in compatibility mode
            if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
                fileVariables.put(file, vars);
            }

            // Attached before it is filled, so the later steps that receive ao can already see
            // this scope.
            ao.setVars(vars);

            vars.put("currentObject", ao);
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

            // For supported video, fileName is the original name when the original is included,
            // and otherwise the name of the converted output file.
            VideoProcessor vp = getVideoProcessor();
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
            // The RSS formats use an English locale, so day and month names do not depend on the
            // default locale.
            vars.put("addedDateRSS", mediaRssDf.format(new Date(ao.getWhenAdded())));
            vars.put("fileDateRSS", mediaRssDf.format(new Date(file.lastModified())));
            vars.put("rating", ao.getRating());
            vars.put("flag", ao.getFlag());

            XmpManager xmp = ao.getXmpManager();
            if (xmp != null && ao.getCategory() == Category.image) {
                try {
                    String from = xmp.getMileNixProperty("from");
                    if (from != null) {
                        // Objects are registered by parallel tasks, so the shared contributors set
                        // is guarded by this bean's lock.
                        synchronized (this) {
                            contributors.add(from);
                        }
                    }
                } catch (XMPException ex) {
                }
            }

            if (!ao.isFolder()) {
                vars.put("fileSize", file.length());
                // For files, the label drops the suffix: "beach.jpg" gives "beach". Folders keep
                // their full name.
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
            // A web page may contain a ja:ui element whose script must evaluate to a class. That
            // class is instantiated as a component, initialized with the object, and asked to save
            // its state. Script errors become ScriptException, and other failures an unchecked
            // exception.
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
            addAlbumObjectProperties(ao, vars);
            // Checked after the object properties have been added. The clip length prefers
            // videoClipLength and falls back to the full videoDuration.
            if (vars.containsKey("videoDuration")) {
                TimeCode videoDuration = (TimeCode) vars.get("videoDuration");
                TimeCode videoClipLength = (TimeCode) vars.get("videoClipLength");
                TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
                vars.put("clipLength", clipLength.toShortString());
            }
            // Metadata read failures are printed and skipped, so one damaged file does not stop
            // registration.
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
                // If the orientation cannot be read, normal is used, and addFilteredImageSizes
                // below still gets a value.
                orientation = ao.getOrientation(); // needed also further down...
                vars.put("orientation", orientation);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.err.println("For file " + ao);
                ex.printStackTrace(System.err);
                orientation = Orientation.normal;
            }
            // Runs after the properties and image info have been added, so per-object user
            // variables override them.
            addUserVariables(ao, vars);
            if (calculateSizes) {
                addFilteredImageSizes(ao, orientation);
            }
            // The representing file is replaced by the one returned here, and the original width,
            // height and format are read from that file.
            representingFile = addImageLinks(ao, outputDir, outputDir, false);
            FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(representingFile);
            int originalWidth = info.width;
            int originalHeight = info.height;

            vars.put("formatName", info.formatName);
            vars.put("originalWidth", originalWidth);
            vars.put("originalHeight", originalHeight);
            if (vars.containsKey("mostphotosImageId")) {
                // The image id fills the {0} placeholder of the buy URL pattern.
                vars.put("buyImageUrl", MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(),
                        vars.get("mostphotosImageId").toString()));
            }
        } catch (RuntimeException ex) {
            throw new RuntimeException("Error processing " + ao.getFile(), ex);
        }
    }

    private void addAlbumObjectProperties(AlbumObject ao, final Scope vars) {
        try {
            if (ao.isFolder()) {
                registerFolderVariables(ao, vars);  // folders have special properties
            }
            // properties of the object itself
            AlbumObjectProperties props = ao.getProperties();
            File file = ao.getFile();
            AlbumObjectProperties fileProps = props;
            // Every stored property of the object becomes a variable of the same name.
            for (String key : fileProps.keySet()) {
                vars.put(key, fileProps.get(key));
            }

            String title = ao.getTitle();
            vars.put("title", title);
            vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
            // An empty title falls back to the folder name, or to the file name without its
            // suffix.
            if (title == null || title.length() <= 0) {
                vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
            }

        } catch (IOException e) {
            // no properties available
        }
    }

    private void addUserVariables(AlbumObject ao, final Scope vars) {
        // Add user variables stored in the object properties
        AlbumObjectProperties props = ao.getProperties();
        Map userVars = (Map) props.get("userVariables");
        if (userVars != null) {
            // Missing datatypes are filled in from slideModel before the values are merged into
            // the scope.
            if (slideModel != null) {
                // add missing datatypes
                setDataTypes(userVars, slideModel, false);
            }
            vars.putAll(userVars);
        }
    }

    /**
     * Starts cpuCores tasks over one shared Counter and waits for all of them; if cpuCores is 0,
     * no task runs and nothing is registered. threadPool must be set before this is called.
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
        } catch (ExecutionException ex) {
            // Runtime failures from a task are rethrown unwrapped; checked causes are wrapped in a
            // RuntimeException.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
        return errorObjects;
    }

    public void processScript(File f) throws IOException, ScriptException {
        // The globals are built on first use with fullPreparation false, so no file recount
        // happens for a standalone script.
        if (globalVariables == null) {
            globalVariables = new Scope();
            addGlobals(globalVariables, false);
        }
        processScript(f, globalVariables);
    }

    /**
     * Cache of compiled scripts
     */
    private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();

    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    AlbumObject[] currentObjects;
    AlbumObject[] reallyAllObjects;
}
