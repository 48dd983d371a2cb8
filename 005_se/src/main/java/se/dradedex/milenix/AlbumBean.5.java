package se.dradedex.milenix;

import bsh.BshScriptEngine;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javafx.util.Pair;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.structure.LimitTransformer;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Unbound;

/**
 * An AlbumBean takes care of all the work involved with making
 * albums.  It also stores the global preferences needed to make
 * albums.
*/
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    
    private boolean smartMake;
    private final Config cfg = Config.getConfig();

    private Map album;
    
    /**
     * AlbumBean's will need global variables. This is supplied using the
     * Scope map.
     */
    Scope globalVariables;
    
    /**
     * Variables belonging to particular files.
     */
    Map<File,Scope> fileVariables;
    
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
    
    public AST indexAST;
    public AST slideAST;
    
    private ASTCache astCache = new ASTCache();
    
    private AtomicInteger processedFiles = new AtomicInteger(0);
    private int totalFiles;

    private String directory = "";
    private String thumbSize = "124x124";
    private String imageSize = "640x480";        
    private int cpuCores = calculateDefaultThreads();
    private boolean slides = true;
    private Set<String> contributors = new HashSet<>();
    
    // Run when album making starts:
    private Runnable onMakeStarted;
    
    private AlbumProject currentProject;
    private final Stopwatch stopwatch = new Stopwatch();
    
    private MileNixContext context;
        
    private String dateFormat = "";
    private boolean subdirs = true;
    /**
     * Base name of the index page.
     */
    private String indexPageName = "index";
    private String framesetPageName;
    private String outputDirectory = "album";
    private String resourceDirectory = "res";
    private boolean frames;
    private DateFormat df = new SafeSimpleDateFormat();

    /**
     * The following fields are state fields used during the actual making of
     * the album, and should not be modified.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File resDir;
    public File srcResDir;
    private File rootImageDir;

    private AlbumObjectFactory factory;
    transient AlbumObject root;
    File rootOutputDir;
    private PageNamer pageNamer;
    private FileNamer fileNamer;
    private boolean searchEngineFriendlyNames;
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private JSONMaker jsonMaker;
    
    ExecutorService threadPool = null;

    Scope indexVariables;
    ScriptEnginePool scriptEnginePool;
    
    /**
     * The language of the scripts of this album bean. Initialized to beanshell,
     * and resolved from the skin's {@code init} script when an album is made.
     */
    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
    
    ASTEvaluator evaluator;

    /*
     * Used to cache precompiled script expressions for scripts in an album
     * bean.
     */
    private Map<File,Pair<Long,javax.script.CompiledScript>> compiledScriptCache = new HashMap<>();
    
        
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    
    AlbumObject[] currentObjects;
    AlbumObject[] reallyAllObjects;
    
    public class ASTCache {
        
        public void clear() {
            cache = new HashMap<>();
        }
        
        private Map<Object,AST> cache = new HashMap<>();
        
        public AST get(File f) throws IOException, ElementException {
            AST ast = cache.get(f);
            if (ast == null) {
                // The cache key is the unresolved file. The template is read from the link's
                // target. A cached entry ignores later edits to the file until the cache is
                // replaced, which prepareMakeAlbum does on every call.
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

    public void processScript(File f, Bindings vars) throws IOException, ScriptException {
        // A missing script file is silently skipped. The engine pool is created on first use if
        // needed.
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
                
                // The file name pushed here is popped in the finally block. That pop is skipped
                // only when no engine was obtained, which keeps every push paired with one pop.
                ScriptExceptions.pushFileName(f, scriptEngine);
                // BeanShell engines always take the uncompiled path, even when they implement
                // Compilable, so their script text is reread and evaluated on every call.
                if (scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
                    javax.script.CompiledScript cs;
                    Pair<Long,javax.script.CompiledScript> cached = compiledScriptCache.get(f);
                    // Recompile only when nothing is cached or the file changed after it was
                    // compiled. Entries are keyed by File and never evicted, so each distinct
                    // script stays compiled for the life of this bean.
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
                // The exception is rethrown with the script file and line attached, so the error
                // points at the script rather than at the engine.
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
            // Unlike processScript, this expects scriptEnginePool to exist already.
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
    
    Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        // This uses the evaluator's scope. The evaluator is null between makes.
        return processExpression(expr, evaluator.getScope(), scriptEngine);
    }
    
    /**
     * Utility method for interpreting a script expression.
     * @param expr    the expression to interpret
     * @param vars    the variables to be used when evaluating
     */
    Object processExpression(String expr, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
        setVars(vars, scriptEngine);
        return doProcessExpression(expr, scriptEngine);
    }
    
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
            // An abort raised inside a script comes back wrapped by the engine. It is unwrapped so
            // callers see the abort itself instead of a script error.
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
            // Unwrapped for the same reason as in the string variant: an abort must not surface as
            // an ordinary script failure.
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
    
    private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        // Links are resolved first, so a folder reached through a link and the same folder reached
        // directly count as one path entry.
        dir = LinkFile.targetOf(dir);
        // The visited set holds only the folders on the current descent path, since each folder is
        // removed again on return. A folder reached twice through sibling paths is counted twice;
        // only a true cycle throws. The insertion order lets the exception report the chain.
        if (visited.contains(dir))
            throw new CircularFolderReferenceException(dir, visited);
        visited.add(dir);
        
        FileCollection fc = new FileCollection(AlbumBean.this, dir);
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(AlbumBean.this));

        
        // An unreadable or unlisted folder counts as zero, and it still leaves the path.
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
    
    private int countChangedFiles(AlbumObject folder, File outputDir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        
        // Same cycle rule as countFiles, applied to album objects.
        if (visited.contains(folder.getFile()))
            throw new CircularFolderReferenceException(folder.getFile(), visited);
        visited.add(folder.getFile());
        
        for (AlbumObject ao : folder.getChildren(false)) {
            Category cat = ao.getCategory();
            // Web pages and excluded objects are never counted. A subfolder is descended only if
            // subfolders are enabled and it needs processing.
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
    
    public void init() throws IOException, OperationAbortedException, ScriptException {            
        prepareMakeAlbum(false);
    }
    
    @Unbound
    public boolean isDirty() {
        try {
            // Runs the light preparation, which neither executes skin scripts nor creates output
            // folders. Checked failures are rethrown unchecked.
            init();
        } catch (IOException | ScriptException | OperationAbortedException ex) {
            throw new RuntimeException(ex);
        }
        ProjectSettings last = (ProjectSettings) root.getProperties()
                .get("projectSettings");
        // A project that has never been made successfully has no stored settings and is always
        // dirty.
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
    
    AlbumObjectProperties getProjectProperties() {
        if (currentProject != null && currentProject.getRootFolder() != null) 
            return currentProject.getRootFolder().getProperties();
        return root.getProperties();
    }
   
    private MakeResult makeAlbum(boolean doMake, boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        stopwatch.reset();
        stopwatch.start();
        
        smartMake = smart;
        boolean restart = false;
        boolean imageSettingsChanged = false;
        // An OperationRestartedException reruns the whole preparation and make from the start. The
        // thread pool is shut down after every pass.
        do {
            try {
                ProjectSettings projectSettings = new ProjectSettings(this);
                
                // Must be resolved before prepareMakeAlbum, which runs the skin's init script.
                this.scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));
                
                prepareMakeAlbum(doMake);
                
                // make the album if on
                if (doMake) {
                    Tracer.getInstance().trace("make album",
                        "skin:" + getSkin(),
                        "style:" + getStyle());

                    AlbumObjectProperties lastProps = getProjectProperties();
                    // These are the values stored by the last successful make. They fall back to
                    // defaults when the project has none.
                    lastMadeDate = lastProps.get("lastMadeDate", 0L);
                    
                    imageSettingsHash = getImageSettingsHash();
                    lastImageSettingsHash = lastProps.get("imageSettingsHash", "");
                    lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
                    videoSettingsHash = getVideoProcessor().getVideoSettingsHash();
                    imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash);
                    
                    // In a smart make, a change in image settings forces a full make, and
                    // otherwise only changes are processed. A non-smart make keeps whatever append
                    // mode is already set.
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
                    
                    // lastTransformer mirrors transformer after each change. When the transformer
                    // is removed, lastTransformer is removed too.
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
                    // With a frameset, the index page gets a "-frame" suffix during making. The
                    // frameset takes the plain name. The finally block restores the names before
                    // the finally scripts run.
                    if (framesetFile.exists()) {
                        frames = true;
                        framesetPageName = indexPageName;
                        indexPageName = indexPageName + "-frame";
                    }
                    
                    try {

                        indexAST = new AST(this, indexTemplate.toSection(globalVariables));
                        
                        if (slideTemplate != null) {
                            slideAST = new AST(this, slideTemplate.toSection(globalVariables));
                        }
                        
                        // The root here has already been transformed or limited by
                        // prepareMakeAlbum.
                        makeAlbumForFolder(root, rootOutputDir, 0);

                        if (getJSONMaker() != null && getSkinProperties().isMakeDeepJSONData()) {
                            getJSONMaker().makeDeepJSONData(getInterpretedOutputDirectory());
                        }
                        
                        if (cfg.isIncludeLifeboatFile()) {
                            File lifeboatFile = new File(getInterpretedOutputDirectory(),
                                "lifeboat.zip");
                            FileOutputStream fos = new FileOutputStream(lifeboatFile);
                            RecoveryTool.createLifeboat(context, this, root, fos);
                        }

                        // This is set only once the whole make has succeeded. It alone decides
                        // whether the settings below are persisted and what the done event
                        // reports.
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
                        
                        processScript(resolveScriptFile(skinDir, "finally"), globalVariables);
                        processScript(resolveScriptFile(Config.getConfig().progDir, "system/finally"), globalVariables);

                        if (Objects.equals(Boolean.TRUE, globalVariables.get("executedNormally"))) {
                            // The image settings hash is stored only after a full make. After a
                            // changes-only make, the stored hash still belongs to the last full
                            // make, so a pending settings change stays detectable.
                            if (!isAppendImages()) {
                                lastProps.put("imageSettingsHash",
                                    imageSettingsHash);
                            }
                            lastProps.put("projectSettings", projectSettings);
                            lastProps.put("videoSettingsHash",
                                videoSettingsHash);
                            long now = new Date().getTime();
                            // createdDate is written once, by the first successful make.
                            // lastMadeDate is refreshed on every successful make.
                            if (!lastProps.containsKey("createdDate"))
                                lastProps.put("createdDate", now);
                            lastProps.put("lastMadeDate", now);
                            if (!contributors.isEmpty()) {
                                lastProps.put("contributors", contributors);
                            } else {
                                // An empty contributor set removes the stored entry instead of
                                // saving an empty one.
                                lastProps.remove("contributors");
                            }
                            lastProps.save(true);
                        }
                        
                        // Make sure some large objects can be garbage collected
                        rootImageDir = null;
                        // After a make these are null. Anything that reads root, such as
                        // getProjectProperties without a project root folder, needs a new
                        // preparation first.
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
        // The result is true only when changes were appended despite changed image settings. For
        // example, a non-smart make in append mode after a thumbnail size change gives true. A
        // smart make would have switched to a full make and gives false.
        return new MakeResult(isAppendImages() && imageSettingsChanged);
    }
    
    @Unbound
    public boolean isMakingAlbum() {
        // True from the end of a full preparation until the make loop shuts the pool down.
        return threadPool != null && !threadPool.isShutdown();
    }
    
    private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException,
    OperationAbortedException, ScriptException {
        // try some consistency checks
        myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
        myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
        myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
        myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));
        
        this.rootImageDir = new File(directory);
        this.rootOutputDir = null;
        // The check groups as (directory is non-empty) || fullPreparation. A light preparation
        // with an empty directory skips the directory check and leaves rootOutputDir null.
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
        
        // A null or empty pattern uses the default format.
        if (dateFormat != null && !dateFormat.isEmpty()) {
            df = new SafeSimpleDateFormat(dateFormat);
        }
        else {
            df = new SafeSimpleDateFormat();
        }

        factory = null; // Clear caches
        factory = getFactory();
        // Caching is acceptable because, as the next comment says, album objects are not updated
        // during making.
        factory.setCached(true); // Since we never update any AlbumObject we can cache
        factory.setForAlbumMaking(true);

        // first some preparations
        root = factory.createInstance(rootImageDir);
        
        initInterpreter();

        globalVariables = new Scope().name("Globals");

        // This can run during a light preparation while rootOutputDir is still null. resDir then
        // comes out relative to the resource folder name alone.
        srcResDir = new File(skinDir, "res");
        if (srcResDir.exists()) {
            resDir = new File(rootOutputDir, resourceDirectory);
        }
        
        // A light preparation ends here. It has globals and an evaluator, but it applies no
        // transformer, creates no folders, runs no scripts and starts no thread pool.
        if (!fullPreparation) {
            addGlobals(globalVariables, fullPreparation);
            evaluator = new ASTEvaluator(this, globalVariables);
            return;
        }
        
        setThemeImageProcessor(null);
        
        // Apply size limits if not registered
        if (!getLicenseManager().isLicenseValid()) {
            // Without a valid license, a stored transformer is never applied. Only this limit
            // transformer runs.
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
            if (transformer != null) {
                // A transformed album must not be written into its own source folder.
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
                // An existing resource folder is emptied only when cleaning output files is
                // configured. Otherwise it is kept and added to.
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
                // Skins without a res folder copy nothing into a resource folder. srcResDir then
                // points at the skin's "gifs" folder.
                resDir = null;
                srcResDir = new File(skinDir, "gifs");
            }
        }

        processedFiles.set(0);
        // This must follow the transformation so the total matches the tree that will actually be
        // made.
        totalFiles = countChangedFiles(root, rootOutputDir);
        
        pageNamer = new StandardPageNamer(AlbumBean.this);
        fileNamer = searchEngineFriendlyNames ? new SEOFileNamer() : new StandardFileNamer();
        
        indexTemplate = new Template(new File(skinDir, "index.htt"));
        File slideTemplateFile = new File(skinDir, "slide.htt");
        // A slide template is used only when slides are on and slide.htt exists and is non-empty.
        if (slides && slideTemplateFile.exists()
                && slideTemplateFile.length() > 0) {
            slideTemplate = new Template(slideTemplateFile);
        } else {
            slideTemplate = null;
        }
        
        // Globals and the evaluator must exist before the scripts below run, because those scripts
        // evaluate against globalVariables.
        addGlobals(globalVariables, fullPreparation);
        evaluator = new ASTEvaluator(this, globalVariables);

        setUsing(null);
        
        contributors = new HashSet<>();
        
        // The order matters: system init first, then the skin's lib scripts, then the skin's own
        // init. Each later script can rely on what the earlier ones defined.
        processScript(resolveScriptFile(Config.getConfig().progDir, "system/init"), globalVariables);
        for (File f : resolveScriptFiles(new File(skinDir, "lib"))) {
            processScript(f, globalVariables);
        }
        processScript(resolveScriptFile(skinDir, "init"), globalVariables);
        
        // Any earlier pool is shut down before it is replaced. The new pool is created last, so
        // isMakingAlbum turns true only after preparation has succeeded.
        if (threadPool != null)
            threadPool.shutdown();
        threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
        
        VideoProcessor.setEnabled(true);
        getVideoProcessor().resetAbortedState();
    }

}
