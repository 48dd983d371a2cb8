package se.dradedex.milenix;
import bsh.Interpreter;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javafx.util.Pair;
import javax.script.ScriptException;

import net.milenix.OutputFormat;
import net.milenix.Variant;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

/**
 * Holds the album and image settings and renders templates and sections through the shared
 * evaluator.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();
    private final Config cfg = Config.getConfig();

    /**
     * Caches parsed templates, keyed by File or by Section. A key is parsed once and reused until
     * clear() replaces the map.
     */
    public class ASTCache {
        public void clear() {
            cache = new HashMap<Object, AST>();
        }

        private Map<Object, AST> cache = new HashMap<Object, AST>();

        public AST get(File f) throws IOException, ElementException {
            AST ast = cache.get(f);
            if (ast == null) {
                // Link files are resolved to their target before parsing, but the cache key stays
                // the file that was passed in.
                ast = new AST(AlbumBean.this,
                        new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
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
    };
    private ASTCache astCache = new ASTCache();

    private String directory = ""; // NOI18N
    private String thumbSize = "124x124";
    private String imageSize = "640x480";
    private List<Variant> imageVariants = new ArrayList<Variant>();
    private List<Variant> thumbVariants = new ArrayList<Variant>();
    private Color imageBackgroundColor = Color.white;
    Dimension thumbDim = new Dimension(124, 124);
    Dimension imageDim = new Dimension(640, 480);
    private Dimension themeImageDim = null;
    private int cols = 6;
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
    private AlbumProject currentProject;

    private String dateFormat = "";
    private boolean appendImages = false;
    private String skin = "Tiger"; // NOI18N
    private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();
    private String textEncoding;
    private boolean writeUTF8 = true;
    boolean _useScaledImagesAsOriginals = false;
    /**
     * A regular expression that matches names starting with a dot, e.g. ".hidden".
     */
    private String ignorePattern = "\\..*";
    OutputFormat outputFormat = OutputFormat.JPEG;

    private DateFormat df = new SafeSimpleDateFormat();
    private SkinProperties skinProperties = new SkinProperties(skinDir);

    private Interpreter interpreter;

    ScriptEnginePool scriptEnginePool;

    ASTEvaluator evaluator;

    private ImageProcessor imageProcessor = new StandardImageProcessor();

    private URLClassLoader classLoader;

    private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();

    /**
     * Closing the loader alone can leave jar files open. The JarFile behind each jar: URL is
     * closed as well. A null loader fails the instanceof test and nothing happens. The first
     * IOException stops the remaining closes.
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
     * The interpreter is kept. Only the class loader, engine pool and compiled scripts are
     * dropped.
     */
    public void unloadCurrentSkin() throws IOException {
        System.out.println("Unloading " + getSkin());
        closeClassLoader(classLoader);
        classLoader = null;
        scriptEnginePool = null;
        // A new map is assigned rather than clearing the old one, so a ScriptEnvironment taken
        // earlier keeps its own compiled scripts.
        compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
    }

    /**
     * Captures the current references without copying them. Passing the result back to
     * setScriptEnvironment restores them while the skin name is unchanged.
     */
    ScriptEnvironment getScriptEnvironment() {
        return new ScriptEnvironment(skin, classLoader, scriptEnginePool, compiledScriptCache, interpreter);
    }

    /**
     * Reuses a cached script environment if it belongs to the current skin
     */
    void setScriptEnvironment(ScriptEnvironment env) {
        // An environment is adopted only if it was taken for a skin with the same name. A null
        // environment or one from another skin leaves the current fields untouched.
        if (env != null && skin.equals(env.skin)) {
            System.out.println("Using cached scriptEnvironment");
            classLoader = env.classLoader;
            scriptEnginePool = env.scriptEnginePool;
            compiledScriptCache = env.compiledScriptCache;
            interpreter = env.interpreter;
        }
    }

    /**
     * The copy is shallow, so it shares astCache, the variant and filter lists, the script caches
     * and the date format with this bean. The shared ASTCache still builds its ASTs with the
     * original bean as owner.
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
     * Variant formats count only when the skin supports variants. Otherwise only the main output
     * format decides.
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
     * Builds an MD5 of every setting that affects generated images, so any change to a key name or
     * value gives a different hash. The TreeMap sorts the keys, so the serialized JSON and the
     * hash do not depend on insertion order.
     */
    private String getImageSettingsHash() {
        Map props = new TreeMap();
        props.put("imageSize", getImageSize());
        props.put("thumbSize", getThumbSize());
        props.put("scalingMethod", getScalingMethod());
        props.put("sharpenPercent", getSharpenPercent());
        props.put("qualityPercent", getQualityPercent());
        // Optional keys are added only when they differ from the defaults, so leaving them at
        // their defaults gives the same hash as if the key did not exist.
        if (highThumbnailCompressionQuality)
            props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
        props.put("progressiveMode", progressiveMode);
        props.put("keepMetaData", isKeepMetaData());
        // The filter stack enters the hash through its JSON form, so a change in how filter nodes
        // serialize also changes the hash.
        props.put("filterStack", filters);
        if (thumbScale > 1)
            props.put("thumbScale", thumbScale);
        if (imageScale > 1)
            props.put("imageScale", imageScale);
        if (isGeneratesWebP())
            props.put("qualityPercentWebP", getQualityPercentWebP());
        // The key string is part of the hash exactly as spelled, so renaming it changes the hash
        // of every album that uses a non-standard smooth scaling type.
        if (getScalingMethod().equals("ScaleSmooth") && getSmoothScalingType() != CustomScaler.Type.STANDARD)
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
                // The settings are serialized a second time just for logging, and only at FINEST.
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
        String oldThumbSize = thumbSize;
        thumbSize = newThumbSize;
        thumbDim = parseSize(thumbSize);
        // The stored string is rebuilt from the parsed dimension, e.g. width 124 and height 124
        // give "124x124". The event still carries the string as the caller passed it.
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
        Dimension oldImageDim = imageDim;
        imageSize = newImageSize;
        imageDim = parseSize(imageSize);
        imageSize = "" + imageDim.width + "x" + imageDim.height;
        // The event is named "imageDim" and carries Dimension values, not the size strings, so
        // listeners must watch that name.
        firePropertyChange("imageDim", oldImageDim, imageDim); // NOI18N
    }


    /**
     * Get size of images
     */
    public String getImageSize() {
        return imageSize;
    }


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
     * A null string, or one whose parsing throws IllegalArgumentException, clears the theme size
     * to null.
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
     * With no theme size set this returns "", not null.
     */
    public String getThemeImageSize() {
        Dimension dim = getThemeImageDim();
        if (dim != null) {
            return dim.width + "x" + dim.height;
        } else {
            return "";
        }
    }

    @Unbound
    public Dimension getImageDim() {
        // Returns a copy, so callers cannot change the stored dimension.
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
        int oldCols = cols;
        // Zero is ignored and fires no event. Negative values are stored as given.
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
        // The scale is always 1 or 2. Any value above 1 counts as HiDPI.
        thumbScale = hiDPI ? 2 : 1;
    }

    @Unbound
    public int getImageScale() {
        return imageScale;
    }

    /**
     * Stages 1 to 3 use the image scale. Every other stage, including 0 and negatives, uses the
     * thumbnail scale.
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
        // Only the image scale fires a property change. Thumbnail scale changes are silent.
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

    public void processTemplateFile(File source, File dest) throws IOException, ElementException, ScriptException {
        String data = astCache.get(source).eval(evaluator);
        // UTF-8 is used unless writeUTF8 is off, in which case textEncoding applies.
        IO.writeChangedTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
    }

    public void processTemplateFile(File source, Writer writer) throws IOException, ElementException, ScriptException {
        String data = astCache.get(source).eval(evaluator);
        writer.write(data);
    }

    @Unbound
    public ASTCache getASTCache() {
        return astCache;
    }

    public String processTemplate(String s) throws ElementException, ScriptException {
        // Parses the string on every call and bypasses the AST cache.
        return new AST(this, new Section(s)).eval(evaluator);
    }

    public String processSection(Section sec, Scope vars) throws ElementException, ScriptException {
        return new AST(this, sec).eval(evaluator, vars);
    }

    public String processSection(Section sec, Map<String, Object> vars) throws ElementException, ScriptException {
        // The map is wrapped in a Scope for evaluation.
        return new AST(this, sec).eval(evaluator, new Scope(vars));
    }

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
        FileCollection fc = new FileCollection(this, dir);
        FileFilter filter;
        // The ignore pattern is passed only when directories are excluded.
        if (includeDirs)
            filter = new AlbumFileFilter(this);
        else
            filter = new AlbumFileFilter(this, null, ignorePattern);
        return fc.listFiles(filter);
    }

    /**
     * The directory is created first so emptying it cannot fail on a missing path. Contents are
     * removed only when cleaning is enabled and images are not being appended.
     */
    private void cleanIfRequested(File dir) throws IOException {
        IO.createDirectories(dir.toPath());
        if (cfg.isCleanOutputFiles() && !appendImages)
            IO.emptyDir(dir);
    }

    /**
     * Returns the same array when max is 0 or less, or not below the length. With 10 entries and
     * max 3, a new array holds the first 3.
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
     * Always builds a new list, even when nothing is removed.
     */
    private static java.util.List<AlbumObject> excludePages(java.util.List<AlbumObject> all) {
        java.util.List<AlbumObject> filtered = new ArrayList<AlbumObject>();
        for (AlbumObject ao : all)
            if (ao.getCategory() != Category.webPage)
                filtered.add(ao);
        return filtered;
    }

    /**
     * Returns the input array itself when nothing matched, so callers must not assume they got a
     * copy.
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

    /**
     * As with excludeCategory, the input array comes back unchanged when no object is hidden.
     */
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
     * Counts first so the array is sized exactly. isIncluded is called twice per object and must
     * give the same answer both times.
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

}
