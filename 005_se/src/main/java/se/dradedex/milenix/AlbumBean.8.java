package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javafx.util.Pair;
import net.milenix.Variant;
import net.milenix.filterManager.FilterRenderer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    private boolean smartMake;

    private enum MakeMode {
        smart,
        all,
        changes,
    }

    private final Config cfg = Config.getConfig();

    private boolean mediaRSS = true;
    private boolean generateJSON = false;
    private String notes = "";
    private boolean notifyNotes = true;
    private boolean widgetInjection = true;
    private boolean excludeBacklinks = false;

    private String userName = "";
    private String directory = "";

    private int rows = 4;
    private int limit   = 0;

    private MileNixContext context; // Current MileNix context

	private transient ArrayList albumBeanListeners;

	private PropertyChangeSupport changeSupport;

    private boolean subdirs = true;

    private boolean appendImages = false;
    private boolean updatedDirsOnly = false;
    private boolean excludeByDefault = false;
    private boolean keepMetaData = false;
    private boolean keepXmpData = true;

    private String homepageAddress = "";
    private String homepageLinkText = "";

    private String indexPageName = "index";
    private boolean urlEncode = true;
    private String imageOrdering = "OrderByDate";
    private Comparator customImageOrdering;

    private boolean metaData = true;

    private String outputDirectory = "album";
    private String albumAddress = "";

    private String imageLinking = "LinkScaled";
    private boolean copyOriginals = true;

    private String skin       = "Tiger";
    private String lastSkin   = "";
    private String style      = "Linen.css";
    private String resourceDirectory = "res";
    private String thumbDirectory = "thumbs";
    private String closeupDirectory = "slides";
    private String slideDirectory = "slides";
    private String thumbnailPrefix = "";
    private String closeupPrefix = "";
    private String pageExtension = ".html";

    private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();

    boolean textFileComment = true;
    /**
     * Field initialisers run in declaration order. cfg must stay above this line, and
     * skinProperties below it, or they would read null.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    /**
     * Stays null until setSkin runs.
     */
    public File srcResDir;

    private boolean visibleOnProfilePage = true;

    private String webPassword = "";

    private SkinProperties skinProperties = new SkinProperties(skinDir);

    private Object slideModel;
    ScriptEnginePool scriptEnginePool;

    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    private URLClassLoader classLoader;

    private Map<File, Pair<Long,javax.script.CompiledScript>> compiledScriptCache = new HashMap<File, Pair<Long,javax.script.CompiledScript>>();

    /**
     * Registers listener as a PropertyChangeListener for this AlbumBean.
     *
     * @param listener  listener to be added
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null)
            return;
        // Created lazily. Until a listener registers, firePropertyChange does nothing.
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
     * Defaults to stage 2.
     */
    public void addFilter(JAFilter filter) {
        addFilter(filter,2);
    }

    @SuppressWarnings("unchecked")
	public Iterator<JAFilter> filterIterator(int stage) {
        Iterator nodes=filters.iterator();
        LinkedList<JAFilter> rfilters=new LinkedList<JAFilter>();
        while (nodes.hasNext()) {
            JAFilterNode node=(JAFilterNode)nodes.next();
            if (node.getStage()==stage) {
                rfilters.addLast(node.getFilter());
            }
        }
        return rfilters.iterator();
    }

    /**
     * Duplicates are allowed and the result is always true. Filters run in the order they were
     * added within their stage.
     */
    public boolean addFilter(JAFilter filter, int stage) {
        filters.addLast(new JAFilterNode(filter,stage));
        return true;
    }

    public boolean removeFilter(JAFilter filter, int stage) {
        // A fresh node is built, so removal finds the stored one only through JAFilterNode's
        // equals. Only the first match is removed.
        return filters.remove(new JAFilterNode(filter,stage));
    }

    public void removeAllFilters() {
        // Replaces the list instead of clearing it, so a list already handed out is not touched.
        filters=new LinkedList<>();
    }

    private static BufferedImage copyImage(BufferedImage im) {
        // The BufferedImage constructor rejects TYPE_CUSTOM images. Inside processFilters that
        // exception lands in the per-filter catch, and the next stage-3 filter tries the copy
        // again.
        BufferedImage bi = new BufferedImage(im.getWidth(),im.getHeight(), im.getType());
        Graphics2D g = bi.createGraphics();
        g.drawImage(im,0,0,null);
        g.dispose();
        return bi;
    }

	BufferedImage processFilters(FilterRenderer filterRenderer, BufferedImage im, AlbumObject ao, Scope vars, int stage) {
		return processFilters(filterRenderer, im, ao, vars, stage, 1f);
	}

	/**
	 * Runs one stage of the pipeline. Stage 1 and 2 first go through the renderer's prescale or
	 * postscale filters, then every registered filter of that stage runs in insertion order, each
	 * on the result of the one before. Filters see a child scope, so the "stage", "scale" and
	 * "engine" entries do not leak into the caller's vars.
	 */
	BufferedImage processFilters(FilterRenderer filterRenderer, BufferedImage im, AlbumObject ao, Scope vars, int stage, float scale) {
        Scope local = new Scope(vars).name("Process filters");
        local.put("stage", Integer.valueOf(stage));
        local.put("scale", Float.valueOf(scale * getScaleForStage(stage)));
        local.put("engine", this);

        if (filterRenderer != null && stage == 1)
        	im = filterRenderer.applyPrescaleFilters(im);
        else if (filterRenderer != null && stage == 2)
        	im = filterRenderer.applyPostscaleFilters(im);

        boolean isACopy=false;
        JAFilter filter;
        JAFilter clone;
        Method cloneMethod;
        for (JAFilterNode node : filters) {
            try {
                if (node.getStage()==stage) {

                    // Stage-3 filters get a copy instead of the caller's image. The copy is made
                    // at most once per call, and only when a stage-3 filter is actually present.
                    if (stage==3 && !isACopy) {
                        im=copyImage(im);
                        isACopy=true;
                    }

                    filter=node.getFilter();
                    if (!isExcluded(filter, vars)) {
                        if (MileNix.logger.isLoggable(Level.FINER))
                            System.out.println("Rendering with filter " + filter.getClass());

                        // Each image gets its own clone, so state a filter sets while running
                        // stays off the registered instance. If cloning fails before a new
                        // instance is assigned, the registered filter itself runs.
                        clone = filter;
                        try {
                            if (filter instanceof Cloneable) {
                                // Shallow copy through Object.clone rather than the filter's own clone method
                                cloneMethod = Object.class.getDeclaredMethod("clone");   //$NON-NLS-1$
                                cloneMethod.setAccessible(true);
                                clone = (JAFilter) cloneMethod.invoke(filter);
                                MileNix.logger.finest(filter.getClass() + " cloned with Object.clone");
                            } else {
                                // A filter that is not Cloneable needs a public no-argument
                                // constructor. Its bean properties are then copied onto the fresh
                                // instance.
                                clone = filter.getClass().getDeclaredConstructor().newInstance();
                                BeanBinder.cloneProperties(filter, clone);
                            }
                        } catch (Exception ex) {
                            System.err.println("Error cloning filter " + filter.getClass());
                            ex.printStackTrace(System.err);
                        }
                        // If filter() throws, im is not reassigned. The next filter works on the
                        // image as it was before the failing one.
                        im = clone.filter(im, local);
                    }
                }
            } catch (RuntimeException ex) {
                System.err.println("Error applying filter '" + node.getFilter().getClass() + " to image " + ao.getName() + ":");
                ex.printStackTrace();
            }
        }
        return im;
    }

    /**
     * Two exclusion sources are checked. The "excludedFilters" set must match the fully qualified
     * class name exactly. The "excludeFilters" user variable only needs a substring of it.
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
                // Tokens split on a comma or space, with one optional whitespace on either side.
                // For example, "Watermark, Sharpen" yields "Watermark" and "Sharpen", and
                // "Watermark" excludes a class named x.WatermarkFilter. An empty token, such as
                // two adjacent commas produce, is contained in every class name.
                for (String name : excludeFilter.split("\\s?[, ]\\s?")) {
                    if (filter.getClass().getName().contains(name))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Predicts the output size of a stage without rendering, in the same order as processFilters:
     * renderer first, then registered filters. Unlike processFilters, it writes "stage" and
     * "scale" straight into the caller's vars. Only filters implementing ModifiesSize are assumed
     * to change the size.
     */
    Dimension getFilteredSize(FilterRenderer fr, Variant variant, Dimension size, Scope vars, int stage) {
        vars.put("stage", Integer.valueOf(stage));
        // Includes the variant's scale, whereas processFilters takes the scale as a parameter.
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

    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        MileNix.logger.finest(e.msg);
        if (albumBeanListeners == null)
            return;
        
        @SuppressWarnings("unchecked")
        ArrayList<AlbumBeanListener> listeners = albumBeanListeners;
        // Listeners must not add or remove listeners during the callback. The ArrayList iterator
        // would throw ConcurrentModificationException.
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

    @Override
	public void setStyle(String newStyle) {
        // The suffix check ignores case. "Dark" becomes "Dark.css", while "Dark.CSS" is kept as
        // is.
        if (!newStyle.toLowerCase().endsWith(".css")) {
            newStyle += ".css";
        }
        style = newStyle;
        // Without a frame, a matching styles/<name>.jap in the skin directory is applied as
        // properties. This must follow setSkin, since it reads skinDir.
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
        // Stored trimmed. A null name throws.
        indexPageName = newIndexPageName.trim();
    }
    public String getIndexPageName() {
        return indexPageName;
    }
	public boolean isUrlEncode() { return urlEncode; }
	public void setUrlEncode(boolean b) {
        // Ignored
    }

    /**
     * Unrecognised names fall back to OrderBySimpleName. Any custom comparator is dropped, so call
     * setCustomImageOrdering after this, not before.
     */
    public void setImageOrdering(String newImageOrdering) {
        switch (newImageOrdering) {
            case "OrderByDate":
                imageOrdering = "OrderByDate";
                break;
            case "OrderByAddedDate":
                imageOrdering = "OrderByAddedDate";
                break;
            case "OrderByCameraDate":
                imageOrdering = "OrderByCameraDate";
                break;
            case "OrderByName":
                imageOrdering = "OrderByName";
                break;
            default:
                imageOrdering = "OrderBySimpleName";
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
        // Trimmed on read, while the stored value keeps its whitespace.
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
    public void setWidgetInjection(boolean newWidgetInjection) {
		// Injection can only be switched off while the license is valid. Otherwise it is forced
		// on.
		widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
	}
	public boolean isWidgetInjection() {
		return widgetInjection;
	}
    public void setExcludeBacklinks(boolean newExcludeBacklinks) {
        excludeBacklinks = newExcludeBacklinks;
    }
    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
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
		// Unrecognised values fall back to LinkScaled.
		switch (newImageLinking) {
			case "LinkOriginalsViaScaled":
				imageLinking = "LinkOriginalsViaScaled";
				break;

			case "LinkOriginals":
				imageLinking = "LinkOriginals";
				break;

			case "LinkScaled":
				imageLinking = "LinkScaled";
				break;

			default:
				imageLinking = "LinkScaled";
				break;
		}
    }

	public String getImageLinking() {
        return imageLinking;
    }

    /**
     * A per-object useOriginal overrides everything and excludes the original. Otherwise, the
     * global linking mode or a per-object includeOriginal flag includes it.
     */
    private boolean includeOriginal(AlbumObject ao) {
        if (Boolean.TRUE.equals(ao.getVars().get("useOriginal")))
            return false;
        return imageLinking.equals("LinkOriginals") || imageLinking.equals("LinkOriginalsViaScaled")
                || Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
    }

	/**
	 * Per-scope overrides: useOriginal forces LinkOriginals. includeOriginal only upgrades
	 * LinkScaled to LinkOriginalsViaScaled and must hold a Boolean, or the cast throws. With null
	 * vars, the global setting is returned.
	 */
	String getImageLinking(Scope vars) {
		if (vars != null && Boolean.TRUE.equals(vars.get("useOriginal")))
			return "LinkOriginals";
		Boolean b= (vars != null ? (Boolean) vars.get("includeOriginal") : null);
		if (b!=null && b && imageLinking.equals("LinkScaled"))
			return "LinkOriginalsViaScaled";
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
     * Order matters here. skinDir is set first because srcResDir, skinProperties and the script
     * lookup are all derived from it.
     */
    @Override public void setSkin(String newSkin) {
        if (newSkin == null)
            throw new IllegalArgumentException("Passing null as skin name");
        // After setting the same skin twice, lastSkin equals skin. The final property change then
        // fires no event.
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

        // Only without a frame are skin defaults applied. context must already be set, or this
        // throws.
        if (context.getFrame() == null) {
            try {
                Properties props = new Properties();

                File settingsFile = new File(skinDir, "headless-settings.jap");
                if (settingsFile.exists()) {
                    MileNix.logger.fine("Preparing album engine with settings from " + settingsFile);
                    FileInputStream fis = new FileInputStream(settingsFile);
                    props.load(fis);
                    fis.close();
                }

                // Loaded after the headless settings, so keys present in both files take the hints
                // value.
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

    public void setPageExtension(String newPageExtension) {
        // The '.' check runs before trimming. ".htm" is accepted and "htm" is rejected.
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
}
