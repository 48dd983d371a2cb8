package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.dradedex.explorer.MileNixExplorer;

/**
 * Where the parts of the running program find each other: the main window, its explorer, the
 * album engine and its album object factory, the plugins' context and the licence manager.
 * {@link #getInstance()} is the context of the main window; {@link #getConsoleInstance()} is a
 * context without a window, for albums made from the command line or in the background. Changes
 * are reported as property changes named "frame", "explorer", "engine" and "albumObjectfactory".
 */
public class MileNixContext {

    private static MileNixContext instance;
    private static MileNixContext consoleInstance;
    /**
     * One licence for all contexts.
     */
    private static LicenseManager licenseManager;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private MileNixFrame frame;
    private MileNixExplorer explorer;
    private AlbumBean engine;
    private AlbumObjectFactory albumObjectfactory;
    private PluginContext pluginContext;

    private MileNixContext() {
    }

    public static synchronized MileNixContext getInstance() {
        if (instance == null) {
            instance = new MileNixContext();
        }
        return instance;
    }

    public static synchronized MileNixContext getConsoleInstance() {
        if (consoleInstance == null) {
            consoleInstance = new MileNixContext();
        }
        return consoleInstance;
    }

    /**
     * The main window, null in a console context or before the window registers itself.
     */
    public MileNixFrame getFrame() {
        return frame;
    }

    public void setFrame(MileNixFrame frame) {
        MileNixFrame old = this.frame;
        this.frame = frame;
        changeSupport.firePropertyChange("frame", old, frame);
    }

    public MileNixExplorer getExplorer() {
        return explorer;
    }

    public void setExplorer(MileNixExplorer explorer) {
        MileNixExplorer old = this.explorer;
        this.explorer = explorer;
        changeSupport.firePropertyChange("explorer", old, explorer);
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public void setEngine(AlbumBean engine) {
        AlbumBean old = this.engine;
        this.engine = engine;
        changeSupport.firePropertyChange("engine", old, engine);
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectfactory;
    }

    public void setAlbumObjectfactory(AlbumObjectFactory albumObjectfactory) {
        AlbumObjectFactory old = this.albumObjectfactory;
        this.albumObjectfactory = albumObjectfactory;
        changeSupport.firePropertyChange("albumObjectfactory", old, albumObjectfactory);
    }

    /**
     * The plugins' view of this context, made on first use.
     */
    public synchronized PluginContext getPluginContext() {
        if (pluginContext == null) {
            pluginContext = new PluginContext(this);
        }
        return pluginContext;
    }

    public LicenseManager getLicenseManager() {
        synchronized (MileNixContext.class) {
            if (licenseManager == null) {
                licenseManager = new LicenseManagerImpl();
            }
            return licenseManager;
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
