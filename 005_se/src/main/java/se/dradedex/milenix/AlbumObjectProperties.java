package se.dradedex.milenix;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.io.RenamedFile;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.Debug;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MapBinder;

/**
 * Used to get and set properties such as title or keywords on the various objects in a project. The properties are
 * kept in a map and persisted to a ".info" file as XML.
 */
public class AlbumObjectProperties {

    public static final String TITLE = "title";
    public static final String TAGS = "tags";
    public static final String RATING = "rating";
    public static final String FLAG = "flag";
    public static final String KEYWORDS = "keywords";
    public static final String FILTER_LIST = "filterList";
    public static final String INCLUDE_ORIGINAL = "includeOriginal";
    public static final String USE_ORIGINAL = "useOriginal";
    public static final String HIDDEN = "hidden";
    public static final String ORIGINAL_PATH = "originalPath";
    public static final String ORIGINAL_HASH = "originalHash";
    public static final String IMAGE_SETTINGS_HASH = "imageSettingsHash";
    public static final String VIDEO_SETTINGS_HASH = "videoSettingsHash";
    public static final String SETTINGS_HASH = "settingsHash";
    public static final String PROJECT_SETTINGS = "projectSettings";
    public static final String CREATED_DATE = "createdDate";
    public static final String LAST_MADE_DATE = "lastMadeDate";
    public static final String FIRST_PUBLISHED_DATE = "firstPublishedDate";
    public static final String LAST_PUBLISHED_DATE = "lastPublishedDate";
    public static final String REMOTE_PATH = "remotePath";
    public static final String ACCOUNT_PROFILE_NAME = "accountProfileName";
    public static final String ALBUM_URL = "albumURL";
    public static final String WIDGETS = "widgets";
    public static final String WIDGETS_LOCAL_CHANGE = "widgetsLocalChange";
    public static final String ALBUM_ID = "albumId";
    public static final String ORIENTATION = "orientation";
    public static final String VIDEO_DURATION = "videoDuration";
    public static final String VIDEO_POSITION = "videoPosition";
    public static final String VIDEO_FPS = "videoFPS";
    public static final String VIDEO_WIDTH = "videoWidth";
    public static final String VIDEO_HEIGHT = "videoHeight";
    public static final String VIDEO_CLIP_START = "videoClipStart";
    public static final String VIDEO_CLIP_LENGTH = "videoClipLength";
    public static final String USES_FFMPEG_VIDEO = "ffmpegVideo";
    public static final String IMAGE_LINKING = "imageLinking";
    public static final String FILE_EXTENSION = ".info";
    public static final String TRANSFORMER = "transformer";
    public static final String LAST_TRANSFORMER = "lastTransformer";
    public static final String INBOX_USER_NAME = "inboxUserName";
    public static final String COLLABORATIVE_FROM = "from";
    public static final String CONTRIBUTORS = "contributors";
    public static final String LAST_FETCHED_DATE = "lastFetchedDate";
    public static final String LAST_OPENED_DATE = "lastOpenedDate";
    public static final String IMAGE_READ_PARAM = "imageReadParam";
    public static final String IMAGE_URI = "imageURI";
    public static final String FIRST_CAMERA_DATE = "firstCameraDate";
    public static final String LAST_CAMERA_DATE = "lastCameraDate";
    public static final String CAMERA_DATES_UPDATED_DATE = "cameraDatesUpdatedDate";
    public static final String THEME_IMAGE_PATH = "themeImagePath";
    public static final String HAS_THEME_IMAGE = "hasThemeImage";
    public static final String USER_VARIABLES = "userVariables";
    public static final String DESCRIPTION = "description";
    public static final String SELECTED = "selected";
    public static final String MONITORED = "monitored";
    public static final String MAKE_ON_CHANGE = "makeOnChange";
    public static final String UPLOAD_ON_CHANGE = "uploadOnChange";
    private File file;
    private AlbumObject ao;
    private Map<String, Object> props = new HashMap<>();
    private WeakPropertyChangeSupport changeSupport;
    private String lastSkin; // Set to the skin active when properties were read

    private static WeakHashMap<File, AlbumObjectProperties> instances = new WeakHashMap<>();

    private Map<String, Property> boundProperties = new HashMap<>(); // Properties to keep synced to the map

    /**
     * Removes any entry whose value equals the default to reduce the file size.
     * 
     * @param map
     * @param defaults
     * @return the reduced property set
     */
    private static Map<String, Object> stripDefaults(final Map<String, Object> map, final Map<String, Object> defaults) {
        Map<String, Object> stripped = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object val = e.getValue();
            if (val != null ? val.equals(defaults.get(e.getKey())) :
                    defaults.containsKey(e.getKey()) && defaults.get(e.getKey()) == null) {
                continue;
            }
            stripped.put(e.getKey(), val);
        }
        return stripped;
    }

    /**
     * Wrapper for values that are stored but not listed by keySet().
     */
    public static class HiddenProperty {

        private Object property;

        public HiddenProperty() {
        }

        public HiddenProperty(Object property) {
            this.property = property;
        }

        public Object getProperty() {
            return property;
        }

        public void setProperty(Object property) {
            this.property = property;
        }
    }

    public static AlbumObjectProperties getInstance(AlbumObject ao) {
        return new AlbumObjectProperties(ao);
    }

    AlbumObjectProperties(AlbumObject ao) {
        this.ao = ao;
        init();
    }

    /**
     * For use on files that are not albumobjects
     * 
     * @param f
     */
    public AlbumObjectProperties(File f) {
        file = f;
        init();
    }

    @Override
    public String toString() {
        return props.toString();
    }

    /**
     * All methods that access the changeSupport var are synchronized.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
    }

    public void reload() {
        init();
    }

    /**
     * The engine of the album object, or the program's engine for properties of a plain file.
     */
    private AlbumBean getEngine() {
        return ao != null ? ao.getEngine() : MileNixContext.getInstance().getEngine();
    }

    // Reloads the properties if the active skin has changed since they were read
    private void ensureClean() {
        String currentSkin = getEngine().getSkin();
        if (!currentSkin.equals(lastSkin)) {
            load();
            lastSkin = currentSkin;
        }
    }

    private void init() {
        lastSkin = getEngine().getSkin();
        if (!load() && getAOFile().isDirectory()) {
            try {
                Map<String, Object> fp = AlbumBean.getFolderProperties(getAOFile());
                Object title = fp.get(AlbumObjectProperties.TITLE);
                if (title != null) {
                    props.put(AlbumObjectProperties.TITLE, title);
                    save(false);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Gets a property, unwrapping hidden values
     * 
     * @param key
     * @return the property as an object
     */
    public Object get(String key) {
        ensureClean();
        Object property = props.get(key);
        if (property != null && property instanceof HiddenProperty) {
            property = ((HiddenProperty)property).getProperty();
        }
        return property;
    }

    /**
     * Gets a property, or the given default if it is not set
     * 
     * @param key Property name
     * @param def The default value
     */
    public <T> T get(String key, T def) {
        Object res = get(key);
        if (res == null) {
            res = def;
        }
        return (T)res;
    }

    /**
     * Gets an observable string property kept in sync with the map
     * 
     * @param name
     * @return the bound property
     */
    public ReadOnlyStringProperty getStringProperty(String name) {
        StringProperty prop = (StringProperty)boundProperties.get(name);
        if (prop == null) {
            prop = new SimpleStringProperty();
            prop.setValue((String)get(name));
            boundProperties.put(name, prop);
        }
        return prop;
    }

    public ReadOnlyBooleanProperty getBooleanProperty(String name) {
        BooleanProperty prop = (BooleanProperty)boundProperties.get(name);
        if (prop == null) {
            prop = new SimpleBooleanProperty();
            prop.setValue((Boolean)get(name));
            boundProperties.put(name, prop);
        }
        return prop;
    }

    /**
     * Sets the property on the object
     * 
     * @param key Property name
     * @param value The property
     */
    public Object put(String key, Object value) {
        Object ret;
        if ((value instanceof String && value.toString().length() == 0) || Boolean.FALSE.equals(value)) {
            // Don't store values that are empty strings or false
            ret = props.remove(key);
        } else {
            ret = props.put(key, value);
        }

        Property prop = boundProperties.get(key);
        if (prop != null) {
            prop.setValue(value);
        }

        return ret;
    }

    /**
     * Sets a property on the object that is not listed by keySet()
     * 
     * @param key Property name
     * @param value The property
     */
    public Object putHidden(String key, Object value) {
        return put(key, new HiddenProperty(value));
    }

    /**
     * Remove any property on a particular key
     * 
     * @param key
     * @return the (possible) object we remove
     */
    public Object remove(String key) {
        return props.remove(key);
    }

    /**
     * Tests if the map contains a particular key
     * 
     * @param key
     * @return true if the key has been defined
     */
    public boolean containsKey(String key) {
        ensureClean();
        return props.containsKey(key);
    }

    /**
     * get the keys in the property map
     * 
     * @return the key set
     */
    public Set<String> keySet() {
        ensureClean();
        HashSet<String> keys = new HashSet<>();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            if (e.getValue() instanceof HiddenProperty) {
                continue;
            }
            keys.add(e.getKey());
        }
        return keys;
    }

    /**
     * Saves the properties to a file, optionally keeping the lastmodified stamp. If the file can't be opened, it is
     * retried once after clearing its hidden attribute.
     * 
     * @return true if the properties were saved
     */
    public boolean save(boolean preserveLastModified) {
        boolean retrying = false;
        while (true) {
            try {
                if (retrying) {
                    Files.setAttribute(getFile().toPath(), "dos:hidden", false);
                }
                store(preserveLastModified);
                return true;
            } catch (FileNotFoundException ex) {
                if (retrying) {
                    return false;
                }
                retrying = true; // We only retry once
            } catch (IOException | UnsupportedOperationException ex) {
                return false;
            }
        }
    }

    public void store(boolean preserveLastModified) throws FileNotFoundException {
        if (ao != null && ao.getFile() instanceof VirtualDirectory) {
            return; // Virtual directories are not persisted
        }
        // grab the file
        File f = getFile();

        // make sure the parent directory exists
        f.getParentFile().mkdir();

        if (ao != null && ao.getParent() != null) {
            ((AlbumObjectImpl)ao.getParent()).markAsClean();
        }
        Map<String, Object> defaults = new HashMap<>();
        AlbumBean engine = getEngine();
        engine.setDataTypes(defaults, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
        Map<String, Object> toSave = stripDefaults(props, defaults);
        if (toSave.isEmpty()) {
            f.delete(); // No need to keep an empty file
            getAOFile().setLastModified(new Date().getTime()); // Touch the album object file
        } else {
            long lastModified = preserveLastModified ? f.lastModified() : 0;
            try (final XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)))) {
                e.setExceptionListener(Debug::logErr);
                e.writeObject(toSave);
            }
            if (preserveLastModified && lastModified > 0) {
                f.setLastModified(lastModified);
            }
        }
        firePropertyChange("properties", null, null);
    }

    public void store() throws FileNotFoundException {
        store(true);
    }

    /**
     * Save the properties
     * 
     * @return true if the properties were saved
     */
    public boolean save() {
        return save(true);
    }

    /**
     * Private method to read from the file
     * 
     * @return true if the properties were read from the file
     */
    private boolean load() {
        File f = getFile();
        if (f.exists()) {
            try {
                try (final XMLDecoder d = new XMLDecoder(
                        new BufferedInputStream(new FileInputStream(f)),
                        null,
                        new ExceptionListener() {
                    @Override
                    public void exceptionThrown(Exception error) {
                        System.err.println("Error reading " + f.getAbsolutePath() + ": " + error
                                .toString());
                    }
                },
                        getClass().getClassLoader())) {
                    props = (Map<String, Object>)d.readObject();
                }
                synchronized (props) {
                    AlbumBean engine = getEngine();
                    engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
                }
                return true;
            } catch (FileNotFoundException e) {
            } catch (RuntimeException ex) {
                System.err.println("Error reading xml metadata from " + f + ": " + ex);
                ex.printStackTrace(System.err);
            }
        }
        synchronized (props) {
            AlbumBean engine = getEngine();
            engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
        }
        return false;
    }

    public File getFile() {
        return getPropertyFile(getAOFile());
    }

    private File getAOFile() {
        if (ao != null) {
            return ao.getFile();
        } else {
            return file;
        }
    }

    public static File getPropertyFile(File f) {
        if (f instanceof RenamedFile) {
            f = ((RenamedFile)f).getTarget();
        }
        if (f.isDirectory()) {
            File dir = new File(f, AlbumObjectImpl.MILENIX_FOLDER_NAME);
            return new File(dir, FILE_EXTENSION);
        } else {
            return new File(AlbumObjectImpl.getMileNixFolder(f), f.getName() + FILE_EXTENSION);
        }
    }

    /**
     * Sets all fields of the supplied ui to the saved properties
     */
    public void loadUI(JComponentHolder ui) {
        ensureClean();
        MapBinder.syncUI(props, ui);
    }

    /**
     * Saves the state of the gui fields to this object, writing the file if anything changed.
     */
    public void saveUI(JComponentHolder ui) throws FileNotFoundException {
        Map<String, Object> oldProps = new HashMap<>();
        oldProps.putAll(props); // Copy so that the old state can be compared
        Map<String, Object> newProps = MapBinder.getMap(ui);
        props.putAll(newProps);
        if (!props.equals(oldProps)) {
            save(false);
        }
    }
}
