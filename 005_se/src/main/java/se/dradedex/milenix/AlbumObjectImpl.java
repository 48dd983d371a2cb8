/*
 * Models one file or folder of an album as a node in a tree of parent links, and answers the
 * album's questions about it: name, comment, title, rating, flag, keywords, GPS position,
 * orientation, thumbnail and the place of children in a folder. Per-object settings go to a
 * properties store and, when the configuration allows, into XMP data as well; reads prefer XMP
 * when the engine reads it, then the properties, then metadata embedded in the file. Folder-level
 * data is kept in control files: a comments map keyed by child name, and a meta map with keys such
 * as descript and folderIcon. Costly data (metadata, properties, XMP, comments map, renderer) is
 * held through soft references and rebuilt on demand. Most changing operations record an undo edit
 * with the factory's notifier and then fire a property change to the registered listeners.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.sun.jna.platform.FileUtils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.script.ScriptException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.filters.CropFilter;
import net.milenix.undo.UndoRedoException;
import net.milenix.undo.UndoableDeleteEdit;
import net.milenix.undo.UndoableMoveEdit;
import net.milenix.undo.UndoableNamedEdit;
import net.milenix.views.View;

import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.io.Cached;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.JPEGUtil;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;

/**
 * Subclasses supply getNameMap and the child list operations; the name map is keyed by lowercase
 * child name, which is what makes getChild and containsName case-insensitive.
 */
public abstract class AlbumObjectImpl implements AlbumObject, Serializable {

    public static final String WEBLOCATION_EXTENSION = ".webloc";
    
    /**
     * Splits on a comma followed by at most one whitespace character, the same rule
     * normalizeKeywords uses, so "a, b" and "a,b" both give a and b, while "a,  b" keeps a leading
     * space on the second entry.
     */
    private final Pattern keywordSeparator = Pattern.compile(",\\s?");
    
    /**
     * Drops empty entries and rejoins the rest with ", ": "a,, b" splits into a, "" and b and
     * becomes "a, b"; a string of only commas becomes "". The argument must not be null.
     */
    private static String normalizeKeywords(String keywords) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String kw : keywords.split(",\\s?")) {
            if (kw.length() > 0) {
                sb.append(sep);
                sb.append(kw);
                sep = ", ";
            }
        }
        return sb.toString();
    }
    
    /**
     * Remembers one rendered icon together with the bounds and crop flag it was made for, so a
     * request with other bounds or another flag misses instead of reusing a wrongly sized icon.
     */
    public static class ThumbnailCache {
        
        ImageIcon icon;
        Dimension bounds;
        boolean cropToBounds;
        
        void update(ImageIcon icon, Dimension bounds, boolean cropToBounds) {
            this.icon = icon;
            this.bounds = bounds;
            this.cropToBounds = cropToBounds;
        }
        
        ImageIcon getIcon(Dimension bounds, boolean cropToBounds) {
            // Bounds are compared with equals, so a different Dimension object with the same width
            // and height still hits.
            if (icon != null && this.bounds.equals(bounds) && this.cropToBounds == cropToBounds) {
                return icon;
            } else {
                return null;
            }
        }
        
        /**
         * Only the icon is dropped; a null icon alone makes getIcon miss, so the stale bounds and
         * flag left behind do no harm.
         */
        void clear() {
            icon = null;
        }
    }
    
    public static final String ALBUMFILES_FILE_NAME = "albumfiles.txt";

    public static final String MILENIX_FOLDER_NAME = ".milenix";

    public static final String SKIN_TEMPLATES_DIR = "$SKIN_TEMPLATES_DIR";

    /**
     * Target box for thumbnails made by scaling the full image when no thumbnail file or embedded
     * thumbnail can be used.
     */
    public static final Dimension THUMBNAIL_DIMENSION = new Dimension(160, 160);
    
    public static final String CACHE_FOLDER = "cache";
    
    private static final ImageIcon folderIcon;
    private static final ImageIcon playIcon = (ImageIcon) Icons.get("play-30");
    /**
     * Drawn centered over a folder's chosen thumbnail in getRepresentingIcon so folder icons stay
     * recognizable as folders.
     */
    private static final ImageIcon faintFolderIcon;
    private static final Icon brokenLinkIcon = Icons.get("broken_link");
    private static final Icon brokenImageIcon = Icons.get("broken_image");
    private static final ImageIcon weblocIcon = (ImageIcon) Icons.get("weblocation");
    
    static {
        // Both folder images are resolved against the package of MileNixObject rather than this
        // class.
        folderIcon = new ImageIcon(MileNixObject.class.getResource("images/folder_closed.png"));
        faintFolderIcon = new ImageIcon(MileNixObject.class.getResource("images/folder_closed_faint.png"));
    }
    
    /**
     * Order matters: getTransferData treats index 0 as this object itself and index 1 as a
     * one-element file array.
     */
    private static final DataFlavor[] flavors = new DataFlavor[]{AlbumObject.albumObjectFlavor,
        DataFlavor.javaFileListFlavor};

    /**
     * Transient; readObject takes it from the application context after deserialization, and
     * setFile reads it, so it must be set before setFile runs.
     */
    transient AlbumObjectFactory factory;
    private transient AlbumObject parent;
    /**
     * May be a LinkFile, an album entry whose getLink().getParentFile() acts as its album folder,
     * or a CachedFile; isLink, ensureUncached and getAlbumParentFile depend on its runtime type.
     */
    File file;
    /**
     * Cached result of file.isDirectory(); setFile refreshes it, so a later change on disk is not
     * noticed until the file is set again.
     */
    private Boolean isFolder;
    long whenAdded;
    String webSafeName; // null if identical to Name, otherwise value used on web pages
    String comment = null;
    /**
     * Time of the last markAsClean call, set after this object writes its folder control files or
     * hands its parent a child list.
     */
    private long lastRefreshed;
    boolean included = true; // Whether included in album or not
    /**
     * Metadata, properties and XMP data are each held softly and rebuilt by their getters when the
     * garbage collector has cleared them.
     */
    private transient SoftReference<AlbumObjectMetadata> metadata;
    transient SoftReference<AlbumObjectProperties> properties;
    transient SoftReference<XmpManager> xmpProperties;
    // Only used for text comments. Comments stored in meta-data is fetched as needed.
    private transient SoftReference<Map<String, String>> commentsCache;
    // Thumbnail related
    protected AlbumObject representingAlbumObject;
    protected WeakPropertyChangeSupport changeSupport;
    transient AlbumObjectOrderer orderer;
    protected transient ThumbnailCache thumbnailCache = new ThumbnailCache();
    /**
     * getVars returns this field after asking the engine to register variables, so it is only
     * non-null once a scope has been stored through setVars.
     */
    private transient Scope vars;

    /**
     * Filled on the first getImageInfo call that finds an image; invalidate does not reset it.
     */
    private transient FileFilters.BasicImageInfo imageInfo;
    /**
     * Used only on folder instances; file instances ask their parent folder through
     * getCachedVersion.
     */
    private transient Map<File, File> fileCache;

    /**
     * Maps a file under this folder's .milenix directory to its CachedFile entry, or returns f
     * itself when the factory does not cache. Non-folders ask their parent folder. The map is
     * filled once from the .milenix listing on the first call. Afterwards any file not in that
     * listing gives null, so callers must check for null.
     */
    private synchronized File getCachedVersion(File f) {
        if (!factory.isCached()) {
            return f;
        }
        if (!isFolder()) {
            // A non-folder without a parent has no folder listing to consult, so the file is
            // returned unmapped.
            AlbumObjectImpl folder = (AlbumObjectImpl)getParent();
            if (folder != null) {
                return folder.getCachedVersion(f);
            } else {
                return f;
            }
        }
        // Built once under the method's lock; files added to the control folder later are not
        // picked up by this map.
        if (fileCache == null) {
            fileCache = new HashMap<File, File>();
            File mileNixFolder = new File(file, MILENIX_FOLDER_NAME);
            CachedFile[] files = CachedFile.listFiles(mileNixFolder);
            if (files != null) {
                for (CachedFile cached : files) {
                    // Each entry is its own key and value, so a lookup with an equal File hands
                    // back the listed CachedFile instance.
                    fileCache.put(cached, cached);
                }
            }
        }
        return fileCache.get(f);
    }

    /**
     * Keeps one renderer per object while memory allows; invalidate drops the reference so the
     * next call builds a fresh renderer for the current file.
     */
    @Override
    public ImageRenderer getRenderer() throws IOException{
        ImageRenderer ir = null;
        if (imageRenderer != null) {
            ir = imageRenderer.get();
        }
        if (ir == null) {
            ir = new ImageRenderer(this);
            imageRenderer = new SoftReference<ImageRenderer>(ir);
        }
        return ir;
    }
    
    /**
     * Drops metadata, the comments map and the renderer; properties, XMP data, orientation,
     * category, image info and the icon cache are kept and must be reset separately where they
     * depend on the file.
     */
    @Override
    public void invalidate() {
        metadata = null;
        commentsCache = null;
        imageRenderer = null;
    }

    /**
     * Copies the image into a new one of the requested type by drawing it, then calls flush on the
     * source to release its cached resources; used to get an ARGB image before image tools run.
     */
    private BufferedImage cloneBufferedImage(BufferedImage old, int newType) {
        int iw = old.getWidth();
        int ih = old.getHeight();
        BufferedImage bi = new BufferedImage(iw, ih, newType);
        Graphics2D g = bi.createGraphics();
        g.drawImage(old, 0, 0, null);
        g.dispose();
        old.flush();
        return bi;
    }

    /**
     * Pads but never scales: a 120x90 image with a 160x160 minimum becomes 160x160 with the
     * original drawn at (20,35) on a transparent background, while an image at least as large as
     * the minimum is returned as is.
     */
    private BufferedImage ensureMinimumSize(BufferedImage old, Dimension minSize) {
        if (old.getWidth() >= minSize.width && old.getHeight() >= minSize.height) {
            return old;
        } else {
            BufferedImage im = new BufferedImage(Math.max(minSize.width, old.getWidth()),
                                                 Math.max(minSize.height, old.getHeight()),
                                                 BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.drawImage(old, (im.getWidth() - old.getWidth()) / 2, (im.getHeight() - old.getHeight()) / 2, null);
            g.dispose();
            return im;
        }
    }

    /**
     * Constructor used internally. This does not add the abstract model to the parent abstract model.
     */
    AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
        // Parent and factory must be assigned before setFile, which reads factory.isCached().
        this.parent = parent;
        this.factory = factory;
        setFile(file);

        // Only folders get an orderer at construction; readObject gives every deserialized object
        // one.
        if (isFolder()) {
            orderer = new AlbumObjectOrderer(this);
        }
    }

    /**
     * getVars compares the file with this value and, on a match, returns a new scope over the
     * engine's global variables without registering anything.
     */
    private static final File NO_FILE = new File("");
    /**
     * Holds the forwarding listener most recently attached to the properties store by
     * getProperties.
     */
    private transient PropertyChangeListener propertyChangeListener;

    /**
     * Every file change goes through here so isFolder and webSafeName stay in step with the file;
     * callers that replace the file also call invalidate where cached data depends on it.
     */
    private void setFile(File f) {
        this.file = f;
        this.isFolder = f.isDirectory();
        // With caching off in the factory, a folder File that implements Cached has caching
        // switched off through setCacheing(false).
        if (!factory.isCached() && isFolder && f instanceof Cached) {
            ((Cached)f).setCacheing(false);
        }
        // webSafeName is stored only when it differs from the plain name, so getWebName falls back
        // to getName otherwise.
        String safe = IO.webSafe(file.getName());
        if (!safe.equals(file.getName())) {
            webSafeName = safe;
        } else {
            webSafeName = null;
        }
    }

    /**
     * True only for a non-null string with at least one non-blank character; a value of spaces
     * counts as absent.
     */
    private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * getChild tolerates a null map and treats the child as absent; containsName and add use the
     * map directly.
     */
    protected abstract Map<String, AlbumObject> getNameMap();
    
    /**
     * Reads size information from the representing image file, else from the icon file for this
     * file type; when neither exists the field stays null and the lookup is retried on the next
     * call.
     */
    @Override
    public FileFilters.BasicImageInfo getImageInfo() throws IOException {
        if (imageInfo == null) {
            File rep = getRepresentingImageFile();
            if (rep == null) {
                rep = FileFilters.getIconFor(file, getEngine());
            }
            if (rep != null) {
                imageInfo = FileFilters.getBasicImageInfo(rep);
            }
        }
        return imageInfo;
    }

    /**
     * Swaps width and height for rotated orientations: a 4000x3000 image whose orientation is
     * rotated reports 3000x4000. Null when no image information is found.
     */
    @Override
    public Dimension getSize() throws IOException {
        FileFilters.BasicImageInfo ii = getImageInfo();
        if (ii != null) {
            Orientation o = getOrientation();
            if (o.isRotated()) {
                return new Dimension(ii.getSize().height, ii.getSize().width);
            } else {
                return ii.getSize();
            }
        } else return null;
    }

    @Override
    public TreeCollection getDescendants() {
        return new TreeCollection(this);
    }

    /**
     * Orders by exact name with String.compareTo, so case matters: "B" sorts before "a".
     */
    @Override
    public int compareTo(AlbumObject o) {
        return getName().compareTo(o.getName());
    }

    /**
     * EnumSet.of needs the first option, so at least one option is always given.
     */
    @Override
    public TreeCollection getDescendants(IncludeOption opt, IncludeOption... opts) {
        EnumSet<IncludeOption> optSet = EnumSet.of(opt, opts);
        return new TreeCollection(this, optSet);
    }

    /**
     * Follows the folder's folderIcon property: a relative path resolves among this folder's
     * descendants, an absolute one through the factory, and a folder found there is searched in
     * turn with the same alreadyVisited set so cycles end. Returns null when the key is blank, a
     * relative path names no child, or the properties cannot be read.
     */
    private static AlbumObject doGetRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon, Set<File> alreadyVisited) {
        try {
            Map props = AlbumBean.getFolderProperties(ao.getFile());
            String folderIconPath = (String)props.get("folderIcon");
            if (!exists(folderIconPath)) {
                return null;
            }
            AlbumObject child = ao.getChild(folderIconPath);
            if (child == null) {
                File f = new File(folderIconPath);
                // A relative path that names no child is given up on rather than resolved against
                // the working directory.
                if (!f.isAbsolute()) {
                    return null;
                }
                child = ((AlbumObjectImpl)ao).factory.createInstance(f);
            }
            if (!child.isFolder()) {
                return child;
            } else {
                return getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The result is kept in representingAlbumObject; a null result is not kept, so the lookup runs
     * again on each call until something is found. For folders the engine setting decides whether
     * the first suitable image is used when no folderIcon is set.
     */
    @Override
    public AlbumObject getRepresentingAlbumObject() {
        if (representingAlbumObject == null) {
            if (isFolder()) {
                representingAlbumObject = getRepresentingAlbumObject(this, factory.engine.isUseThumbForFolderIcon());
                // A folder's chosen object may itself not be a displayable image, for example a
                // video; then its own representative is used when it has one.
                if (representingAlbumObject != null && !representingAlbumObject.isDisplayableImage()) {
                    AlbumObject rep2 = representingAlbumObject.getRepresentingAlbumObject();
                    if (rep2 != null) {
                        representingAlbumObject = rep2;
                    }
                }
            } else {
                // A file is represented by a separate thumb file only when that file differs from
                // it and exists.
                File thumbFile = IO.thumbFile(file);

                if (!file.equals(thumbFile) && thumbFile.exists()) {
                    representingAlbumObject = factory.createInstance(thumbFile);
                }
            }
        }
        return representingAlbumObject;
    }
    
    /**
     * Unlike the no-argument form, nothing is cached, and force replaces the engine setting as the
     * flag that allows falling back to the first image found.
     */
    @Override
    public AlbumObject getRepresentingAlbumObject(boolean force) {
        AlbumObject rep = getRepresentingAlbumObject(this, force);
        if (rep!=null && !rep.isDisplayableImage()) {
            AlbumObject rep2 = rep.getRepresentingAlbumObject();
            if (rep2 != null) {
                rep = rep2;
            }
        }
        return rep;
    }

    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao,
                                                          boolean useThumbForFolderIcon) {
        return getRepresentingAlbumObject(ao, useThumbForFolderIcon, new HashSet<File>());
    }

    /**
     * Each file is visited at most once per top-level lookup; meeting one again means a folderIcon
     * chain loops back, and the branch yields null instead of recursing forever.
     */
    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao,
                                                          boolean useThumbForFolderIcon,
                                                          Set<File> alreadyVisited) {
        if (alreadyVisited.contains(ao.getFile())) {
            System.err.println("Circular folder link detected when entering " + ao.getFile());
            return null; // To avoid endless loops when infinite circular folder where folder A links to folder B, folder B links to folder A..
        }
        alreadyVisited.add(ao.getFile());
        AlbumObject rep = doGetRepresentingAlbumObject(ao, useThumbForFolderIcon, alreadyVisited);
        if (rep != null) {
            return rep;
        } else if (useThumbForFolderIcon && ao.isFolder()) {
            try {
                // Fallback order: first this folder's own included non-folder children with a
                // displayable image, in list order; only then each subfolder, depth-first in list
                // order, whether or not the subfolder is included.
                List<AlbumObject> children = ao.getChildren();
                for (AlbumObject child : children) { // search first level breadth first
                    if (child.isIncluded() && !child.isFolder()) {
                        if (child.hasDisplayableImage()) {
                            return child;
                        }
                    }
                }
                for (AlbumObject child : children) { // search each folder's first level breadth first
                    if (child.isFolder()) {
                        rep = getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
                        if (rep != null) {
                            return rep;
                        }
                    }
                }
            } catch (Exception ex) {
                return null;
            }
        }
        return rep;
    }

    @Override
    public AlbumObject getParent() {
        return parent;
    }

    @Override
    public File getFile() {
        return file;
    }

    /**
     * Latest of the file's time and, when present, its property file's time; folders also count
     * their meta, albumfiles and comments control files. File.lastModified gives 0 for a missing
     * file, so absent control files never lower the result.
     */
    @Override
    public long getLastModified() {
        long last = file.lastModified();
        // getCachedVersion can return null when caching is on and the property file is not in the
        // folder's listing; then only the file's own time counts.
        File propFile = getCachedVersion(AlbumObjectProperties.getPropertyFile(this.file));
        if (propFile != null) {
            last = Math.max(propFile.lastModified(), last);
        }
        if (isFolder()) {
            File metaFile = ControlFiles.meta(file);
            last = Math.max(metaFile.lastModified(), last);
            File albumFilesFile = ControlFiles.albumfiles(file);
            last = Math.max(albumFilesFile.lastModified(), last);
            File commentsFile = ControlFiles.comments(file);
            last = Math.max(commentsFile.lastModified(), last);
        }
        return last;
    }

    /**
     * Sets the file and its property file to the same time; a property file that no longer exists
     * is skipped. The event's old value is the combined time from getLastModified, not the file's
     * own time.
     */
    @Override
    public void setLastModified(long lastModified) throws IOException {
        long oldLastModified = getLastModified();
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(lastModified));
        File propFile = getCachedVersion(AlbumObjectProperties.getPropertyFile(this.file));
        if (propFile != null) {
            try {
                Files.setLastModifiedTime(propFile.toPath(), FileTime.fromMillis(lastModified));
            } catch (NoSuchFileException ignore) { }
        }
        firePropertyChange("lastModified", oldLastModified, lastModified);
    }

    @Override
    public long getWhenAdded() {
        return whenAdded;
    }

    /**
     * After the field changes, the parent's current child list is passed back to setChildren, so
     * whatever setChildren does with the children sees the new date.
     */
    @Override
    public void setWhenAdded(long whenAdded) throws IOException {
        long oldWhenAdded = this.whenAdded;
        this.whenAdded = whenAdded;
        if (parent != null) {
            parent.setChildren(parent.getChildren());
        }
        firePropertyChange("whenAdded", oldWhenAdded, whenAdded);
    }

    public long getLastRefreshed() {
        return lastRefreshed;
    }

    @Override
    public Image loadImage() throws IOException {
        return loadImage(false, null);
    }

    /**
     * Returns null for objects without a displayable image. With fast loading a subsampling factor
     * is derived from the image information and the requested size; RAW files use the object's own
     * decoding settings, else the engine's; the stored orientation is applied last.
     */
    @Override
    public Image loadImage(boolean useFastLoading, Dimension imageDim) throws IOException {
        if (!hasDisplayableImage()) {
            return null;
        } else {
            int subsampling = 1;
            if (useFastLoading) {
                subsampling = FileFilters.calculateSubsamplingByScale(getImageInfo(), imageDim);
            }
            BufferedImage im = FileFilters.loadImage(getRepresentingImageFile(),
                                                     subsampling,
                                                     getImageInfo().isRaw() ?
                                                     (ImageReadParam)getProperties().get("imageReadParam", factory.engine.getRawParam()) :
                                                     null);
            return GenericRotationSupport.adjustOrientation(im, this);
        }
    }

    @Override
    public AlbumObjectFactory getFactory() {
        return factory;
    }

    @Override
    public AlbumBean getEngine() {
        return factory.engine;
    }

    /**
     * For flipped orientations the direction of the orientation cycle is reversed, which is why
     * the two rotate methods swap next and previous in that case.
     */
    @Override
    public void rotateLeft() throws FileNotFoundException {
        if (getOrientation().isFlipped()) {
            setOrientation(getOrientation().previous());
        } else {
            setOrientation(getOrientation().next());
        }
    }

    @Override
    public void rotateRight() throws FileNotFoundException {
        if (getOrientation().isFlipped()) {
            setOrientation(getOrientation().next());
        } else {
            setOrientation(getOrientation().previous());
        }
    }

    /**
     * Cached by getOrientation and replaced by setOrientation; invalidate does not reset it.
     */
    private transient Orientation orientation;

    /**
     * Taken from the representing object when one exists, such as a folder's chosen image or a
     * file's separate thumb file, else from this object itself.
     */
    @Override
    public Orientation getOrientation() {
        if (orientation == null) {
            AlbumObject rep = getRepresentingAlbumObject();
            if (rep == null) {
                rep = this;
            }
            orientation = GenericRotationSupport.getOrientation(rep);
        }
        return orientation;
    }

    /**
     * Replaces a CachedFile with the File it returns from toFile; other files stay as they are.
     * Unlike setFile, isFolder and webSafeName are not recomputed.
     */
    private void ensureUncached() {
        if (file instanceof CachedFile) {
            file = ((CachedFile)file).toFile();
        }
    }

    /**
     * Order of steps: the icon cache is cleared, the old orientation is read before writing, and
     * metadata is dropped and read again right after the write so cached metadata matches the new
     * orientation. Undo and redo both call back into this method with the captured values.
     */
    @Override
    public void setOrientation(Orientation o) throws FileNotFoundException {
        thumbnailCache.clear();
        final Orientation old = getOrientation();
        GenericRotationSupport.setOrientation(o, this);
        ensureUncached();
        orientation = o;
        metadata = null;
        getMetadata();
        factory.getUndoNotifier().undoableEditHappened(this,
                                                       Msg.get("edit.rotate"),
                                                       () -> setOrientation(old),
                                                       () -> setOrientation(o));
        firePropertyChange("orientation", old, o);
    }

    @Override
    public boolean isIncludeOriginal() {
        return getProperties().get("includeOriginal", Boolean.FALSE);
    }

    @Override
    public void setIncludeOriginal(boolean includeOriginal) throws FileNotFoundException {
        AlbumObjectProperties props = getProperties();
        props.put("includeOriginal", includeOriginal);
        props.store();
    }

    /**
     * The RAW decoding settings of this image: its own, else the engine's.
     */
    public RAWImageReadParam getRAWSettings() {
        return (RAWImageReadParam)getProperties().get(AlbumObjectProperties.IMAGE_READ_PARAM, factory.engine.getRawParam());
    }

    /**
     * Stores RAW decoding settings for this image; null removes them, so the engine's apply.
     */
    public void setRAWSettings(RAWImageReadParam param) throws FileNotFoundException {
        AlbumObjectProperties props = getProperties();
        if (param == null) {
            props.remove(AlbumObjectProperties.IMAGE_READ_PARAM);
        } else {
            props.put(AlbumObjectProperties.IMAGE_READ_PARAM, param);
        }
        props.store();
    }

    /**
     * True when this object is the one its folder names as folder thumbnail ("folderIcon"), before
     * a folder named there is followed to its own thumbnail.
     */
    public boolean isClosestRepObject() {
        if (parent == null) {
            return false;
        }
        try {
            String folderIconPath = (String)AlbumBean.getFolderProperties(parent.getFile()).get("folderIcon");
            if (!exists(folderIconPath)) {
                return false;
            }
            AlbumObject child = parent.getChild(folderIconPath);
            // When the folderIcon path names no child it is compared as a plain File, which
            // matches this object only for an equal path.
            File repFile = child != null ? child.getFile() : new File(folderIconPath);
            return repFile.equals(file);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public boolean isUseOriginal() {
        return getProperties().get("useOriginal", Boolean.FALSE);
    }

    @Override
    public void setUseOriginal(boolean use) throws FileNotFoundException {
        AlbumObjectProperties props = getProperties();
        props.put("useOriginal", use);
        props.store();
    }

    /**
     * The parent is marked clean before its children are read; the removal uses equals, which
     * compares names.
     */
    private void deleteFromParent() throws IOException {
        AlbumObjectImpl pao = (AlbumObjectImpl)parent;
        if (pao != null) {
            pao.markAsClean();
            List<AlbumObject> parentChildren = pao.getChildren();
            parentChildren.remove(this);
            pao.setChildren(parentChildren);
        }
    }

    /**
     * True when the folder contains nothing besides .milenix, .DS_Store and THUMBS.DB. The names
     * must match exactly.
     */
    private static boolean isSafeToDelete(File dir) {
        return dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File f) {
                switch (f.getName()) {
                case MILENIX_FOLDER_NAME:
                case ".DS_Store":
                case "THUMBS.DB":
                    return false;
                }
                return true;
            }
        }).length == 0;
    }
        
    /**
     * Steps: drop the text comment, then for a real file or folder either delete an almost empty
     * folder directly, the only case that records an undo edit, or move it to the system trash,
     * falling back to plain deletion when that fails. A link loses only its album entry and its
     * target is untouched. The property file, cached thumbnail and synchronized copies go next,
     * and the object leaves its parent's child list last.
     */
    @Override
    public void delete() throws IOException, PermissionException {
        UndoableEdit deleteEdit = null;
        if (parent != null && !isFolder()) {
            // Done first, while this name is still in the parent's comments map.
            setClassicComment(null); // Remove this object's text comment
        }
        if (!isLink()) {

            // Delete file or folder
            if (isFolder && isSafeToDelete(file)) {
                // Made before the folder is removed, while its state can still be captured.
                deleteEdit = new UndoableDeleteEdit(this);
                deleteFolderSafely(file);
            } else {
                try {
                    FileUtils fu = FileUtils.getInstance();
                    fu.moveToTrash(new File[]{file});
                } catch (IOException t) {
                    if (isFolder()) {
                        if (!isSafeToDelete(file)) {
                            throw new PermissionException(Msg.get("edit.folderNotEmptyError", getName()));
                        }
                        deleteFolderSafely(file);
                    } else {
                        file.delete();
                        IO.thumbFile(file).delete();
                    }
                }
            }
            
            // Delete thumbnail if exists
           File thumbFile = IO.thumbFile(file);
           if (thumbFile.exists()) {
               thumbFile.delete();
            }
        }

        // Delete property file
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        // Runs for links as well, so a link's album data is removed with it.
        if (propFile.exists()) {
            propFile.delete();
        }
        File cachedThumbnailFile = getCachedThumbnailFile(file);
        if (cachedThumbnailFile.exists()) {
            cachedThumbnailFile.delete();
        }
        // Delete from all places in the album structure
        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        // Removes the object from every place the synchronizer tracks, beyond its own folder.
        albumSynchronizer.delete(this);

        deleteFromParent();
        if (deleteEdit != null) {
            factory.getUndoNotifier().undoableEditHappened(this, deleteEdit);
        }
    }

    /**
     * Clears the album's control folder and the two system files, then removes the folder; a
     * failed delete counts as an error only when the folder still exists afterwards.
     */
    private static void deleteFolderSafely(File folder) throws PermissionException {
        // First delete .milenix
        File milenixFolder = new File(folder, MILENIX_FOLDER_NAME);
        if(milenixFolder.exists()) {
            deleteDirRecursively(milenixFolder);
        }
        File dsStore = new File(folder, ".DS_Store");
        dsStore.delete();
        File thumbsDb = new File(folder, "THUMBS.DB");
        thumbsDb.delete();

        // Then delete folder
        if (!folder.delete()) {
            if (folder.exists()) {
                throw new PermissionException(Msg.get("edit.folderNotEmptyError", folder.getName()));
            }
        }
    }

    /**
     * LinkFile entries that report as directories are not recursed into; delete is called on them
     * directly. Results of delete are not checked.
     */
    private static void deleteDirRecursively(File dir) {
        for (File f : CachedFile.listFiles(dir)) {
            if (f.isDirectory() && !(f instanceof LinkFile)) {
                deleteDirRecursively(f);
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * A file asks its parent folder, after adding its own extension when the suggestion has none.
     * A folder first tries the suggestion itself, then base + "-" + i with the extension re-added,
     * for i = 1, 2 and so on, until containsName reports the name free; names are compared
     * case-insensitively.
     */
    @Override
    public String getUniqueName(String suggestedName) {
        if (!isFolder()) {
            if (IO.extensionOf(suggestedName).length() == 0) {
                suggestedName = suggestedName + "." + IO.extensionOf(getName());
            }
            return getParent().getUniqueName(suggestedName);
        } else {
            String base = IO.baseName(suggestedName);
            String ext = IO.extensionOf(suggestedName);
            if (ext.length() > 0) {
                ext = "." + ext;
            }
            String name = suggestedName;

            int i = 1;
            while (containsName(name)) {
                name = base + "-" + i + ext;
                i++;
            }
            return name;
        }
    }

    /**
     * Appends the new folder after all current children.
     */
    @Override
    public AlbumObject createFolder(String suggestedName) throws IOException {
        return createFolder(getChildren(false).size(), suggestedName);
    }

    /**
     * Creates the directory, inserts the new child at index and switches the folder to custom
     * ordering so the chosen position is kept. Undo deletes the folder; redo recreates the
     * directory and re-adds the same object at the same index.
     */
    @Override
    public AlbumObject createFolder(final int index,
                                    String suggestedName) throws IOException {
        final List<AlbumObject> childList = getChildren();
        File folderFile = new File(file, getUniqueName(suggestedName));

        folderFile.mkdir();

        final AlbumObject ao = factory.createInstance(folderFile, this);

        childList.add(index, ao);
        setChildren(childList);

        // Must set ordering to custom
        setOrdering(AlbumObject.Ordering.custom);

        UndoableNamedEdit edit = new UndoableNamedEdit(Msg.get("edit.newFolder")) {

            @Override
            public void doUndo() throws Exception {
                ao.delete();
                fireModelChanged();
            }

            @Override
            public void doRedo() throws Exception {
                ao.getFile().mkdir();
                add(index, ao);
                fireModelChanged();
            }
        };
        factory.getUndoNotifier().undoableEditHappened(this, edit);
        return ao;
    }

    /**
     * Prefers the current skin's own empty-page template and falls back to the copy in the
     * program's system folder.
     */
    @Override
    public AlbumObject createPage(int index, String suggestedName) throws IOException {
        Config config = Config.getConfig();
        File progDir = config.progDir;
        File skinDir = config.chainedSkinsDir.getFile(getEngine().getSkin());
        File templatesDir = new File(skinDir, "templates");
        File original = new File(templatesDir, "empty-page.htt");
        if (!original.exists()) {
            original = new File(progDir, "system/empty-page.htt");
        }
        return createPage(index, suggestedName, original);
    }

    /**
     * The stock empty-page template is copied into the folder as a real file; any other template
     * becomes a LinkFile whose target path starts with the SKIN_TEMPLATES_DIR placeholder. The
     * template's absolute path and an MD5 digest of it are stored in the page's properties.
     */
    @Override
    public AlbumObject createPage(final int index, final String suggestedName, final File original)
        throws IOException {
        final List<AlbumObject> childList = getChildren();

        File pageFile;
        if (original.getName().equals("empty-page.htt")) {
            pageFile = new File(file, getUniqueName(suggestedName));
            IO.copyFile(original, pageFile);
        } else {
            pageFile = new LinkFile(getFile(),
                                    getUniqueName(suggestedName),
                                    new File(SKIN_TEMPLATES_DIR + "/" + original.getName()));
        }
        final AlbumObject ao = factory.createInstance(pageFile, this);

        childList.add(index, ao);
        setChildren(childList);

        // Must set ordering to custom
        setOrdering(AlbumObject.Ordering.custom);

        AlbumObjectProperties props = ao.getProperties();
        props.put("originalPath", original.getAbsolutePath());
        props.put("originalHash", DigestUtil.md5(original));
        props.store();

        UndoableNamedEdit edit = new UndoableNamedEdit(Msg.get("edit.newPage")) {

            @Override
            public void doUndo() throws Exception {
                ao.delete();
                fireModelChanged();
            }

            @Override
            public void doRedo() throws Exception {
                // Redo calls createPage again instead of re-adding the old object, so it builds a
                // new page object, possibly with another unique name.
                createPage(index, suggestedName, original);
                fireModelChanged();
            }
        };
        factory.getUndoNotifier().undoableEditHappened(this, edit);
        return ao;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getWebName() {
        return (webSafeName != null) ? webSafeName : getName();
    }

    /**
     * Renames the specified object if a file with same name does not already exist.
     *
     * @param name
     * @return false if rename failed, otherwise true.
     */
    @Override
    public boolean setName(String name) {
    
        // The trimmed name is used for the rename, while the redo lambda repeats with the
        // untrimmed argument.
        String newName = name.trim();
        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        
        String oldName = file.getName();
        File renamedFile = new File(file.getParentFile(), newName);

        // Files keep their extension: renaming photo.jpg to "summer.png" yields summer.jpg.
        // Extensions compare case-insensitively, so "summer.JPG" is kept as typed.
        if (!isFolder() && !IO.extensionOf(newName).equalsIgnoreCase(IO.extensionOf(file))) {
            newName = IO.baseName(renamedFile) + "." + IO.extensionOf(file);
            renamedFile = new File(renamedFile.getParentFile(), newName);
        }
        
        // Fails on an empty name or one a sibling already uses; a change of case only, such as
        // a.jpg to A.jpg, is allowed because the case-insensitive name map would otherwise report
        // the object's own name as taken.
        if ((getParent() != null && !oldName.equalsIgnoreCase(newName) &&
             getParent().containsName(newName)) || (newName.length() == 0)) {
            return false; // name is taken, can not rename
        }
        
        // A link is renamed by making a new LinkFile in the link's folder that points at the same
        // target.
        if (isLink()) {
            LinkFile lf = (LinkFile)file;
            renamedFile =
                    new LinkFile(lf.getLink().getParentFile(), renamedFile.getName(),
                                 lf.getTarget());
        }

        if (file.renameTo(renamedFile)) {
            // The comment follows the object: it moves from the old name key to the new one in the
            // parent's comments map. The root has no parent, so the engine's album directory is
            // updated instead.
            if (parent != null) {
                setTextFileComment(getComment(),
                                   (AlbumObjectImpl)parent,
                                   (AlbumObjectImpl)parent,
                                   oldName,
                                   newName);
            } else {
                factory.engine.setDirectory(renamedFile.getAbsolutePath()); // Root folder name        
            }
            // The property file and cached thumbnail are renamed alongside, using paths derived
            // from the old file before setFile replaces it.
            File propFile = AlbumObjectProperties.getPropertyFile(file);
            File renamedPropFile = AlbumObjectProperties.getPropertyFile(renamedFile);
            if (propFile.exists()) {
                propFile.renameTo(renamedPropFile);
            }
            File thumbFile = getCachedThumbnailFile(file);
            File renamedThumbFile = getCachedThumbnailFile(renamedFile);
            if (thumbFile.exists()) {
                thumbFile.renameTo(renamedThumbFile);
            }
            // The synchronizer's translated path is read before setFile and again after, so it can
            // move its copy from the old to the new location.
            File fromTranslated = albumSynchronizer.translate(this);
            setFile(renamedFile);
            invalidate();
            File toTranslated = albumSynchronizer.translate(this);
            albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
            try {
                // Marking the parent clean and handing back its own child list refreshes its state
                // for the new name; failures are ignored because the rename on disk has already
                // happened.
                if (parent != null) {
                    ((AlbumObjectImpl)parent).markAsClean();
                    parent.setChildren(parent.getChildren());
                }
            } catch (IOException ex) {
                /* Ignore */
            }

            category = null; // Reset category
            
            // A folder renamed to the engine's resource directory name is hidden automatically and
            // its icon redrawn.
            if (newName.equals(factory.engine.getResourceDirectory())) {
                try {
                    setHidden(true);
                    thumbnailCache.clear();
                } catch (FileNotFoundException ex) {
                    /* Ignore */
                }
            }

            firePropertyChange("name", oldName, newName);
            
            // Undo renames back to oldName; redo repeats with the original argument.
            factory.getUndoNotifier().undoableEditHappened(this,
                                                       Msg.get("edit.renameFile"),
                                                       () -> setName(oldName),
                                                       () -> setName(name));
            
            return true;
        } else {
            return false;
        }
    }

    void markAsClean() {
        lastRefreshed = System.currentTimeMillis();
    } // Mark as unmodified

    /**
     * Look-up order: the cached field; for a folder its descript property, which is then cached;
     * for a file the XMP description when the engine reads XMP, not cached, then the engine's
     * readComment using the parent folder and the file's metadata. A file without a parent returns
     * whatever the field holds, possibly null.
     */
    @Override
    public String getComment() {
        if (comment != null) {
            return comment;
        } else {
            if (isFolder()) {
                try {
                    Map props = getFolderProperties();
                    comment = (String)props.get("descript");
                    return (comment != null) ? comment : "";
                } catch (IOException ex) {
                    return "";
                }
            } else {
                if (factory.engine.isReadXmp()) {
                    XmpManager mgr = getXmpManager();
                    if (mgr != null) {
                        String comment = mgr.getDescription();
                        if (comment != null) {
                            return comment;
                        }
                    }
                }
                AlbumObjectMetadata meta = getMetadata();
                if (parent != null) {
                    comment = factory.engine.readComment(file,
                                                         (AlbumObjectImpl)parent,
                                                         meta.metadata);
                    return comment;
                } else {
                    return comment;
                }
            }
        }
    }

    /**
     * A folder's comment goes into its meta map under descript; a file's goes into its parent's
     * comments map under its own name, where null removes the entry. The field is updated last.
     */
    private void setClassicComment(String newComment) throws IOException {
        if (isFolder()) {
            Map props = getFolderProperties();
            props.put("descript", newComment);
            setFolderProperties(props);
        } else {
            setTextFileComment(newComment,
                               (AlbumObjectImpl)parent,
                               (AlbumObjectImpl)parent,
                               file.getName(),
                               file.getName());
        }
        comment = newComment;
    }

    /**
     * Writes only when the configuration allows XMP writing; XMP library failures are swallowed so
     * the text comment still counts.
     */
    private void setXmpComment(String newComment) throws IOException {
        if (Config.getConfig().isWriteXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    xmpProps.setDescription(newComment);
                    xmpProps.save();
                } catch (XMPException ex) {
                }
            }
        }
    }

    /**
     * The no-change check compares with the cached field, not with getComment, so a first call
     * while the field is null writes even if the stored comment has the same text.
     */
    @Override
    public void setComment(final String newComment) throws IOException {
        final String oldComment = comment;

        if (Objects.equals(newComment, oldComment)) { // Don't do anything if nothing has changed
            return;
        }
        
        setClassicComment(newComment);
        setXmpComment(newComment);

        factory.getUndoNotifier().undoableEditHappened(this, new UndoableNamedEdit(Msg.get("ui.caption")) {

                    @Override
                    public void doUndo() throws Exception {
                        // Undo writes "" in place of a previously null field, since the equality
                        // check treats null and "" as different.
                        setComment((oldComment == null) ? "" :
                                   oldComment);
                    }

                    @Override
                    public void doRedo() throws Exception {
                        setComment(newComment);
                    }
                });

        firePropertyChange("comment", oldComment, newComment);
    }

    /**
     * Look-up order: the XMP title when the engine reads XMP, then the title property, then an
     * IPTC field chosen by the engine's title source (object name or headline); "" when none is
     * found.
     */
    @Override
    public String getTitle() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                String title = xmpProps.getTitle();
                if (title != null) {
                    return title;
                }
            }
        }

        AlbumObjectProperties aop = getProperties();
        String title = (String)aop.get("title");
        if (title == null) {
            AlbumObjectMetadata aoMeta = getMetadata();
            Metadata md = aoMeta.getMetadata();
            if (md != null && md.containsDirectoryOfType(IptcDirectory.class)) {
                IptcDirectory iptc =
                    md.getFirstDirectoryOfType(IptcDirectory.class);
                switch (factory.engine.getTitleSource()) {
                case IPTCObjectName:
                    if (iptc.containsTag(IptcDirectory.TAG_OBJECT_NAME))
                        title = iptc.getString(IptcDirectory.TAG_OBJECT_NAME);
                    break;
                case IPTCHeadline:
                    if (iptc.containsTag(IptcDirectory.TAG_HEADLINE))
                        title = iptc.getString(IptcDirectory.TAG_HEADLINE);
                    break;
                default: break;
                }
            }
        }
        return (title != null)? title : "";
    }

    /**
     * Compares with getTitle, so a title that only comes from XMP or IPTC counts as the old value.
     * XMP is written first when allowed and failures there are ignored; the properties always
     * receive the new title, and the method returns the result of saving them.
     */
    @Override
    public boolean setTitle(final String newTitle) {
        final String oldTitle = getTitle();

        if (!Objects.equals(newTitle, oldTitle)) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager mgr = getXmpManager();
                if (mgr != null) {
                    try {
                        mgr.setTitle(newTitle);
                        mgr.save();
                    }
                    catch (XMPException | IOException e) { }
                }
            }

            AlbumObjectProperties aop = getProperties();
            aop.put("title", newTitle);
            boolean res = aop.save(true);

            factory.getUndoNotifier().undoableEditHappened(this,
                                                       Msg.get("edit.titleLabel"),
                                                       () -> setTitle(oldTitle),
                                                       () -> setTitle(newTitle));

            firePropertyChange("title", oldTitle, newTitle);
            return res;
        }
        return true;
    }

    /**
     * XMP rating first when the engine reads XMP, then the rating property, else 0.
     */
    @Override
    public int getRating() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                Integer rating = xmpProps.getRating();
                if (rating != null) {
                    return rating;
                }
            }
        }
        
        AlbumObjectProperties aop = getProperties();
        Integer r = (Integer)aop.get("rating");
        if (r == null) {
            r = 0;
        }
        return r;
    }

    /**
     * Only a different rating writes; XMP errors are ignored and the properties still get the
     * value. No property change event is fired here.
     */
    @Override
    public void setRating(final int rating) throws FileNotFoundException {
        final int oldRating = getRating();
        if (rating != oldRating) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setRating(rating);
                        xmpProps.save();
                    }
                    catch (XMPException | IOException e) { }
                }
            }

            AlbumObjectProperties aop = getProperties();
            aop.put("rating", rating);
            aop.store(false);
            factory.getUndoNotifier().undoableEditHappened(this,
                                                           Msg.get("ui.ratingToolTip", rating),
                                                           () -> setRating(oldRating),
                                                           () -> setRating(rating));
        }
    }

    /**
     * Properties hold no entry for Flag.NoFlag, so an absent entry reads as NoFlag.
     */
    @Override
    public Flag getFlag() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    // Like the rating, a flag missing from the XMP data is read from the properties
                    Flag flag = xmpProps.getFlag();
                    if (flag != Flag.NoFlag) {
                        return flag;
                    }
                }
                catch (XMPException e) { }
            }
        }
        
        AlbumObjectProperties aop = getProperties();
        Flag flag = (Flag)aop.get("flag");
        return (flag != null) ? flag : Flag.NoFlag;
    }
    
    @Override
    public void setKeywords(String keywordsIn) throws FileNotFoundException {
        
        // Normalized first, so "a,b" and "a, b" both compare equal to a stored "a, b" and cause no
        // write.
        final String keywords = normalizeKeywords(keywordsIn);
        
        final String oldKeywords = getKeywords();

        if (!keywords.equals(oldKeywords)) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setKeywords(keywords);
                        xmpProps.save();
                    } catch (XMPException | IOException e) { }
                }
            }
            AlbumObjectProperties aop = getProperties();
            // An empty keyword string removes the entry rather than storing "".
            if ("".equals(keywords)) {
                aop.remove("keywords");
            } else {
                aop.put("keywords", keywords);
            }
            aop.store(true);
            factory.getUndoNotifier().undoableEditHappened(this,
                                                           Msg.get("edit.keywords"),
                                                           () -> setKeywords(oldKeywords),
                                                           () -> setKeywords(keywords));
                firePropertyChange("keywords", oldKeywords, keywords);
        }
    }

    @Override
    public String getKeywords() {

        String keywords = null;
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    keywords = xmpProps.getKeywords();
                }
                catch (XMPException e) { }
            }
        }
        // A non-null XMP value wins even when empty; only a missing one falls back to the
        // properties.
        if (keywords == null) {
            AlbumObjectProperties aop = getProperties();
            keywords = aop.get("keywords", "");
        }
        return (keywords != null) ? keywords : "";
    }
    
    /**
     * Sorted and without duplicates: "b, a, b" gives {a, b}.
     */
    @Override
    public Set<String> getKeywordSet() {
        Set<String> all = new TreeSet<>();
        String keywords = getKeywords();
        if (!keywords.isEmpty()) {
            all.addAll(Arrays.asList(keywordSeparator.split(keywords)));
        }
        return all;
    }

    /**
     * Enum identity decides whether anything changes. NoFlag removes the property entry; the undo
     * edit is named after the flag.
     */
    @Override
    public void setFlag(Flag flag) throws FileNotFoundException {
        final Flag oldFlag = getFlag();
        if (flag != oldFlag) {
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setFlag(flag);
                        xmpProps.save();
                    } catch (XMPException | IOException e) { }
                }
            }

            AlbumObjectProperties aop = getProperties();
            if (flag == Flag.NoFlag) {
                aop.remove("flag");
            } else {
                aop.put("flag", flag);
            }
            aop.store(false);
            factory.getUndoNotifier().undoableEditHappened(this,
                                                           flag.toString(),
                                                           () -> setFlag(oldFlag),
                                                           () -> setFlag(flag));
        }
    }
    
    /**
     * XMP reading is turned off during the copy so getComment returns the album's own comment
     * rather than the XMP one, and the setting is restored in finally even on failure. Copies a
     * non-empty comment and the stored title and rating; saves and returns true only when at least
     * one was set.
     */
    public boolean copyFileMetadataToXmp() throws XMPException, IOException{
        boolean readXmp = factory.engine.isReadXmp();
        factory.engine.setReadXmp(false);
        try {
            XmpManager xmpProps = getXmpManager();
            int modCount = 0;
            if (xmpProps == null) return false;
            if (getComment().length()>0) {
                xmpProps.setDescription(getComment());
                modCount++;
            }
            AlbumObjectProperties aop = getProperties();
            String title = (String)aop.get("title");
            if (title != null) {
                xmpProps.setTitle(title);
                modCount++;
            }
            Integer rating = (Integer)aop.get("rating");
            if (rating != null) {
                xmpProps.setRating(rating);
                modCount++;
            }
            if (modCount>0) {
                xmpProps.save();
                return true;
            } else {
                return false;
            }
        } finally {
            factory.engine.setReadXmp(readXmp);
        }
    }

    /**
     * The root gives "" and its direct children have no leading slash: for root/a/b.jpg the result
     * is "a/b.jpg".
     */
    @Override
    public String getPathFromRoot() {
        if (parent == null) {
            return "";
        } else if (parent.getParent() == null) {
            return getName();
        } else {
            return parent.getPathFromRoot() + '/' + getName();
        }
    }

    /**
     * Compares folders by identity. If folder is not an ancestor, the walk runs to the root and
     * the result starts with a slash, such as "/a/b.jpg".
     */
    @Override
    public String getPathFrom(AlbumObject folder) {
        if (parent == null) {
            return "";
        } else if (parent == folder) {
            return getName();
        } else {
            return parent.getPathFrom(folder) + '/' + getName();
        }
    }

    /**
     * IO failures become a RuntimeException naming the file, so callers without throws clauses see
     * them unchecked.
     */
    @Override
    public AlbumObjectMetadata getMetadata() {
        AlbumObjectMetadata md = (metadata != null) ? metadata.get() : null;
        if (md == null) {
            try {
                md = AlbumObjectMetadata.getInstance(file);
                metadata = new SoftReference<AlbumObjectMetadata>(md);
            }
            catch (IOException ex) {
                throw new RuntimeException("For file " + getFile().getAbsolutePath() ,ex);
            }
        }
        return md;
    }

    /**
     * Rebuilt when the soft reference has been cleared. Each rebuild attaches a new listener that
     * re-fires the store's events as this object's own on the AWT event thread.
     */
    @Override
    public AlbumObjectProperties getProperties() {
        AlbumObjectProperties aop = (properties != null) ? properties.get() : null;
        if (aop == null) {
            aop = AlbumObjectProperties.getInstance(this);
            propertyChangeListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    MileNixUtilities.runOnAWT(new Runnable() {

                        @Override
                        public void run() {
                            firePropertyChange(evt.getPropertyName(),
                                               evt.getOldValue(),
                                               evt.getNewValue());
                        }
                    });
                }
            };
            aop.removePropertyChangeListener(propertyChangeListener);
            aop.addPropertyChangeListener(propertyChangeListener);
            properties = new SoftReference<AlbumObjectProperties>(aop);
        }
        return aop;
    }

    /**
     * Folders never get XMP data; a failure to read it gives null and is retried on the next call.
     */
    @Override
    public XmpManager getXmpManager() {
        XmpManager xmpProps = (xmpProperties != null) ? xmpProperties.get() : null;
        if (xmpProps == null && !isFolder()) {
            try {
                xmpProps = new XmpManager(this);
                xmpProperties = new SoftReference<XmpManager>(xmpProps);
            } catch (XMPException | IOException ex) {
                return null;
            } 
       }
       return xmpProps;
    }

    /**
     * True for an existing file that has no type icon, that is, a file shown as its own image.
     */
    @Override
    public boolean isDisplayableImage() {
        return file.exists() && !FileFilters.hasIcon(file);
    }

    /**
     * Broader than isDisplayableImage: also true for an existing file with a cached thumbnail, a
     * video format the processor supports, or an attached image. For web locations
     * getRepresentingImageFile runs first so a thumbnail is fetched and cached before the check.
     */
    @Override
    public boolean hasDisplayableImage() {
        if (getCategory() == Category.webLocation) {
            // Trigger thumbnail retrieval
            getRepresentingImageFile();
        }
        return file.exists() &&
               (getCachedThumbnailFile(file).exists() ||
                !FileFilters.hasIcon(file) ||
                factory.engine.getVideoProcessor().isFormatSupported(file) ||
                getAttachments().isPresent(Attachments.Type.IMAGE));
    }
    
    @Override
    public boolean isLink() {
        return file instanceof LinkFile;
    }

    @Override
    public boolean isFolder() {
        if (isFolder == null) {
            isFolder = file.isDirectory();
        }
        return isFolder;
    }

    transient Category category;
    
    /**
     * Checks run in order, so a folder is never classed by type and a supported image wins over
     * every later rule. The result is cached until setName resets it.
     */
    @Override
    public Category getCategory() {
        if (category == null) {
            if (isFolder()) {
                category = Category.folder;
            } else if (FileFilters.isFileSupported(file)) {
                category = Category.image;
            } else if ("Audio file".equals(FileFilters.getFileCategory(file))) {
                category = Category.audio;
            } else if (factory.engine.getVideoProcessor().isFormatSupported(file)) {
                category = Category.video;
            } else {
                category = Category.other;
                FileFilters.FileType ft = FileFilters.getFileType(file);
                if (ft != null) {
                    if ("Web page template".equals(ft.name)) {
                        category = Category.webPage;
                    } else if ("Web Location".equals(ft.name)) {
                        category = Category.webLocation;
                    }
                }
            }
        }
        return category;
    }

    @Override
    public boolean isIncluded() {
        return included;
    }

    @Override
    public void setIncluded(boolean included) throws IOException {
        final boolean oldIncluded = this.included;
        if (included != oldIncluded) {
            if (parent.getChild(getName()) != this) {
                System.err.println("AlbumObject detached");
            }
            // The siblings are read before the flag changes, because reading a changed folder
            // again takes the exclusions stored on disk
            List<AlbumObject> siblings = parent.getChildren();
            this.included = included;
            parent.setChildren(siblings);
            // An excluded file's cached thumbnail is removed from disk.
            if (!included && !isFolder) {
                File cachedThumbnailFile = getCachedThumbnailFile(file);
                if (cachedThumbnailFile.exists()) {
                    cachedThumbnailFile.delete();
                }
            }
        }
        // The undo edit and the event are issued whether or not the value changed.
        factory.getUndoNotifier().undoableEditHappened(this,
                                                       included ?
                                                           Msg.get("edit.include") :
                                                           Msg.get("edit.exclude"),
                                                       () -> setIncluded(oldIncluded),
                                                       () -> setIncluded(included));
        firePropertyChange("included", oldIncluded, included);
    }

    @Override
    public boolean isHidden() {
        AlbumObjectProperties aop = getProperties();
        Boolean hidden = (Boolean)aop.get("hidden");
        return (hidden != null) ? hidden : false;
    }

    /**
     * Writes the hidden property and redraws the icon; no undo edit is recorded.
     */
    @Override
    public void setHidden(boolean hidden) throws FileNotFoundException {
        boolean oldHidden = isHidden();

        AlbumObjectProperties aop = getProperties();
        aop.put("hidden", hidden);
        aop.store(false);

        // Force regeneration of thumbnail, because it differs based on visibility
        thumbnailCache.clear();

        firePropertyChange("hidden", oldHidden, hidden);
    }

    /**
     * Counts the object itself, and compares by identity while walking up the parent links.
     */
    @Override
    public boolean isWithin(AlbumObject parent) {
        AlbumObject ao = this;
        while (ao != null) {
            if (ao == parent) {
                return true;
            } else {
                ao = ao.getParent();
            }
        }
        return false;
    }

    /**
     * Only a link whose target is gone can be repaired: it is rebuilt in the same folder with the
     * same name, pointing at newTarget, and cached data is dropped.
     */
    @Override
    public boolean repairLink(File newTarget) throws IOException {
        if (isLink() && !file.exists()) {
            if (newTarget.exists()) {
                setFile(new LinkFile(((LinkFile)file).getLink().getParentFile(),
                                     file.getName(),
                                     newTarget));
                invalidate();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Without folder creation no IOException arises, but the declared exception is wrapped
     * unchecked.
     */
    @Override
    public AlbumObject getChild(String path) {
        try {
            return getChild(path, false);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Walks slash-separated paths one segment at a time: "a/b/c.jpg" looks up a here, then b in a,
     * then c.jpg in b. An empty path returns this, so a trailing slash resolves to the folder
     * itself. With createFolders, any missing segment, the last included, becomes a new folder.
     */
    public AlbumObject getChild(String path, boolean createFolders) throws IOException {
        if (path.length() == 0) {
            return this;
        } else {
            int slashIndex = path.indexOf('/');
            if (slashIndex >= 0) {
                AlbumObject child = getChild(path.substring(0, slashIndex), createFolders);
                if (child != null) {
                    return ((AlbumObjectImpl)child).getChild(path.substring(slashIndex + 1), createFolders);
                } else {
                    return null;
                }
            } else {
                Map<String, AlbumObject> nm = getNameMap();
                AlbumObject child = (nm != null) ? nm.get(path.toLowerCase())  : null;
                if (child == null && createFolders) {
                    child = createFolder(path);
                }
                return child;
            }
        }
    }

    @Override
    public boolean containsName(String name) {
        return getNameMap().containsKey(name.toLowerCase());
    }

    @Override
    public void moveTo(AlbumObject newParent) throws IOException {
        moveTo(newParent, -1);
    }

    @Override
    public void moveTo(AlbumObject newParent, String newName) throws IOException {
        moveTo(newParent, newName, -1);
    }

    @Override
    public void moveTo(AlbumObject newParent, int position) throws IOException {
        moveTo(newParent, getName(), position);
    }

    @Override
    public void moveTo(AlbumObject newParent, String newName, int position) throws IOException {
        final File oldFile = getFile();
        // Made before anything changes, so it sees the object's current parent and name.
        final UndoableMoveEdit undoableEdit = new UndoableMoveEdit(this, newParent, newName, position);
        if (!newParent.isFolder()) {
            throw new IllegalArgumentException("Argument must be a folder");
        } else if (newParent.containsName(newName)) {
            throw new IOException(Msg.get("edit.objectAlreadyExists", newName));
        } else {
            List targetChildren = newParent.getChildren();
            AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
            File fromTranslated = albumSynchronizer.translate(this);

            File newFile;
            if (isLink()) {
                // A link is not moved on disk: a new LinkFile in the target folder points at the
                // current target's absolute path.
                newFile = new LinkFile(newParent.getFile(), newName, file.getAbsoluteFile());
                if (newParent.isWithin(this)) {
                    // Do not allow moving a folder into one of its child folders
                    throw new IOException(Msg.get("edit.moveError", ((LinkFile)file).getLink(),
                                                  ((LinkFile)newFile).getLink()));
                }
            } else {
                newFile = new File(newParent.getFile(), newName);
                if (!file.renameTo(newFile)) {
                    throw new IOException(Msg.get("edit.moveError", file, newFile));
                }
                // The separate thumb file is renamed along with the file; the result is not
                // checked.
                IO.thumbFile(file).renameTo(IO.thumbFile(newFile));
            }
            String comment = getComment();
            if (parent != null) {
                setTextFileComment(comment,
                                   (AlbumObjectImpl)getParent(),
                                   (AlbumObjectImpl)newParent,
                                   oldFile.getName(),
                                   newName);
            }
            // The property file and cached thumbnail follow the object into the target folder's
            // control area, whose directories are created first.
            File propFile = AlbumObjectProperties.getPropertyFile(file);
            File renamedPropFile = AlbumObjectProperties.getPropertyFile(newFile);
            if (propFile.exists()) {
                renamedPropFile.getParentFile().mkdir();
                propFile.renameTo(renamedPropFile);
            }
            File thumbFile = getCachedThumbnailFile(file);
            File renamedThumbFile = getCachedThumbnailFile(newFile);
            if (thumbFile.exists()) {
                renamedThumbFile.getParentFile().mkdirs();
                thumbFile.renameTo(renamedThumbFile);
            }
            invalidate();
            // Must run while parent still names the old folder, before the field is reassigned.
            deleteFromParent();
            setFile(newFile);
            parent = (AlbumObjectImpl)newParent;
            if (position != -1) {
                targetChildren.add(position, this);
            } else {
                targetChildren.add(this);
            }
            newParent.setChildren(targetChildren);
            
            File toTranslated = albumSynchronizer.translate(this);
            albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
            
            factory.getUndoNotifier().undoableEditHappened(this, undoableEdit);
            firePropertyChange("moved", oldFile, newFile);
        }
    }

    /**
     * Adds each file as a LinkFile entry in this folder. On the first name clash it throws, but
     * finally still stores the entries added before the clash.
     */
    @Override
    public void add(List<File> files) throws IOException {
        List<AlbumObject> children = getChildren();
        try {
            for (File f : files) {
                if (containsName(f.getName())) {
                    throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
                } else {
                    AlbumObject ao = factory.createInstance(new LinkFile(file, f.getName(), f), this);
                    children.add(ao);
                }
            }
        } finally {
            setChildren(children);
        }
    }

    @Override
    public void add(Set<AlbumObject> objects) throws IOException {
        add(-1, objects);
    }

    @Override
    public void add(AlbumObject object) throws IOException {
        add(-1, object);
    }

    @Override
    public void add(int index, AlbumObject ao) throws IOException {
        Set<AlbumObject> objects = new HashSet<AlbumObject>();
        objects.add(ao);
        add(index, objects);
    }
    
    /**
     * Index -1 appends and then re-sorts by the folder's ordering; any other index inserts there
     * and switches to custom ordering. Each object's parent becomes this folder before it is
     * placed.
     */
    @Override
    public void add(final int index, final Set<AlbumObject> objects) throws IOException {
        boolean addToSpecificIndex = index >= 0;
        markAsClean();
        List<AlbumObject> children = getChildren();

        int actualIndex = index;
        if (actualIndex == -1) {
            actualIndex = children.size();
        }

        try {
            for (AlbumObject ao : objects) {
                ((AlbumObjectImpl)ao).parent = this;
            }

            // Objects already in this folder ahead of the index are removed first, and the
            // insertion point moves down one for each: with [a,b,c,d], objects {a} and index 3, a
            // is removed, indexAfterRemoval becomes 2, and the result is [b,c,a,d].
            if (actualIndex < children.size()) {
                int indexAfterRemoval = actualIndex;
                for (Iterator<AlbumObject> it = children.iterator(); it.hasNext() && actualIndex > 0;
                     actualIndex--) {
                    AlbumObject ao = it.next();
                    if (objects.contains(ao)) {
                        getNameMap().remove(ao.getName().toLowerCase());
                        it.remove();
                        indexAfterRemoval--;
                    }
                }
                children.removeAll(objects);
                children.addAll(indexAfterRemoval, objects);
            } else {
                children.removeAll(objects);
                children.addAll(objects);
            }
            // Undo deletes the added objects from disk, not only from the album: a real folder's
            // directory tree is removed before the object. Redo is refused.
            factory.getUndoNotifier().undoableEditHappened(this, new AbstractUndoableEdit() {

                        @Override
                        public String getPresentationName() {
                            return Msg.get("edit.additionOfNItems", objects.size());
                        }

                        @Override
                        public void undo() throws CannotUndoException {
                            super.undo();
                            try {
                                for (AlbumObject ao : objects) {
                                    if (ao.isFolder()  && !ao.isLink()) {
                                        deleteDirRecursively(ao.getFile());
                                        markAsClean();
                                        ao.getChildren(false).clear();
                                    }
                                    ao.delete();
                                }
                                fireModelChanged();
                            } catch (IOException | PermissionException ex) {
                                throw new UndoRedoException(ex);
                            }
                        }

                        @Override
                        public boolean canRedo() {
                            return false;
                        }

                        @Override
                        public void redo() throws CannotRedoException {
                            throw new CannotRedoException();
                        }
                    });
        } finally {
            if (!addToSpecificIndex) {
                AlbumObjectOrderer orderer = new AlbumObjectOrderer(this);
                children = orderer.sort(children);
            }
            setChildren(children);
            if (addToSpecificIndex) {
                setOrdering(AlbumObject.Ordering.custom);
            }
        }
    }

    @Override
    public AlbumObject.Ordering getOrdering() {
        return orderer.getOrdering();
    }

    /**
     * Ignored on objects without an orderer.
     */
    @Override
    public void setOrdering(AlbumObject.Ordering ordering) throws IOException {
        if (orderer != null) {
            AlbumObject.Ordering oldOrdering = orderer.getOrdering();
            orderer.setOrdering(ordering);
            firePropertyChange("ordering", oldOrdering, ordering);
        }
    }

    @Override
    public AlbumObject.Ordering getFolderOrdering() {
        return orderer.getFolderOrdering();
    }

    @Override
    public void setFolderOrdering(AlbumObject.Ordering folderOrdering) throws IOException {
        orderer.setFolderOrdering(folderOrdering);
    }

    @Override
    public boolean isFoldersFirst() {
        return orderer.isFoldersFirst();
    }

    @Override
    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        orderer.setFoldersFirst(foldersFirst);
    }

    @Override
    public boolean isReverseOrdering() {
        return orderer.isReverseOrdering();
    }

    @Override
    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        orderer.setReverseOrdering(reverseOrdering);
    }

    @Override
    public boolean isReverseFolderOrdering() {
        return orderer.isReverseFolderOrdering();
    }

    @Override
    public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        orderer.setReverseFolderOrdering(reverseFolderOrdering);
    }

    /**
     * Crops the image to the aspect of targetSize without scaling. Width is trimmed evenly from both
     * sides. Height is trimmed mostly from the bottom: the top offset is only a sixth of the
     * excess. Example for 160x160: a 400x300 image keeps a 300x300 area at x=50, and a 300x400
     * image keeps 300x300 at y=(400-300)/6=16.
     */
    private static BufferedImage cropToShape(BufferedImage bi, Dimension targetSize) {
        Dimension sourceSize = new Dimension(bi.getWidth(), bi.getHeight());

        double sourceAspect = (double)sourceSize.width / sourceSize.height;
        double targetAspect = (double)targetSize.width / targetSize.height;

        if (sourceAspect > targetAspect) { // crop width
            int newWidth = (int)(targetAspect * sourceSize.height);
            return bi.getSubimage((sourceSize.width - newWidth) / 2, 0, newWidth, sourceSize.height);
        } else if (sourceAspect < targetAspect) { // crop height
            int newHeight = (int)(sourceSize.width / targetAspect);
            return bi.getSubimage(0, (sourceSize.height - newHeight) / 6, sourceSize.width, newHeight);
        } else {
            return bi;
        }
    }

    @Override
    public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException {
        return getRepresentingIcon(bounds, false, enlarge);
    }

    /**
     * The result is cached per bounds and fixedShape. When a representing object exists, its icon
     * is used; for folders it is padded to at least 160x160 and a faint folder icon is drawn
     * centered over it. Otherwise this object's own image or type icon is rendered, cropped when
     * fixedShape, oriented and run through stored image tools. Both paths then add video or
     * web-location marks and a faint look when hidden.
     */
    @Override
    public ImageIcon getRepresentingIcon(Dimension bounds, boolean fixedShape,
                                         boolean enlarge) throws IOException {
        ImageIcon ii = thumbnailCache.getIcon(bounds, fixedShape);
        if (ii != null) {
            return ii;
        }
        Object o = null;
        if (getRepresentingAlbumObject() != null) {
            ii = representingAlbumObject.getRepresentingIcon(bounds, fixedShape, enlarge);
            if (isFolder()) {
                BufferedImage ri = ensureBuffered(ii);
                ri = ensureMinimumSize(ri, new Dimension(160, 160));
                // The overlay is drawn on the result of duplicate, because ri can still be the
                // representing object's own image when no padding was needed.
                ri = GraphicsUtilities.duplicate(ri);
                Graphics2D g = (Graphics2D)ri.getGraphics();
                Image fi = faintFolderIcon.getImage();
                int fw = fi.getWidth(null);
                int fh = fi.getHeight(null);

                if (ri.getWidth() < 100 || ri.getHeight() < 100) {
                    fw = fw * 3 / 5;
                    fh = fh * 3 / 5;
                }

                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                   RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(fi,
                            (ri.getWidth(null) - fw) / 2,
                            (ri.getHeight(null) - fh) / 2,
                            fw,
                            fh,
                            null);
                g.dispose();

                ii = new ImageIcon(ri);
            }
            BufferedImage bi = ensureBuffered(ii);
            bi = GenericRotationSupport.adjustOrientation(bi, this);
            ii = new ImageIcon(bi);
        } else {
            o = doGetRepresentingIcon(bounds, fixedShape, enlarge);
            if (o instanceof ImageIcon) {
                ii = scaleToFit((ImageIcon)o, bounds, enlarge); //Scale to fit for special icons
            } else {
                BufferedImage bi = (BufferedImage)o;
                // Crop non-icons to fixedShape
                if (fixedShape) {
                    bi = cropToShape(bi, bounds);
                }
                bi = GenericRotationSupport.adjustOrientation(bi, this);
                //Apply required image tools
                AlbumObjectProperties props = getProperties();
                FilterList fl = (FilterList)props.get("filterList");
                if (fl != null) {
                    try {
                        FilterPipeline filterRenderer = new FilterPipeline(fl);
                        // Copied into ARGB first; filters run before and after a fast scale to fit
                        // 600x600, and any failure keeps the image as it was before filtering. The
                        // filtered image is then always scaled, enlarging if needed, to the
                        // bounds.
                        bi = cloneBufferedImage(bi, BufferedImage.TYPE_INT_ARGB);
                        bi = filterRenderer.processPrescaleFilters(bi);
                        bi =
                                factory.engine.scaleToFit(bi, new Dimension(600, 600), AlbumBean.SCALE_FAST);
                        bi = filterRenderer.processPostscaleFilters(bi);
                    } catch (Throwable t) {
                        System.err.println("Error applying image tools to " +
                                           file.getAbsolutePath());
                        t.printStackTrace(System.err);
                    }
                    ii = scaleToFit(new ImageIcon(bi), bounds, true);
                } else {
                    ii = scaleToFit(new ImageIcon(bi), bounds, enlarge);
                }
            }
        }
        //Show video and webloc icon
        if (getCategory() == Category.video && ii.getIconWidth() > 50) {
            // Only icons wider than 50 pixels get the play mark; a web location gets its mark
            // unless its icon came back as a type icon, that is, o is an ImageIcon.
            BufferedImage bi = ensureBuffered(ii);
            Stamp.press(bi, playIcon.getImage());
        } else if (getCategory() == Category.webLocation && !(o instanceof ImageIcon)) {
            BufferedImage bi = ensureBuffered(ii);
            Stamp.press(bi, weblocIcon.getImage(), 0.8f);
        }
        /* Show brighter icon if file is hidden */
        if (isHidden()) {
            // Hidden objects are drawn at 30% opacity onto a transparent image, then each color
            // value is scaled by 0.8.
            BufferedImage im =
                new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = im.createGraphics();
            AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
            g.setComposite(composite);
            g.drawImage(ii.getImage(), 0, 0, null);
            RescaleOp op = new RescaleOp(0.8f, 0.0f, null);
            im = op.filter(im, null);
            ii = new ImageIcon(im);
        }
        // Cached only after all marks and effects, so a cache hit returns the finished icon.
        thumbnailCache.update(ii, bounds, fixedShape);
        return ii;
    }

    /**
     * Returns an ImageIcon for type, folder, broken-link and broken-image icons and a
     * BufferedImage for real pictures; the caller tells them apart by type. Sources are tried in
     * order: a thumbnail file at least as new as the image, an embedded thumbnail, and last a
     * scaled-down full image, which is then offered to setRepresentingIcon for caching.
     */
    private Object doGetRepresentingIcon(Dimension bounds, boolean fixedShape,
                                         boolean enlarge) throws IOException {
        if (!hasDisplayableImage()) {
            Icon repIcon = null;
            // A link whose target is missing shows the broken-link icon ahead of every other case.
            if (!LinkFile.exists(file, getEngine())) {
                repIcon = brokenLinkIcon;
            } else if (isFolder()) {
                repIcon = folderIcon;
            } else {
                repIcon = new ImageIcon(FileFilters.getIconFor(file, factory.engine).toURL());
            }
            return repIcon;
        } else {
            // Try to read generated thumbnail
            try {
                getRepresentingImageFile(); // To trigger thumbnail retrieval
                File thumbnailFile = IO.thumbFile(file);
                // When thumbFile gives back the file itself, that file is read as the thumbnail;
                // otherwise the cached thumbnail in the cache folder is used.
                if (!thumbnailFile.equals(file)) {
                    thumbnailFile = getCachedThumbnailFile(file);
                }
                if (thumbnailFile.exists()) {
                    // A thumbnail older than the image is skipped and the icon cache cleared, so
                    // one of the later sources rebuilds it.
                    if (thumbnailFile.lastModified() >= file.lastModified()) {
                        return FileFilters.loadImage(thumbnailFile);
                    } else { // Regenerate thumbnail
                        thumbnailCache.clear();                      
                    }
                }
            } catch (IOException ex) {
            }

            // Try to read embedded thumbnail
            try {
                BufferedImage thumb = readEmbeddedThumbnail();
                
                FileFilters.BasicImageInfo info = getImageInfo();
                // Square counts as landscape; a thumbnail of the other orientation than the image,
                // such as 160x120 for a 3000x4000 image, is rejected.
                if (isPortrait(thumb.getWidth(), thumb.getHeight()) != isPortrait(info.width, info.height)) {
                    throw new IOException("Discarding thumbnail that has different aspect than main image");
                }
                // Example: a 3000x2000 image with a 160x120 embedded thumbnail gives ratios 18.75
                // and 16.67, maxScale 18.75 and realThumb 160x106. The height differs by -14,
                // beyond the 8-pixel tolerance, so the short side loses 2 more and the thumbnail
                // is center-cropped to 160x104.
                double maxScale = Math.max((double)info.width / thumb.getWidth(),
                                           (double)info.height / thumb.getHeight());
                Dimension realThumb = new Dimension((int)(info.width / maxScale), (int)(info.height / maxScale));
                // Embedded thumbnail padded beyond the image's aspect: center crop to the real image area
                if (realThumb.height - thumb.getHeight() < -8 || realThumb.width - thumb.getWidth() < -8) {
                    if (realThumb.width>realThumb.height) {
                        realThumb.height -= 2;
                    } else {
                        realThumb.width -= 2;
                    }
                    CropFilter cf = new CropFilter();
                    cf.setXWeight(0.5f);
                    cf.setYWeight(0.5f); // center crop
                    cf.setBounds(realThumb);
                    thumb = cf.filter(thumb, null);
                }
                return thumb;
            } catch (IOException ex) {
                if (MileNix.logger.isLoggable(Level.FINE)) {
                   ex.printStackTrace();
                }
                // Last resort, generate icon by resizing images
                try {
                    // Subsampling is chosen for the 160x160 target before loading, then the image
                    // is scaled with medium quality.
                    int scale = FileFilters.calculateSubsamplingByScale(getImageInfo(), THUMBNAIL_DIMENSION);
                    BufferedImage bi = FileFilters.loadImage(file, scale);
                    bi = factory.engine.scaleToFit(bi, THUMBNAIL_DIMENSION, AlbumBean.SCALE_MEDIUM);

                    // Cache the generated thumbnail
                    try {
                        // Written to disk only when the factory caches thumbnails; a failed write
                        // still returns the image.
                        setRepresentingIcon(bi, false);
                    } 
                    catch (IOException e) { /* ignore */ }
                    return bi;
                } catch (IOException e) {
                    return brokenImageIcon;
                }
            }
        }
    }

    /**
     * Only strictly taller images count as portrait.
     */
    private static boolean isPortrait(int width, int height) {
        return height > width;
    }
    
    /**
     * First the EXIF thumbnail located by offset and length in the metadata, where any failure
     * falls through. Then each image reader for the file's extension is asked for a thumbnail of
     * its first image. Throws IOException when neither yields one.
     */
    private BufferedImage readEmbeddedThumbnail() throws IOException {
        // First try to find thumbnail, using metadata-extractor
        try {
            AlbumObjectMetadata meta = getMetadata();
            if (meta.metadata != null && meta.metadata.containsDirectoryOfType(ExifThumbnailDirectory.class)) {
                ExifThumbnailDirectory dir = meta.metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                if (dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET) &&
                        dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH)) {
                    int thumbOffset = dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET);
                    int thumbLength = dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
                    ImageIcon ii = JPEGUtil.getEmbeddedThumbnail(file, thumbOffset, thumbLength);
                    return ensureBuffered(ii);
                }
            }            
        } catch (MetadataException | IOException | RuntimeException ignore) { }
        
        // The stream is closed by try-with-resources; createImageInputStream can return null,
        // which the loop skips.
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> it = FileFilters.getImageReaders(IO.extensionOf(file), iis);
            while (it.hasNext()) {
                ImageReader ir = it.next();
                try { 
                    if (iis == null) continue;
                    ir.setInput(iis, true, true);
                    int minIndex = ir.getMinIndex();
                    if (ir.hasThumbnails(minIndex)) {
                        BufferedImage im = ir.readThumbnail(minIndex, minIndex);
                        ir.dispose();
                        return im;
                    }
                }
                catch (RuntimeException ex) {
                    System.err.println("Caught " + ex + " for " + file + ":");
                    ex.printStackTrace(System.err);
                }
            }
        }
        throw new IOException("No image readers found for " + getName());
    }

    private transient SoftReference<ImageRenderer> imageRenderer;
    
    /**
     * Order: the file itself when it exists and is a supported image, an attached image file,
     * then, after refreshing a missing or stale cached thumbnail for web locations or supported
     * videos, a thumb file beside the file, the representing object's image file, and finally the
     * cached thumbnail for non-folders. Folders without a representative give null.
     */
    @Override
    public File getRepresentingImageFile() {
        if (file.exists() && FileFilters.isFileSupported(file)) {
            return file;
        }
        // An attached image represents the object
        File attached = getAttachments().get(Attachments.Type.IMAGE);
        if (attached != null && attached.isFile()) {
            return attached;
        }
        File cacheFile = getCachedThumbnailFile(file);
        if (!cacheFile.exists() || cacheFile.lastModified() < file.lastModified()) {
            // Web locations fetch only while no icon is held in the icon cache.
            if (getCategory() == Category.webLocation && thumbnailCache.icon == null) {
                try {
                    cacheFile.getParentFile().mkdirs();
                    BufferedImage repIm = null;
                    
                    AlbumObjectProperties props = getProperties();
                    String imageUrl = (String)props.get("imageURI");
                    // A stored empty imageURI means the location has no image; an absent key makes
                    // the page be read, which also sets the comment and title and stores the found
                    // image URI so later calls skip that read.
                    if (imageUrl != null) {
                        if (imageUrl.length() > 0) {
                            URI rel = getFile().toURI();
                            // A relative image address is resolved against the location file's own
                            // URI.
                            URI src = rel.resolve(imageUrl);
                            repIm = ImageIO.read(src.toURL());
                        }
                    } else {
                        // Create weblocation thumbnail
                        WebLocation wl = new WebLocation(file);

                        repIm = wl.findRepresentingImage();
                        
                        setComment(wl.getDescription());
                        setTitle(wl.getTitle());

                        if (wl.getImageUrl() != null) {
                            props.put("imageURI", wl.getImageUrl().toExternalForm());
                            props.save();
                        }
                    }
                    if (repIm != null) {
                        // The cache file is written only when an image was found, so a failed
                        // fetch is retried on a later call.
                        ImageIO.write(repIm, "jpeg", cacheFile);
                    }
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            } else {
                // The processor writes the cached thumbnail for the stored video position; on IO
                // failure the partial file is deleted so the next call retries, and an abort
                // leaves things as they are.
                VideoProcessor vp = factory.engine.getVideoProcessor();
                if (vp.isFormatSupported(file)) {
                    cacheFile.getParentFile().mkdirs();
                    try {
                        //Create thumbnail
                        VideoProcessor.VideoInfo vi =
                            vp.createThumbnailFile(file,
                                                                 cacheFile,
                                                                 (TimeCode)getProperties().get("videoPosition"));
                        Orientation o = vi.orientation;
                        if (cacheFile.exists()) {
                            AlbumObjectProperties props = getProperties();
                            // The video's orientation is stored only when none is stored yet, so a
                            // user's choice is kept; duration, frame rate and size are stored when
                            // known.
                            if (!props.containsKey("orientation")) {
                                props.put("orientation", o);
                            }
                            if (vi.duration != null) {
                                props.put("videoDuration", vi.duration);
                            }
                            if (vi.fps != null) {
                                props.put("videoFPS", vi.fps);
                            }
                            if (vi.dim != null) {
                                props.put("videoWidth", vi.dim.width);
                                props.put("videoHeight", vi.dim.height);
                            }
                            props.store();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                        cacheFile.delete();
                    } catch (OperationAbortedException e) {
                        //do nothing
                    }
                }
            }
        }
        File thumb = IO.thumbFile(file);
        if (thumb.exists()) {
            return thumb;
        } else {
            // Goes through the getter so a representing object is looked up if not yet cached.
            if (getRepresentingAlbumObject() != null) {
                return representingAlbumObject.getRepresentingImageFile();
            } else if (isFolder()) {
                return null;
            } else {
                if (cacheFile.exists()) {
                    return cacheFile;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The cached representative is cleared before writing and resolved again afterwards, so the
     * event carries the newly resolved object, which may differ from rep when rep is a folder. IO
     * failures are printed, not thrown.
     */
    @Override
    public void setRepresentingAlbumObject(AlbumObject rep) {
        try {
            AlbumObject oldRep = getRepresentingAlbumObject();
            Map props = getFolderProperties();
            representingAlbumObject = null;
            if (rep == null) {
                props.remove("folderIcon");
            } else {
                // The path is stored relative to this folder's path from the root; a result of "."
                // is replaced by the absolute path of rep's file.
                String path = IO.relativePath(rep.getPathFromRoot(), getPathFromRoot());
                if (path.equals(".")) {
                    path = rep.getFile().getAbsolutePath();
                }
                props.put("folderIcon", path);
            }
            setFolderProperties(props);
            representingAlbumObject = getRepresentingAlbumObject();
            updateRepresentingIcon();
            firePropertyChange("representingAlbumObject", oldRep, representingAlbumObject);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Builds the representative's thumbnail path in the generated album from its folder path, the
     * engine's thumbnail directory and the engine's thumbnail name for it, and uses the
     * first-image fallback whatever the engine setting. Example: for "trip/img.jpg" the folder
     * part is "trip" and the name part "img.jpg". Null when nothing represents this object.
     */
    @Override
    public String getThumbnailPath() {
        AlbumObject rep = getRepresentingAlbumObject(this, true);
        if (rep != null) {
            String pathFromRoot = rep.getPathFromRoot();
            String path = "";
            String name;
            int slashIndex = pathFromRoot.lastIndexOf('/');
            if (slashIndex == -1) {
                name = pathFromRoot;
            } else {
                path = pathFromRoot.substring(0, slashIndex);
                name = pathFromRoot.substring(slashIndex + 1);
            }
            path = IO.combinePaths(path, factory.engine.getThumbnailDirectory());
            path = IO.combinePaths(path, factory.engine.getTargetThumbName(name));
            return path;
        } else {
            return null;
        }
    }

    /**
     * Keeps the aspect by dividing both sides by the larger ratio: 400x300 into 160x160 gives
     * ratios 2.5 and 1.875, so 160x120. Images already inside the box are returned unchanged
     * unless enlarge; with enlarge, 80x60 becomes 160x120.
     */
    public static ImageIcon scaleToFit(ImageIcon ii, Dimension boundingBox, boolean enlarge) {
        int width = ii.getIconWidth();
        int height = ii.getIconHeight();
        if (!enlarge && (width <= boundingBox.width && height <= boundingBox.height)) {
            return ii;
        }

        double widthScale = (double)width / boundingBox.width;
        double heightScale = (double)height / boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);

        int newWidth = (int)(width / maxScale);
        int newHeight = (int)(height / maxScale);

        BufferedImage scaled = ensureBuffered(ii.getImage(), width, height);
        scaled = GraphicsUtilities.getFasterScaledInstance(scaled,
                                                           newWidth,
                                                           newHeight,
                                                           RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                                                           true);

        return new ImageIcon(scaled);
    }

    /**
     * Exact, case-sensitive comparison with the engine's resource directory name.
     */
    public static boolean isResourcesFolder(AlbumObject folder) {
        return folder.getName().equals(folder.getEngine().getResourceDirectory());
    }

    private static BufferedImage ensureBuffered(ImageIcon ii) {
        return ensureBuffered(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
    }

    /**
     * Returns the same object when the image is already buffered, so drawing on the result changes
     * that image; otherwise draws it into a new ABGR image of the given size.
     */
    private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
        if (img instanceof BufferedImage) {
            return (BufferedImage)img;
        } else {
            BufferedImage bi =
                new BufferedImage(iw, ih, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = bi.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return bi;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Equality and hashing use only the name, case-sensitively, so same-named objects in different
     * folders are equal; the list removal and set lookups in this class rely on this.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlbumObject)) {
            return false;
        } else {
            AlbumObjectImpl otherAO = (AlbumObjectImpl)o;
            return getName().equals(otherAO.getName());
        }
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * The support object is created on the first added listener; null listeners are ignored.
     */
    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public synchronized void addPropertyChangeListener(String propertyName,
                                                       PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public synchronized void removePropertyChangeListener(String propertyName,
                                                          PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Does nothing until a listener has been added; this object is passed as the event source.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
    }

    @Override
    public void fireModelChanged() {
        firePropertyChange("modelChanged", null, null);
    }

    /**
     * Checked again under this object's lock so two threads do not both read the file; the soft
     * reference lets the map be dropped and read again later. A missing comments file gives an
     * empty map.
     */
    private Map<String, String> getCommentsMap() throws IOException {
        Map<String, String> commentsMap = (commentsCache != null) ? commentsCache.get() : null;
        if (commentsMap == null) {
            synchronized (this) {
                commentsMap = (commentsCache != null) ? commentsCache.get() : null;
                if (commentsMap == null) {
                    // Read the comments file
                    File commentsFile = ControlFiles.comments(file);
                    if (commentsFile.exists()) {
                        commentsMap = IO.readMapFile(ControlFiles.comments(file));
                    } else {
                        commentsMap = new HashMap<String, String>();
                    }
                    commentsCache = new SoftReference<Map<String, String>>(commentsMap);
                }
            }
        }
        return commentsMap;
    }

    private void storeCommentsMap() throws IOException {
        // Write updated map
        File commentsFile = ControlFiles.comments(file);
        // Only the direct parent directory is created, which is enough for the control folder
        // inside the album folder.
        commentsFile.getParentFile().mkdir(); // Create .milenix folder if necessary
        IO.writeMapFile(getCommentsMap(), commentsFile);
        markAsClean();
    }

    String getTextFileComment(String childName) throws IOException {
        return getCommentsMap().get(childName);
    }

    /**
     * When the folders differ, the entry is removed from the old folder's map and saved first. In
     * the new folder the old key is removed if the name changed, and the comment is put under the
     * new key, or removed when null. Folders are compared by file, and errors are printed, not
     * thrown, so a rename or move never fails over its comment.
     */
    static void setTextFileComment(String comment,
                                   AlbumObjectImpl oldParent,
                                   AlbumObjectImpl newParent,
                                   String oldChildName,
                                   String newChildName) {
        try {
            // Remove from old parent if necessary
            if (!newParent.getFile().equals(oldParent.getFile())) {
                // Locks the map object itself, which is also what the writes in the new folder
                // lock.
                synchronized (oldParent.getCommentsMap()) {
                    oldParent.getCommentsMap().remove(oldChildName);
                    oldParent.storeCommentsMap();
                }
            }

            // Save in new parent
            Map<String, String> commentsMap = newParent.getCommentsMap();
            synchronized (commentsMap) {
                if (!newChildName.equals(oldChildName)) {
                    commentsMap.remove(oldChildName);
                }
                if (comment != null) {
                    commentsMap.put(newChildName, comment);
                } else {
                    commentsMap.remove(newChildName);
                }
                newParent.storeCommentsMap();
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Unlike the five-argument form, IO failures propagate to the caller.
     */
    static void setTextFileComment(String comment, AlbumObjectImpl newParent,
                                   String newChildName) throws IOException {
        // Save in new parent
        Map<String, String> commentsMap = newParent.getCommentsMap();
        synchronized (commentsMap) {
            if (comment != null) {
                commentsMap.put(newChildName, comment);
            } else {
                commentsMap.remove(newChildName);
            }
            newParent.storeCommentsMap();
        }
    }

    private Map getFolderProperties() throws IOException {
        return AlbumBean.getFolderProperties(file);
    }

    /**
     * Writes the whole map to the folder's meta file after creating its directory, then marks the
     * folder clean.
     */
    private void setFolderProperties(Map properties) throws IOException {
        getChildren();
        // Write meta-map
        ControlFiles.meta(file).getParentFile().mkdir();
        IO.writeMapFile(properties, ControlFiles.meta(file));
        markAsClean();
    }

    /**
     * A copy, so callers cannot change the shared array that getTransferData indexes into.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor element : flavors) {
            if (flavor.equals(element)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(flavors[0])) {
            return this;
        } else if (flavor.equals(flavors[1])) {
            return new File[]{file};
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Writes only when the factory caches thumbnails, then clears the icon cache so the next
     * request reads the new file. The event fires only when changed is true, so caching a
     * generated thumbnail stays silent.
     */
    @Override
    public void setRepresentingIcon(BufferedImage thumbnail, boolean changed) throws IOException {
        if (factory.isCacheThumbnails()) {
            File thumbnailFile = getCachedThumbnailFile(file);
            thumbnailFile.getParentFile().mkdirs(); // Assume we have write access to the album directory
            FileFilters.saveJPEG(thumbnail, thumbnailFile,factory.engine);
            thumbnailCache.clear();
        }
        if (changed) {
            firePropertyChange("imageUpdated", null, null);
        }
    }

    @Override
    public void updateRepresentingIcon() {
        thumbnailCache.clear();
        firePropertyChange("imageUpdated", null, null);
    }

    /**
     * For a link, getAlbumParentFile uses the link's own folder, so a link's cache sits beside the
     * link, not its target.
     */
    static File getCacheFolder(File f) {
        return new File(getMileNixFolder(f), AlbumObjectImpl.CACHE_FOLDER);
    }

    /**
     * The name comes from the engine's thumbnail naming with a jpg extension, inside the cache
     * folder of the object's album folder.
     */
    private File getCachedThumbnailFile(File f) {
        return new File(getCacheFolder(f),
                        factory.engine.getTargetThumbName(f.getName(), "jpg"));
    }

    static File getAlbumParentFile(File f) {
        return f instanceof LinkFile ? ((LinkFile)f).getLink().getParentFile() : f.getParentFile();
    }

    static File getMileNixFolder(File f) {
        return new File(getAlbumParentFile(f), MILENIX_FOLDER_NAME);
    }

    /**
     * Rebuilds transient parts: the factory from the application context, an orderer for every
     * object, folders or not, and an empty icon cache. Other transient fields, parent included,
     * start null, which most getters treat as not yet loaded.
     */
    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException,
                                                                  java.io.IOException {
        ois.defaultReadObject();
        factory = MileNixContext.getInstance().getAlbumObjectfactory();
        orderer = new AlbumObjectOrderer(this);
        thumbnailCache = new ThumbnailCache();
    }

    /**
     * The camera date given by setCameraDate, else read from the metadata when first asked for;
     * -1 until known.
     */
    transient long cameraDate = -1;

    @Override
    public String getKey() {
        return getName();
    }

    /**
     * Falls back to the last modified time when the file system cannot give a creation time.
     */
    @Override
    public long getCreationDate() {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException | UnsupportedOperationException ex) {
            return file.lastModified();
        }
    }

    /**
     * When the object's album properties were last saved, 0 if it has none.
     */
    @Override
    public long getMetaLastModified() {
        // File.lastModified gives 0 for a missing property file.
        return AlbumObjectProperties.getPropertyFile(file).lastModified();
    }

    /**
     * A negative value means not yet known, so metadata is read on first use and kept;
     * setCameraDate replaces it.
     */
    @Override
    public long getCameraDate() {
        if (cameraDate < 0) {
            cameraDate = getMetadata().getCameraDate();
        }
        return cameraDate;
    }

    @Override
    public void setCameraDate(long date) {
        cameraDate = date;
    }

    /**
     * Loads the image; unless useOriginal, with the object's image tools applied.
     */
    @Override
    public Image loadImage(boolean lowPriority, Dimension maxSize, boolean useOriginal) throws IOException {
        // lowPriority is passed on as useFastLoading. Image tools run only on a BufferedImage;
        // other images are returned unfiltered.
        Image im = loadImage(lowPriority, maxSize);
        FilterList fl = useOriginal ? null : (FilterList) getProperties().get("filterList");
        if (im instanceof BufferedImage && fl != null) {
            FilterPipeline pipeline = new FilterPipeline(fl);
            im = pipeline.processPostscaleFilters(pipeline.processPrescaleFilters((BufferedImage) im));
        }
        return im;
    }

    /**
     * The size; unless useOriginal, as the object's image tools change it.
     */
    @Override
    public Dimension getSize(boolean useOriginal) throws IOException {
        Dimension size = getSize();
        // A null size skips the tools; otherwise they report the size they would produce without
        // rendering anything.
        FilterList fl = useOriginal || size == null ? null : (FilterList) getProperties().get("filterList");
        if (fl != null) {
            FilterPipeline pipeline = new FilterPipeline(fl);
            size = pipeline.getPostscaleFilteredSize(pipeline.getPrescaleFilteredSize(size));
        }
        return size;
    }

    @Override
    public Double getGpsLatitude() {
        return getGps("gpsLatitude", true);
    }

    @Override
    public Double getGpsLongitude() {
        return getGps("gpsLongitude", false);
    }

    @Override
    public void setGpsLatitude(Double value) throws IOException {
        setGps("gpsLatitude", value, true);
    }

    @Override
    public void setGpsLongitude(Double value) throws IOException {
        setGps("gpsLongitude", value, false);
    }

    /**
     * From the XMP data if read, else from the properties, else from the file's GPS metadata.
     */
    private Double getGps(String key, boolean latitude) {
        // XMP errors fall through to the next source; a stored value that is not a Double is
        // ignored; folders have no metadata fallback.
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    Double d = latitude ? xmpProps.getGpsLatitude() : xmpProps.getGpsLongitude();
                    if (d != null) {
                        return d;
                    }
                } catch (XMPException ignored) { }
            }
        }
        Object value = getProperties().get(key);
        if (value instanceof Double) {
            return (Double) value;
        }
        Metadata md = isFolder() ? null : getMetadata().getMetadata();
        GpsDirectory gps = md != null ? md.getFirstDirectoryOfType(GpsDirectory.class) : null;
        GeoLocation location = gps != null ? gps.getGeoLocation() : null;
        return location != null ? (latitude ? location.getLatitude() : location.getLongitude()) : null;
    }

    /**
     * No change means no write, no undo edit and no event.
     */
    private void setGps(String key, Double value, boolean latitude) throws IOException {
        final Double old = getGps(key, latitude);
        if (Objects.equals(old, value)) {
            return;
        }
        // XMP is written only for a non-null value, so clearing a position removes just the
        // properties entry.
        if (value != null && Config.getConfig().isWriteXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    if (latitude) {
                        xmpProps.setGpsLatitude(value);
                    } else {
                        xmpProps.setGpsLongitude(value);
                    }
                    xmpProps.save();
                } catch (XMPException | IOException e) { }
            }
        }
        AlbumObjectProperties aop = getProperties();
        if (value == null) {
            aop.remove(key);
        } else {
            aop.put(key, value);
        }
        aop.store(true);
        factory.getUndoNotifier().undoableEditHappened(this, Msg.get("ui.location"),
                                                       () -> setGps(key, old, latitude),
                                                       () -> setGps(key, value, latitude));
        firePropertyChange(key, old, value);
    }

    @Override
    public Attachments getAttachments() {
        return new Attachments(this);
    }

    /**
     * With DRY_RUN, only checks that the object may be deleted: a folder holding other files than
     * the album's may be deleted only where the system has a trash.
     */
    @Override
    public void delete(DeleteOption option, DeleteOption... more) throws IOException, PermissionException {
        // The option set needs at least the first option; any set without DRY_RUN deletes for
        // real.
        if (EnumSet.of(option, more).contains(DeleteOption.DRY_RUN)) {
            if (!isLink() && isFolder() && !isSafeToDelete(file) && !FileUtils.getInstance().hasTrash()) {
                throw new PermissionException(Msg.get("edit.folderNotEmptyError", getName()));
            }
        } else {
            delete();
        }
    }

    /**
     * Makes a folder that shows this folder's objects the way the view arranges them.
     */
    @Override
    public AlbumObject createView(View view, final int index, String suggestedName) throws IOException {
        // Same steps as createFolder, except the view settings are written for the new folder
        // before its object is made.
        final List<AlbumObject> childList = getChildren();
        File folderFile = new File(file, getUniqueName(suggestedName));
        folderFile.mkdir();
        // The view goes with the new folder before its object is made, so the factory makes a
        // view of it
        final AlbumObjectProperties viewProps = new AlbumObjectProperties(folderFile);
        viewProps.put("view", view);
        viewProps.put("viewSource", getPathFromRoot());
        viewProps.store();
        final AlbumObject ao = factory.createInstance(folderFile, this);

        childList.add(index, ao);
        setChildren(childList);
        setOrdering(AlbumObject.Ordering.custom);

        factory.getUndoNotifier().undoableEditHappened(this, new UndoableNamedEdit(Msg.get("ui.newView")) {

            @Override
            public void doUndo() throws Exception {
                ao.delete();
                fireModelChanged();
            }

            @Override
            public void doRedo() throws Exception {
                // Redo recreates the directory and stores the same view settings again before
                // re-adding the same object at the same index.
                ao.getFile().mkdir();
                viewProps.store();
                add(index, ao);
                fireModelChanged();
            }
        });
        return ao;
    }

    @Override
    public Path getPath() {
        return file.toPath();
    }

    /**
     * Follows parent links to the object that has none.
     */
    @Override
    public AlbumObject getRoot() {
        AlbumObject ao = this;
        while (ao.getParent() != null) {
            ao = ao.getParent();
        }
        return ao;
    }

    /**
     * The view this object is shown in, the object itself if it is a view, or null.
     */
    @Override
    public AlbumObject getViewRoot() {
        for (AlbumObject ao = this; ao != null; ao = ao.getParent()) {
            if (ao instanceof ViewAlbumObject || ao.isView()) {
                return ao;
            }
        }
        return null;
    }

    /**
     * Variables whose relative paths getPathVars rewrites for pages of another folder.
     */
    private static final String[] PATH_VARIABLES = {"thumbPath", "closeupPath", "imagePath", "contentPath",
        "iconPath", "originalPath", "videoPath"};

    /**
     * The object's variables with its paths made relative to the album folder of another folder,
     * for pages of that folder that link to this object.
     */
    @Override
    public Scope getPathVars(AlbumObject cwd) {
        // The result is a new scope named "Path" made over the object's own variables.
        Scope objectVars = getVars();
        Scope pathVars = new Scope(objectVars).name("Path");
        File out = factory.engine.getInterpretedOutputDirectory();
        File fromDir = new File(out, cwd.getPathFromRoot());
        File ownDir = new File(out, parent != null ? parent.getPathFromRoot() : "");
        String rel = IO.relativePath(ownDir, fromDir);
        // When both folders are the same, nothing is rewritten.
        if (rel.equals(".") || rel.isEmpty()) {
            return pathVars;
        }
        // Example: if rel is "../b", an imagePath of "slides/x.jpg" becomes "../b/slides/x.jpg".
        String prefix = rel.endsWith("/") ? rel : rel + "/";
        for (String key : PATH_VARIABLES) {
            Object path = objectVars.get(key);
            // Values containing ":" or starting with "/" are left as they are; only plain relative
            // paths get the prefix.
            if (path instanceof String && !((String) path).contains(":") && !((String) path).startsWith("/")) {
                pathVars.put(key, prefix + path);
            }
        }
        return pathVars;
    }

    /**
     * Returns the field without triggering variable registration, unlike getVars.
     */
    Scope peekVars() {
        return vars;
    }
    
    /**
     * Folders register with their own output folder, files with their parent's. The method returns
     * the field afterwards, so it stays null unless registration stored a scope through setVars;
     * failures become a RuntimeException naming the object.
     */
    @Override
    public Scope getVars() {
        if (vars == null) {
            try {
                AlbumBean engine = factory.engine;
                if (isFolder) {
                    engine.registerVariables(this,
                                             new File(engine.getInterpretedOutputDirectory(),
                                                      getPathFromRoot()), true);
                } else {
                    if (NO_FILE.equals(file)) {
                        return new Scope(engine.globalVariables).name("Album Object");
                    }
                    String pathFromRoot = "";
                    if (getParent() != null) {
                        pathFromRoot = getParent().getPathFromRoot();
                    }
                    engine.registerVariables(this,
                                             new File(engine.getInterpretedOutputDirectory(),
                                                      pathFromRoot), true); // Trigger file object registration
                }
            } catch (IOException | ScriptException ex) {
                throw new RuntimeException("Cannot register variables for " + getName(), ex);
            }
        }
        return vars;
    }

    @Override
    public void setVars(Scope vars) {
        this.vars = vars;
    }

}
