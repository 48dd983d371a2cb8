/*
 * Holds the program's settings as one lazily created instance whose getters and setters form bean
 * properties, grouped into general, preview, explorer, album, publishing, search and advanced
 * sections. Most setters follow one pattern: remember the old value, store the new one, run any
 * side effect that must come before notification, then pass both values to fire, which forwards
 * them to a shared PropertyChangeSupport. Some setters turn null or empty input into a fixed
 * value. A few side effects reach outside the object: message texts, the logger level and the
 * JVM's proxy properties. Instant preview combines two fields into one derived property with its
 * own event. The enums give each choice a localized toString, while name() stays the stable
 * identifier.
 */
package se.dradedex.milenix;

import java.awt.Frame;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.annotations.Unbound;

/**
 * The program's settings, one instance shared through {@link #getConfig()}. The settings are bean
 * properties: the defaults file of the user's config folder is applied at start (MileNix.main),
 * the command line options after it, and the preferences window saves them back to that file.
 * Every change is reported to the property change listeners under the property's name.
 */
public class Config {

    /**
     * What the explorer shows below the thumbnails.
     */
    public enum LabelType {
        /**
         * Each constant carries a message key that toString looks up through Msg, so the visible
         * text follows the current language while name() stays fixed. details is the only constant
         * here without a FieldType counterpart.
         */
        details("ui.details"), fileName("ui.fileName"), title("edit.titleLabel"), caption("ui.caption"),
        keywords("edit.keywords"), tags("edit.tags"), people("edit.people");

        /**
         * The key is resolved on every toString call rather than once, so a later language change
         * shows up without touching the constants.
         */
        private final String key;

        LabelType(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return Msg.get(key);
        }
    }

    /**
     * The fields the details label can show.
     */
    public enum FieldType {
        /**
         * These six names match the LabelType constants of the same names, so a name taken from
         * one enum can be passed to valueOf of the other.
         */
        fileName("ui.fileName"), title("edit.titleLabel"), caption("ui.caption"), keywords("edit.keywords"),
        tags("edit.tags"), people("edit.people");

        private final String key;

        FieldType(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return Msg.get(key);
        }
    }

    /**
     * Where a made album is previewed: inside the main window, in a window of its own or in the
     * system's browser.
     */
    public enum PreviewMode {
        /**
         * toString builds the key from name(): windowed looks up previewMode.windowed. Renaming a
         * constant therefore needs a matching message key.
         */
        integrated, windowed, external;

        @Override
        public String toString() {
            return Msg.get("previewMode." + name());
        }
    }

    /**
     * Where new projects put their album: inside the project's image folder or in the web
     * directory.
     */
    public enum OutputDirectoryLocation {
        /**
         * The keys are outputDirectoryLocation.project and outputDirectoryLocation.web, built from
         * name() as in PreviewMode.
         */
        project, web;

        @Override
        public String toString() {
            return Msg.get("outputDirectoryLocation." + name());
        }
    }

    /**
     * How much the program logs.
     */
    public enum LoggingLevel {
        /**
         * Each constant wraps the java.util.logging Level of the same meaning, declared from off,
         * which logs nothing, to all.
         */
        off(Level.OFF), severe(Level.SEVERE), warning(Level.WARNING), info(Level.INFO), fine(Level.FINE),
        finer(Level.FINER), finest(Level.FINEST), all(Level.ALL);

        private final Level level;

        LoggingLevel(Level level) {
            this.level = level;
        }

        /**
         * setLoggingLevel applies this value to the program's logger; the enum itself never
         * touches a logger.
         */
        public Level getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return Msg.get("loggingLevel." + name());
        }
    }

    /**
     * How the results of background work are announced.
     */
    public enum NotificationLevel {
        /**
         * Unlike the other enums, these constants are upper case, so toString lowercases name()
         * first: DISCRETE looks up notificationLevel.discrete.
         */
        NORMAL, DISCRETE, SILENT;

        @Override
        public String toString() {
            return Msg.get("notificationLevel." + name().toLowerCase());
        }
    }

    /**
     * What happens to files added to a project from outside its folder.
     */
    public enum FileAddMethod {
        /**
         * toString maps move to fileAddMethod.move. ask is the value the setting starts with.
         */
        ask, link, copy, move;

        @Override
        public String toString() {
            return Msg.get("fileAddMethod." + name());
        }
    }

    /**
     * What happens once an album has been published.
     */
    public enum AfterPublishAction {
        /**
         * The camel case of the name is kept in the key, so openInBrowser looks up
         * afterPublishAction.openInBrowser.
         */
        nothing, openInBrowser, copyLink;

        @Override
        public String toString() {
            return Msg.get("afterPublishAction." + name());
        }
    }

    /**
     * Set by the first getConfig call and never replaced afterwards.
     */
    private static Config theConfig;

    /**
     * The three folders are copied from MiniConfig once, in the constructor, and cannot change for
     * the life of the instance.
     */
    public final File progDir;
    public final File skinsDir;
    public final File pluginsDir;
    /**
     * The user's skins in front of the installed ones, so a skin installed by the user wins on
     * equal names.
     */
    public final ChainedDirectory chainedSkinsDir;

    /**
     * Every listener added through the add methods or bind is kept here. Events carry this Config
     * as their source.
     */
    private final transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    // General
    private String language = "default";
    /**
     * Empty means there is no own pattern, which makes getDateFormatter fall back to the default
     * date and time format.
     */
    private String datePattern = "";
    private String lookAndFeelName = "FlatLight";
    private int fontSize = 11;
    private LoggingLevel loggingLevel = LoggingLevel.info;
    private int recentProjects = 50;
    private boolean checkForUpdates = false;
    private boolean showWarnings = true;
    private boolean rememberWindowBounds = true;
    private boolean showTipOfTheDay = true;
    private boolean thumbnailsInFileChooser = true;
    private boolean debugMode = false;
    /**
     * One of the Frame state constants, starting at Frame.NORMAL.
     */
    private int windowState = Frame.NORMAL;
    /**
     * Starts as an empty rectangle at 0,0 with width and height 0 until real bounds are stored.
     */
    private Rectangle windowBounds = new Rectangle();
    // Preview
    private PreviewMode previewMode = PreviewMode.integrated;
    private boolean serverBasedPreview = false;
    private int previewServerPort = 0;
    private String localServerURL = "";
    private boolean instantPreviewPreference = false;
    /**
     * The current project's own instant preview setting, null when it follows the preference.
     */
    private Boolean instantPreviewOn = null;
    private NotificationLevel bgNotifications = NotificationLevel.NORMAL;
    // Explorer
    private LabelType labelType = LabelType.fileName;
    private int explorerScrollSpeed = 16;
    private boolean scrollToTop = false;
    private boolean rememberLastSelectedItem = false;
    private boolean addressBar = true;
    private boolean largeThumbnails = true;
    private boolean expandedMainSettings = true;
    private boolean expandedFolderSettings = false;
    // Album
    private String myAlbumsLocation = "";
    private OutputDirectoryLocation outputDirectoryLocation = OutputDirectoryLocation.project;
    private String webDirectory = "";
    private FileAddMethod fileAddMethod = FileAddMethod.ask;
    private String illegalCharacters = "#$%&*\"\\/:;?=|~";
    private boolean cleanOutputFiles = true;
    private boolean synchronizeOutputDirectory = true;
    private boolean showOpenHTMLEditorButton = false;
    private boolean cacheThumbnails = true;
    private boolean rememberCopiedFiles = false;
    private boolean includeLifeboatFile = false;
    private boolean closeProgressDialog = false;
    private boolean checkSpelling = false;
    private boolean backupProjects = false;
    private boolean saveOnMakeAlbum = false;
    private boolean useHardLinks = false;
    private boolean backgroundMode = false;
    private boolean useLayoutHints = false;
    private boolean restorePreviousSettings = true;
    private boolean writeXmp = false;
    private boolean faceAnalysis = false;
    // Publishing
    private AfterPublishAction afterPublishAction = AfterPublishAction.nothing;
    private int maxSimultaneousTransfers = 1;
    private boolean zipstreaming = true;
    private boolean encryptManifest = false;
    private String manifestPassword = "";
    private String userName = "";
    private String password = "";
    private boolean rememberSignIn = true;
    private boolean doNotShowSigninAgain = false;
    private boolean backgroundSignInOnStart = false;
    // Search
    private boolean indexAlbumObjects = false;
    private boolean indexMetadata = false;
    // Advanced
    private String httpProxyHost = "";
    private String httpProxyPort = "";
    private boolean useWatchdog = false;
    private boolean compatibilityMode = false;
    private boolean useNativeFileDialogs = false;
    private boolean unifyColorModel = false;
    private boolean videoSupported = true;
    private String supportedVideoFormats = "";
    /**
     * Never null, because the setter turns null into an empty string.
     */
    private String decoderAVIF = "";

    /**
     * Private, so getConfig is the only way to get an instance. It reads MiniConfig first, so
     * MiniConfig must be able to supply its folders by the time the first getConfig call runs.
     */
    private Config() {
        MiniConfig mc = MiniConfig.getMiniConfig();
        progDir = mc.progDir;
        skinsDir = mc.skinsDir;
        pluginsDir = mc.pluginsDir;
        // The first link is the skins subfolder of the user's config folder. The installed
        // skinsDir, wrapped in its own ChainedDirectory, follows as the next link.
        chainedSkinsDir = new ChainedDirectory(new File(mc.configDir, "skins"), new ChainedDirectory(skinsDir));
    }

    /**
     * Synchronized, so two threads that make the first call at the same time still share one
     * instance. Later calls only take the lock and return the stored field.
     */
    public static synchronized Config getConfig() {
        if (theConfig == null) {
            // Constructed under the lock, so MiniConfig is read here only once.
            theConfig = new Config();
        }
        return theConfig;
    }

    /**
     * A file of the user's config folder. A file still at its old place, legacyName in the home
     * folder, is moved to the config folder first.
     */
    public static File getConfigFile(String name, String legacyName) {
        // For example, with name settings.xml and legacyName .settings: when the config folder has
        // no settings.xml but the home folder has a .settings file, that file is moved and the new
        // path is returned. When neither exists, the new path is returned for the caller to
        // create.
        File configDir = MiniConfig.getMiniConfig().configDir;
        File file = new File(configDir, name);
        // Migration runs only while the new file is missing, so a file already in the config
        // folder is never replaced by an older one. A null legacyName skips migration entirely.
        if (!file.exists() && legacyName != null) {
            File legacy = new File(System.getProperty("user.home"), legacyName);
            if (legacy.isFile()) {
                try {
                    configDir.mkdirs();
                    // REPLACE_EXISTING also covers a target that appears between the exists check
                    // and the move.
                    Files.move(legacy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    // The old file is still readable where it is
                    return legacy;
                }
            }
        }
        return file;
    }

    /**
     * Listeners registered without a name hear every property. The named variants below hear only
     * one.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * A named listener only gets events whose name matches. A listener for instantPreview does not
     * hear instantPreviewPreference.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Adds the listener and calls it at once with the current state, so the listener both sets up
     * and follows the property.
     */
    public void bind(String propertyName, PropertyChangeListener listener) {
        // The listener is registered before its first call, so a change fired from inside that
        // call still reaches it.
        addPropertyChangeListener(propertyName, listener);
        // Both values in this event are null, so the listener must read the current value from
        // this Config rather than from the event. The same code then serves both the first call
        // and later changes.
        listener.propertyChange(new PropertyChangeEvent(this, propertyName, null, null));
    }

    private void fire(String propertyName, Object oldValue, Object newValue) {
        // PropertyChangeSupport drops an event whose old and new values are equal and not null, so
        // setting a property to its current value notifies no one. For example, setFontSize(11)
        // with 11 stored fires nothing, because both box to equal Integers.
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    // General

    public String getLanguage() {
        return language;
    }

    /**
     * A language code such as "de" or "pt_BR", or "default" for the system's language.
     */
    public void setLanguage(String language) {
        // A null or empty code is stored as default, so language is never null and can be compared
        // directly by the code below and by getInterpretedLanguage.
        if (language == null || language.isEmpty()) {
            language = "default";
        }
        String old = this.language;
        this.language = language;
        // Comparing first keeps the texts from being set again when the same language is set
        // again. old cannot be null, because the field starts as default and the check above keeps
        // it non-null.
        if (!old.equals(language)) {
            // The texts follow before the listeners hear of the change
            Msg.setTexts();
        }
        // Also runs when the language is unchanged, but fire then drops the event because the two
        // strings are equal.
        fire("language", old, language);
    }

    /**
     * The language in use, with "default" resolved to the system's language.
     */
    @Unbound
    public String getInterpretedLanguage() {
        // Only an explicit code is returned unchanged: pt_BR stays pt_BR, while default becomes
        // the language part that the system locale reports.
        return "default".equals(language) ? Msg.getSystemLocale().getLanguage() : language;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        String old = this.datePattern;
        // Null becomes empty, so getDateFormatter can call isEmpty without a check. The event
        // carries the stored value, not the argument.
        this.datePattern = datePattern != null ? datePattern : "";
        fire("datePattern", old, this.datePattern);
    }

    /**
     * A new formatter for the date pattern; the language's date and time format when the pattern
     * is empty or not valid.
     */
    @Unbound
    public DateFormat getDateFormatter() {
        // SimpleDateFormat rejects a malformed pattern with IllegalArgumentException, caught
        // below. A pattern containing q, which is not a pattern letter, falls through to the
        // default format.
        if (!datePattern.isEmpty()) {
            try {
                // A fresh instance on each call, so a caller may keep or change it without
                // affecting other callers.
                return new SimpleDateFormat(datePattern);
            } catch (IllegalArgumentException ex) {
                // Falls back to the language's format
            }
        }
        // Uses the JVM's default locale and the default style for both the date and the time.
        return DateFormat.getDateTimeInstance();
    }

    public String getLookAndFeelName() {
        return lookAndFeelName;
    }

    public void setLookAndFeelName(String lookAndFeelName) {
        String old = this.lookAndFeelName;
        this.lookAndFeelName = lookAndFeelName;
        fire("lookAndFeelName", old, lookAndFeelName);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        int old = this.fontSize;
        // Going from the default 11 to 13 fires fontSize with 11 and 13. Going from 11 to 11 fires
        // nothing; see fire.
        this.fontSize = fontSize;
        fire("fontSize", old, fontSize);
    }

    public LoggingLevel getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(LoggingLevel loggingLevel) {
        LoggingLevel old = this.loggingLevel;
        this.loggingLevel = loggingLevel;
        // The logger level changes before listeners are told, so a listener that logs already
        // works under the new threshold.
        MileNix.logger.setLevel(loggingLevel.getLevel());
        fire("loggingLevel", old, loggingLevel);
    }

    public int getRecentProjects() {
        return recentProjects;
    }

    public void setRecentProjects(int recentProjects) {
        int old = this.recentProjects;
        this.recentProjects = recentProjects;
        fire("recentProjects", old, recentProjects);
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        boolean old = this.checkForUpdates;
        this.checkForUpdates = checkForUpdates;
        fire("checkForUpdates", old, checkForUpdates);
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    public void setShowWarnings(boolean showWarnings) {
        boolean old = this.showWarnings;
        this.showWarnings = showWarnings;
        fire("showWarnings", old, showWarnings);
    }

    public boolean isRememberWindowBounds() {
        return rememberWindowBounds;
    }

    public void setRememberWindowBounds(boolean rememberWindowBounds) {
        boolean old = this.rememberWindowBounds;
        this.rememberWindowBounds = rememberWindowBounds;
        fire("rememberWindowBounds", old, rememberWindowBounds);
    }

    public boolean isShowTipOfTheDay() {
        return showTipOfTheDay;
    }

    public void setShowTipOfTheDay(boolean showTipOfTheDay) {
        boolean old = this.showTipOfTheDay;
        this.showTipOfTheDay = showTipOfTheDay;
        fire("showTipOfTheDay", old, showTipOfTheDay);
    }

    public boolean isThumbnailsInFileChooser() {
        return thumbnailsInFileChooser;
    }

    public void setThumbnailsInFileChooser(boolean thumbnailsInFileChooser) {
        boolean old = this.thumbnailsInFileChooser;
        this.thumbnailsInFileChooser = thumbnailsInFileChooser;
        fire("thumbnailsInFileChooser", old, thumbnailsInFileChooser);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        boolean old = this.debugMode;
        this.debugMode = debugMode;
        fire("debugMode", old, debugMode);
    }

    /**
     * The main window's state as a Frame state, e.g. Frame.ICONIFIED to start minimized.
     */
    public int getWindowState() {
        return windowState;
    }

    public void setWindowState(int windowState) {
        int old = this.windowState;
        this.windowState = windowState;
        fire("windowState", old, windowState);
    }

    public Rectangle getWindowBounds() {
        // Returns a copy, so a caller that changes the rectangle does not alter the stored bounds.
        return new Rectangle(windowBounds);
    }

    public void setWindowBounds(Rectangle windowBounds) {
        Rectangle old = this.windowBounds;
        // Copies the argument, so the caller keeps no handle on the stored value. Null stores an
        // empty rectangle.
        this.windowBounds = windowBounds != null ? new Rectangle(windowBounds) : new Rectangle();
        // The new value passed on is the stored instance itself. Rectangle compares by position
        // and size, so storing equal bounds fires nothing even though the instance changed.
        fire("windowBounds", old, this.windowBounds);
    }

    // Preview

    public PreviewMode getPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(PreviewMode previewMode) {
        PreviewMode old = this.previewMode;
        this.previewMode = previewMode;
        fire("previewMode", old, previewMode);
    }

    public boolean isServerBasedPreview() {
        return serverBasedPreview;
    }

    public void setServerBasedPreview(boolean serverBasedPreview) {
        boolean old = this.serverBasedPreview;
        this.serverBasedPreview = serverBasedPreview;
        fire("serverBasedPreview", old, serverBasedPreview);
    }

    /**
     * The port of the preview server, 0 to let the system choose one.
     */
    public int getPreviewServerPort() {
        return previewServerPort;
    }

    public void setPreviewServerPort(int previewServerPort) {
        int old = this.previewServerPort;
        this.previewServerPort = previewServerPort;
        fire("previewServerPort", old, previewServerPort);
    }

    public String getLocalServerURL() {
        return localServerURL;
    }

    public void setLocalServerURL(String localServerURL) {
        String old = this.localServerURL;
        this.localServerURL = localServerURL;
        fire("localServerURL", old, localServerURL);
    }

    public boolean isInstantPreviewPreference() {
        return instantPreviewPreference;
    }

    /**
     * Whether instant preview is on for projects that have no setting of their own.
     */
    public void setInstantPreviewPreference(boolean instantPreviewPreference) {
        // The effective value is read before the preference changes, so the second event can
        // report a real before and after of isInstantPreviewOn.
        boolean oldOn = isInstantPreviewOn();
        boolean old = this.instantPreviewPreference;
        this.instantPreviewPreference = instantPreviewPreference;
        fire("instantPreviewPreference", old, instantPreviewPreference);
        // With no project setting and the preference going from false to true, both events fire.
        // With a project setting of true, instantPreview goes from true to true and fire drops it.
        fire("instantPreview", oldOn, isInstantPreviewOn());
    }

    /**
     * Whether instant preview is on: the current project's own setting, else the preference.
     */
    @Unbound
    public boolean isInstantPreviewOn() {
        // Unboxes the project's Boolean when there is one. Null means the project has no setting.
        return instantPreviewOn != null ? instantPreviewOn : instantPreviewPreference;
    }

    /**
     * Turns instant preview on or off for the current project; null makes it follow the
     * preference. Turning it on or off also makes that the preference for other projects.
     */
    public void setInstantPreviewOn(Boolean on) {
        // Read before either field changes, for the same reason as in setInstantPreviewPreference.
        boolean oldOn = isInstantPreviewOn();
        instantPreviewOn = on;
        // The Boolean unboxes for the comparison. With the preference false and on TRUE, the
        // preference becomes true and fires, then instantPreview fires false to true. With on
        // null, only the project setting is cleared, the preference stays, and the effective value
        // falls back to it.
        if (on != null && on != instantPreviewPreference) {
            boolean old = instantPreviewPreference;
            instantPreviewPreference = on;
            fire("instantPreviewPreference", old, instantPreviewPreference);
        }
        // Fired last, so its listeners see both fields already updated.
        fire("instantPreview", oldOn, isInstantPreviewOn());
    }

    public NotificationLevel getBgNotifications() {
        return bgNotifications;
    }

    public void setBgNotifications(NotificationLevel bgNotifications) {
        NotificationLevel old = this.bgNotifications;
        this.bgNotifications = bgNotifications;
        fire("bgNotifications", old, bgNotifications);
    }

    // Explorer

    public LabelType getLabelType() {
        return labelType;
    }

    public void setLabelType(LabelType labelType) {
        LabelType old = this.labelType;
        this.labelType = labelType;
        fire("labelType", old, labelType);
    }

    /**
     * The pixels the explorer scrolls per wheel step.
     */
    public int getExplorerScrollSpeed() {
        return explorerScrollSpeed;
    }

    public void setExplorerScrollSpeed(int explorerScrollSpeed) {
        int old = this.explorerScrollSpeed;
        this.explorerScrollSpeed = explorerScrollSpeed;
        fire("explorerScrollSpeed", old, explorerScrollSpeed);
    }

    public boolean isScrollToTop() {
        return scrollToTop;
    }

    public void setScrollToTop(boolean scrollToTop) {
        boolean old = this.scrollToTop;
        this.scrollToTop = scrollToTop;
        fire("scrollToTop", old, scrollToTop);
    }

    public boolean isRememberLastSelectedItem() {
        return rememberLastSelectedItem;
    }

    public void setRememberLastSelectedItem(boolean rememberLastSelectedItem) {
        boolean old = this.rememberLastSelectedItem;
        this.rememberLastSelectedItem = rememberLastSelectedItem;
        fire("rememberLastSelectedItem", old, rememberLastSelectedItem);
    }

    public boolean isAddressBar() {
        return addressBar;
    }

    public void setAddressBar(boolean addressBar) {
        boolean old = this.addressBar;
        this.addressBar = addressBar;
        fire("addressBar", old, addressBar);
    }

    public boolean isLargeThumbnails() {
        return largeThumbnails;
    }

    public void setLargeThumbnails(boolean largeThumbnails) {
        boolean old = this.largeThumbnails;
        this.largeThumbnails = largeThumbnails;
        fire("largeThumbnails", old, largeThumbnails);
    }

    public boolean isExpandedMainSettings() {
        return expandedMainSettings;
    }

    public void setExpandedMainSettings(boolean expandedMainSettings) {
        boolean old = this.expandedMainSettings;
        this.expandedMainSettings = expandedMainSettings;
        fire("expandedMainSettings", old, expandedMainSettings);
    }

    public boolean isExpandedFolderSettings() {
        return expandedFolderSettings;
    }

    public void setExpandedFolderSettings(boolean expandedFolderSettings) {
        boolean old = this.expandedFolderSettings;
        this.expandedFolderSettings = expandedFolderSettings;
        fire("expandedFolderSettings", old, expandedFolderSettings);
    }

    // Album

    /**
     * The folder of new projects. Unless set, "My Albums" in the user's pictures folder.
     */
    public String getMyAlbumsLocation() {
        // Null and empty are treated alike, since the setter stores either as given.
        if (myAlbumsLocation == null || myAlbumsLocation.isEmpty()) {
            // Falls back to the user's home folder when the my.pictures.path system property is
            // not set. The result is an absolute path ending in My Albums.
            String pictures = System.getProperty("my.pictures.path", System.getProperty("user.home"));
            return new File(pictures, "My Albums").getAbsolutePath();
        }
        return myAlbumsLocation;
    }

    public void setMyAlbumsLocation(String myAlbumsLocation) {
        String old = this.myAlbumsLocation;
        // Stores the raw value, so the event carries the stored string, with empty meaning the
        // default, not the path the getter would derive.
        this.myAlbumsLocation = myAlbumsLocation;
        fire("myAlbumsLocation", old, myAlbumsLocation);
    }

    public OutputDirectoryLocation getOutputDirectoryLocation() {
        return outputDirectoryLocation;
    }

    public void setOutputDirectoryLocation(OutputDirectoryLocation outputDirectoryLocation) {
        OutputDirectoryLocation old = this.outputDirectoryLocation;
        this.outputDirectoryLocation = outputDirectoryLocation;
        fire("outputDirectoryLocation", old, outputDirectoryLocation);
    }

    public String getWebDirectory() {
        return webDirectory;
    }

    public void setWebDirectory(String webDirectory) {
        String old = this.webDirectory;
        this.webDirectory = webDirectory;
        fire("webDirectory", old, webDirectory);
    }

    public FileAddMethod getFileAddMethod() {
        return fileAddMethod;
    }

    public void setFileAddMethod(FileAddMethod fileAddMethod) {
        FileAddMethod old = this.fileAddMethod;
        this.fileAddMethod = fileAddMethod;
        fire("fileAddMethod", old, fileAddMethod);
    }

    /**
     * The characters that are not allowed in the names of web files.
     */
    public String getIllegalCharacters() {
        return illegalCharacters;
    }

    public void setIllegalCharacters(String illegalCharacters) {
        String old = this.illegalCharacters;
        this.illegalCharacters = illegalCharacters;
        fire("illegalCharacters", old, illegalCharacters);
    }

    public boolean isCleanOutputFiles() {
        return cleanOutputFiles;
    }

    /**
     * Like the other boolean setters, this one stores the value and fires with no side effect of
     * its own, so listeners decide what the new value changes.
     */
    public void setCleanOutputFiles(boolean cleanOutputFiles) {
        boolean old = this.cleanOutputFiles;
        this.cleanOutputFiles = cleanOutputFiles;
        fire("cleanOutputFiles", old, cleanOutputFiles);
    }

    public boolean isSynchronizeOutputDirectory() {
        return synchronizeOutputDirectory;
    }

    public void setSynchronizeOutputDirectory(boolean synchronizeOutputDirectory) {
        boolean old = this.synchronizeOutputDirectory;
        this.synchronizeOutputDirectory = synchronizeOutputDirectory;
        fire("synchronizeOutputDirectory", old, synchronizeOutputDirectory);
    }

    public boolean isShowOpenHTMLEditorButton() {
        return showOpenHTMLEditorButton;
    }

    public void setShowOpenHTMLEditorButton(boolean showOpenHTMLEditorButton) {
        boolean old = this.showOpenHTMLEditorButton;
        this.showOpenHTMLEditorButton = showOpenHTMLEditorButton;
        fire("showOpenHTMLEditorButton", old, showOpenHTMLEditorButton);
    }

    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    public void setCacheThumbnails(boolean cacheThumbnails) {
        boolean old = this.cacheThumbnails;
        this.cacheThumbnails = cacheThumbnails;
        fire("cacheThumbnails", old, cacheThumbnails);
    }

    public boolean isRememberCopiedFiles() {
        return rememberCopiedFiles;
    }

    public void setRememberCopiedFiles(boolean rememberCopiedFiles) {
        boolean old = this.rememberCopiedFiles;
        this.rememberCopiedFiles = rememberCopiedFiles;
        fire("rememberCopiedFiles", old, rememberCopiedFiles);
    }

    public boolean isIncludeLifeboatFile() {
        return includeLifeboatFile;
    }

    public void setIncludeLifeboatFile(boolean includeLifeboatFile) {
        boolean old = this.includeLifeboatFile;
        this.includeLifeboatFile = includeLifeboatFile;
        fire("includeLifeboatFile", old, includeLifeboatFile);
    }

    public boolean isCloseProgressDialog() {
        return closeProgressDialog;
    }

    public void setCloseProgressDialog(boolean closeProgressDialog) {
        boolean old = this.closeProgressDialog;
        this.closeProgressDialog = closeProgressDialog;
        fire("closeProgressDialog", old, closeProgressDialog);
    }

    public boolean isCheckSpelling() {
        return checkSpelling;
    }

    public void setCheckSpelling(boolean checkSpelling) {
        boolean old = this.checkSpelling;
        this.checkSpelling = checkSpelling;
        fire("checkSpelling", old, checkSpelling);
    }

    public boolean isBackupProjects() {
        return backupProjects;
    }

    public void setBackupProjects(boolean backupProjects) {
        boolean old = this.backupProjects;
        this.backupProjects = backupProjects;
        fire("backupProjects", old, backupProjects);
    }

    public boolean isSaveOnMakeAlbum() {
        return saveOnMakeAlbum;
    }

    public void setSaveOnMakeAlbum(boolean saveOnMakeAlbum) {
        boolean old = this.saveOnMakeAlbum;
        this.saveOnMakeAlbum = saveOnMakeAlbum;
        fire("saveOnMakeAlbum", old, saveOnMakeAlbum);
    }

    public boolean isUseHardLinks() {
        return useHardLinks;
    }

    public void setUseHardLinks(boolean useHardLinks) {
        boolean old = this.useHardLinks;
        this.useHardLinks = useHardLinks;
        fire("useHardLinks", old, useHardLinks);
    }

    /**
     * Whether albums are made in the background while the user works on.
     */
    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        boolean old = this.backgroundMode;
        this.backgroundMode = backgroundMode;
        fire("backgroundMode", old, backgroundMode);
    }

    public boolean isUseLayoutHints() {
        return useLayoutHints;
    }

    public void setUseLayoutHints(boolean useLayoutHints) {
        boolean old = this.useLayoutHints;
        this.useLayoutHints = useLayoutHints;
        fire("useLayoutHints", old, useLayoutHints);
    }

    public boolean isRestorePreviousSettings() {
        return restorePreviousSettings;
    }

    public void setRestorePreviousSettings(boolean restorePreviousSettings) {
        boolean old = this.restorePreviousSettings;
        this.restorePreviousSettings = restorePreviousSettings;
        fire("restorePreviousSettings", old, restorePreviousSettings);
    }

    /**
     * Whether edited captions, ratings and other metadata are also written to the images' XMP.
     */
    public boolean isWriteXmp() {
        return writeXmp;
    }

    public void setWriteXmp(boolean writeXmp) {
        boolean old = this.writeXmp;
        this.writeXmp = writeXmp;
        fire("writeXmp", old, writeXmp);
    }

    /**
     * Whether faces are looked for in projects that have no setting of their own.
     */
    public boolean isFaceAnalysis() {
        return faceAnalysis;
    }

    public void setFaceAnalysis(boolean faceAnalysis) {
        boolean old = this.faceAnalysis;
        this.faceAnalysis = faceAnalysis;
        fire("faceAnalysis", old, faceAnalysis);
    }

    // Publishing

    public AfterPublishAction getAfterPublishAction() {
        return afterPublishAction;
    }

    public void setAfterPublishAction(AfterPublishAction afterPublishAction) {
        AfterPublishAction old = this.afterPublishAction;
        this.afterPublishAction = afterPublishAction;
        fire("afterPublishAction", old, afterPublishAction);
    }

    public int getMaxSimultaneousTransfers() {
        return maxSimultaneousTransfers;
    }

    public void setMaxSimultaneousTransfers(int maxSimultaneousTransfers) {
        int old = this.maxSimultaneousTransfers;
        this.maxSimultaneousTransfers = maxSimultaneousTransfers;
        fire("maxSimultaneousTransfers", old, maxSimultaneousTransfers);
    }

    public boolean isZipstreaming() {
        return zipstreaming;
    }

    public void setZipstreaming(boolean zipstreaming) {
        boolean old = this.zipstreaming;
        this.zipstreaming = zipstreaming;
        fire("zipstreaming", old, zipstreaming);
    }

    public boolean isEncryptManifest() {
        return encryptManifest;
    }

    public void setEncryptManifest(boolean encryptManifest) {
        boolean old = this.encryptManifest;
        this.encryptManifest = encryptManifest;
        fire("encryptManifest", old, encryptManifest);
    }

    public String getManifestPassword() {
        return manifestPassword;
    }

    public void setManifestPassword(String manifestPassword) {
        String old = this.manifestPassword;
        this.manifestPassword = manifestPassword;
        fire("manifestPassword", old, manifestPassword);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        String old = this.userName;
        this.userName = userName;
        fire("userName", old, userName);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        String old = this.password;
        this.password = password;
        fire("password", old, password);
    }

    public boolean isRememberSignIn() {
        return rememberSignIn;
    }

    public void setRememberSignIn(boolean rememberSignIn) {
        boolean old = this.rememberSignIn;
        this.rememberSignIn = rememberSignIn;
        fire("rememberSignIn", old, rememberSignIn);
    }

    public boolean isDoNotShowSigninAgain() {
        return doNotShowSigninAgain;
    }

    public void setDoNotShowSigninAgain(boolean doNotShowSigninAgain) {
        boolean old = this.doNotShowSigninAgain;
        this.doNotShowSigninAgain = doNotShowSigninAgain;
        fire("doNotShowSigninAgain", old, doNotShowSigninAgain);
    }

    public boolean isBackgroundSignInOnStart() {
        return backgroundSignInOnStart;
    }

    public void setBackgroundSignInOnStart(boolean backgroundSignInOnStart) {
        boolean old = this.backgroundSignInOnStart;
        this.backgroundSignInOnStart = backgroundSignInOnStart;
        fire("backgroundSignInOnStart", old, backgroundSignInOnStart);
    }

    // Search

    public boolean isIndexAlbumObjects() {
        return indexAlbumObjects;
    }

    public void setIndexAlbumObjects(boolean indexAlbumObjects) {
        boolean old = this.indexAlbumObjects;
        this.indexAlbumObjects = indexAlbumObjects;
        fire("indexAlbumObjects", old, indexAlbumObjects);
    }

    public boolean isIndexMetadata() {
        return indexMetadata;
    }

    public void setIndexMetadata(boolean indexMetadata) {
        boolean old = this.indexMetadata;
        this.indexMetadata = indexMetadata;
        fire("indexMetadata", old, indexMetadata);
    }

    // Advanced

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    /**
     * The web proxy; applied to the HTTP and HTTPS connections of the program.
     */
    public void setHttpProxyHost(String httpProxyHost) {
        String old = this.httpProxyHost;
        // Trimmed, so surrounding spaces do not reach the system properties. Null becomes empty,
        // which applyProxy takes as no proxy.
        this.httpProxyHost = httpProxyHost != null ? httpProxyHost.trim() : "";
        // applyProxy runs before fire, so listeners that open connections already use the new
        // proxy.
        applyProxy();
        fire("httpProxyHost", old, this.httpProxyHost);
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(String httpProxyPort) {
        String old = this.httpProxyPort;
        // The port is kept as text; it is trimmed but not parsed here.
        this.httpProxyPort = httpProxyPort != null ? httpProxyPort.trim() : "";
        applyProxy();
        fire("httpProxyPort", old, this.httpProxyPort);
    }

    private void applyProxy() {
        // Writes the same host and port for both schemes into JVM-wide system properties, which
        // java.net reads for HTTP and HTTPS connections that use the default proxy selection.
        for (String scheme : new String[]{"http", "https"}) {
            // An empty host clears both properties whatever the port holds. A host with an empty
            // port sets only the two proxyHost properties and clears both ports. An empty host
            // with port 8080 clears all four.
            if (httpProxyHost.isEmpty()) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            } else {
                System.setProperty(scheme + ".proxyHost", httpProxyHost);
                // Clearing the port here keeps a port from an earlier setting from staying in
                // effect alongside a new host.
                if (httpProxyPort.isEmpty()) {
                    System.clearProperty(scheme + ".proxyPort");
                } else {
                    System.setProperty(scheme + ".proxyPort", httpProxyPort);
                }
            }
        }
    }

    public boolean isUseWatchdog() {
        return useWatchdog;
    }

    public void setUseWatchdog(boolean useWatchdog) {
        boolean old = this.useWatchdog;
        this.useWatchdog = useWatchdog;
        fire("useWatchdog", old, useWatchdog);
    }

    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    public void setCompatibilityMode(boolean compatibilityMode) {
        boolean old = this.compatibilityMode;
        this.compatibilityMode = compatibilityMode;
        fire("compatibilityMode", old, compatibilityMode);
    }

    public boolean isUseNativeFileDialogs() {
        return useNativeFileDialogs;
    }

    public void setUseNativeFileDialogs(boolean useNativeFileDialogs) {
        boolean old = this.useNativeFileDialogs;
        this.useNativeFileDialogs = useNativeFileDialogs;
        fire("useNativeFileDialogs", old, useNativeFileDialogs);
    }

    public boolean isUnifyColorModel() {
        return unifyColorModel;
    }

    public void setUnifyColorModel(boolean unifyColorModel) {
        boolean old = this.unifyColorModel;
        this.unifyColorModel = unifyColorModel;
        fire("unifyColorModel", old, unifyColorModel);
    }

    public boolean isVideoSupported() {
        return videoSupported;
    }

    public void setVideoSupported(boolean videoSupported) {
        boolean old = this.videoSupported;
        this.videoSupported = videoSupported;
        fire("videoSupported", old, videoSupported);
    }

    /**
     * Extra file extensions to treat as video, separated by commas or spaces.
     */
    public String getSupportedVideoFormats() {
        return supportedVideoFormats;
    }

    public void setSupportedVideoFormats(String supportedVideoFormats) {
        String old = this.supportedVideoFormats;
        this.supportedVideoFormats = supportedVideoFormats;
        fire("supportedVideoFormats", old, supportedVideoFormats);
    }

    /**
     * The AVIF decoder the AVIF reader should prefer, empty for its own choice.
     */
    public String getDecoderAVIF() {
        return decoderAVIF;
    }

    public void setDecoderAVIF(String decoderAVIF) {
        String old = this.decoderAVIF;
        // Null becomes empty, which the getter treats as leaving the choice to the AVIF reader.
        // The event carries this normalized value.
        this.decoderAVIF = decoderAVIF != null ? decoderAVIF : "";
        fire("decoderAVIF", old, this.decoderAVIF);
    }
}
