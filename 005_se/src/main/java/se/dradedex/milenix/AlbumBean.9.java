package se.dradedex.milenix;

import bsh.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.UtilEvalError;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import net.milenix.util.Parameters;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    public enum CreditText {
        credit1, credit2, credit3, credit4, credit5, credit6, credit7,
        credit8, credit9, credit10, credit11, credit12;

        @Override
        public String toString() {return Msg.get("ui." + name());}
    }

    Object using;

    private AlbumProject currentProject;
    private String scalingMethod = "ScaleSmooth";
    private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
    private boolean acceleratedScaling = true;

    private boolean urlEncode = true;
    private String skin = "Tiger"; //$NON-NLS-1$

    private boolean includeDirectories = true;
    
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();

    private VideoProcessor videoProcessor;
    private boolean useCustomVideoSettings = false;

    private String accountProfileName = "";
    /**
     * Marker read by getRemoteDirectory.
     */
    private String remoteDirectory = "VALUE_UNSET";
    private boolean reverseOrder;
    private String textEncoding;
    private boolean writeUTF8 = true;
    private boolean directoriesFirst = true;
    /**
     * Read as a regular expression, this is a literal dot followed by any text, such as ".cache".
     */
    private String ignorePattern = "\\..*";
    private String includePattern = "";
    
    boolean readXmp = true;
    boolean textFileComment = true;
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    TitleSource titleSource = TitleSource.IPTCObjectName;
    boolean highQualityThumbs = true;
    boolean forceJPEGThumbs = false;
    boolean forceJPEGImages = false;
    boolean forceProcessing = false;
    private boolean superimposeFilmIcon = true;
    boolean exifImageDescription = false;
    
    /**
     * Field initializers run in order: skin must be set before skinDir, and skinDir before
     * skinProperties.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private AlbumObjectFactory factory;
    private boolean searchEngineFriendlyNames;
    private boolean webSafeNames = true;
    private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private CreditText creditText;
    
    private Interpreter interpreter;
    private URLClassLoader classLoader;
    
    
    /**
     * Thread-safe index source; next() returns the current value, then increments it.
     */
    public static class Counter {
        private AtomicInteger x;
        
        public Counter(int startValue) {
            this.x = new AtomicInteger(startValue);
        }
        
        public int value() {
            return x.get();
        }
        
        public int next() {
            return x.getAndIncrement();
        }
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
        // Sets both thumbnail and image JPEG forcing together.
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
    
    
    @Override
    public void setUserVariables(Map newUserVariables) {
        userVariables = newUserVariables;
        
        // Text values are converted to typed values only when the skin has an onload script. The
        // map passed in is changed in place.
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
     * Replaces the processor whenever its kind no longer matches video support: an ffmpeg
     * processor only while video is supported, another kind otherwise.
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
    
    @Override
    public void setSkinVariables(Map newSkinVariables) {
        // The skin model types these names first. They are excluded from the loop below so that a
        // model String field holding, for example, "true" is not turned into a Boolean.
        Set<String> mappedVars = setDataTypes(newSkinVariables, getSkinProperties().getProperty("skinModel", "SkinModel"));

        for (Iterator it = newSkinVariables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!mappedVars.contains((String) e.getKey()) && e.getValue() instanceof String) {
                e.setValue(interpretDataType((String) e.getValue()));
            }
        }
        
        // skinVariables must be assigned before the theme image size is read from it.
        skinVariables = newSkinVariables;
        if (!getSkinProperties().isEditableThemeImageSize()) {
            setThemeImageSize((String) skinVariables.get(skinProperties.getThemeImageSizeName()));
        }
    }
    
    /**
     * Prints each loader up the parent chain, with the URLs of URL class loaders indented below
     * it.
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
     * Tries the class loader first. If the class is not found, looks up "/a/b/C.java" for class
     * "a.b.C" through BeanShell's class manager, evaluates it, and takes the class from the
     * interpreter's namespace. With no source found, the original ClassNotFoundException is
     * rethrown.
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
     * A skin without its model class yields an empty set, so every skin variable is then left to
     * interpretDataType.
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
            // Rethrown with the skin name so the message says which skin needs the newer Java.
            throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
        }
    }

    /**
     * Copies each vars entry into the template's matching public field, converting text to the
     * field's type, then writes the field's value back into vars. With includeDefaults, fields
     * missing from vars are added with their model defaults. Values in vars must be non-null,
     * since getClass() is called on them. Returns the names written back.
     */
    Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
        String name = null;
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = template.getClass();
            for (Field f : modelClass.getFields()) {
                name = f.getName();
                // Fields starting with "_bsh" are skipped, so they never reach vars.
                if (name.startsWith("_bsh")) {
                    continue;
                }
                
                if (vars.containsKey(name)) {
                    Object value = vars.get(name);
                    Class currentType = value.getClass();
                    Class modelType = f.getType();
                    // A primitive field never matches its wrapper class (int vs Integer), so
                    // primitives always take the parsing path below.
                    if (currentType.equals(modelType)) {
                        f.set(template, value);
                    } else {
                        try {
                            String stringValue = value.toString();
                            // An empty string leaves the model default in place. A value that is
                            // neither the same type nor a primitive or enum target, such as an
                            // Integer for a String field, also leaves the default.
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
                    // A null field value is stored as "" rather than null.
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
    
    @Override
    public void setProperties(Properties props) {
        BeanBinder.setProperties(this, props);
        // Works on a copy of the current skin variables, so keys not present in props keep their
        // old values.
        Map sv = new HashMap(skinVariables);
        sv.putAll(MileNixUtilities.getSkinVariables(props));
        setSkinVariables(sv);

        // The existing user map is updated in place and then passed back, so the onload conversion
        // also runs over the merged values.
        Map uv = getUserVariables();
        uv.putAll(MileNixUtilities.getUserVariables(props));
        setUserVariables(uv);
    }
    
    /**
     * Turns the text of a setting into a typed value: quoted text, then true/false, then Integer,
     * then Double, else the String unchanged. Values that are not Strings pass through as they
     * are.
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
        
        // Integer is tried before Double so that "42" becomes an Integer, not 42.0. Text outside
        // the int range falls through to the Double check.
        try {
            return new Integer(s);
        } catch (NumberFormatException e) {}
        
        // A Double is kept only if it prints back exactly as written: "1.5" becomes 1.5, but
        // "1.50", "1e3" or "3000000000" print as "1.5", "1000.0" and "3.0E9", so they stay
        // Strings.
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
        // Must be non-null. Trims it and turns backslashes into slashes, so "a\b " becomes "a/b".
        remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
    }

    public String getRemoteDirectory() {
        String rd = remoteDirectory;
        // "VALUE_UNSET" means no directory was set; the project name is used then. With no
        // project, the marker text itself is returned.
        if (currentProject != null && "VALUE_UNSET".equals(remoteDirectory)) {
            rd = currentProject.getName();
        }
        return rd;
    }

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = accountProfileName;
        accountProfileName = newAccountProfileName;
        // Listeners get both the old and the new name.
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

    public void setTextEncoding(String newTextEncoding) {
        textEncoding = newTextEncoding;
        // Also sets a JVM-wide system property, so every part of the process sees the new
        // encoding. A null encoding throws, since system property values cannot be null.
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
     * Wraps numeric, char and boolean values in BeanShell's Primitive; any other value is returned
     * unchanged.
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
     * Binds every variable of the scope's own map into the engine's scope. BeanShell gets numbers
     * and booleans wrapped as Primitive.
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
     * Undoes pushVars for one scope. Each name of the inner scope gets its outer value back if the
     * outer scope has one, otherwise it is removed. Only names of the inner scope are touched.
     * Returns the outer scope for the next pop.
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
        // Clears the cached chained objects so they match the new chaining mode.
        chainedObjects = null;
    }

    public @Unbound boolean isChainDirectories() {
        return directoryChaining != DirectoryChaining.NO_CHAINING;
    }

    public void setChainDirectories(boolean chain) {
        // true maps to FULL_TREE; false maps to NO_CHAINING.
        directoryChaining = chain ? DirectoryChaining.FULL_TREE : DirectoryChaining.NO_CHAINING;
    }

    public CreditText getCreditText() {
        // Picked at random once, then kept. Math.random() is below 1, so the index is 0 to 11.
        if (creditText == null) {
            creditText = CreditText.values()[(int) (Math.random() * CreditText.values().length)];
        }
        return creditText;
    }
    
    public void setCreditText(CreditText creditText) {
        this.creditText = creditText;
    }
    
    /**
     * Built once and cached, so later changes to the naming flags do not affect it. The web-safe
     * factory is used only when URL encoding is off.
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
     * Registers variables for the objects whose indexes it takes from the shared counter,
     * returning the objects that failed.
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
            // Several tasks share one Counter. next() hands each index out exactly once across
            // threads, and each task stops once the counter passes the array end.
            for (int i = counter.next(); i < objects.length; i = counter.next()) {
                AlbumObject ao = objects[i];
                try {
                    registerVariables(ao, outputDir, true);
                } catch (IOException | ScriptException t) {
                    t.printStackTrace(System.err);
                    errorObjects.add(ao);
                    AlbumBean.this.fireErrorOccured(t, ao.getFile());
                }
            }
            return errorObjects;
        }
    }
}
