package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import net.milenix.faces.FaceRegion;
import net.milenix.faces.FaceService;
import net.milenix.undo.EditGroup;
import net.milenix.views.View;

import se.dradedex.util.FileFilters;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.PermissionDeniedException;
import se.dradedex.util.Scope;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.NoLinkForward;

/**
 * <p>An AlbumObject holds the data for a media file or an album folder.</p>
 *
 *
 */
public interface AlbumObject extends Transferable, Comparable<AlbumObject>  {

	public enum Ordering {
		name("ui.nameOrdering"), simpleName("ui.nameOrdering"), cameraDate("edit.cameraDateOrdering"), date("ui.dateOrdering"), addedDate("edit.addedDateOrdering"), creationDate("edit.creationDateOrdering"), rating("edit.ratingOrdering"), 
		title("edit.titleLabel"), comment("ui.caption"), category("info.category"), extension("info.type"), custom("edit.customOrdering"), milenix("edit.milenixOrdering"), foldersFirst("edit.foldersFirst");
		private String key;
		
		private Ordering(String key) {
			this.key = key;
		}
		
		@Override
		public String toString() {
			return Msg.get(key);
		}

		public Comparator<AlbumObject> getComparator() {
			return getComparator(false);
		}
		public Comparator<AlbumObject> getComparator(boolean reverse) {
			return AlbumObjectOrderer.getComparator(this, reverse);
		}
	}
	
	/** The Transferable flavor for AlbumObjects */
	public static final DataFlavor albumObjectFlavor = new DataFlavor(AlbumObject.class, "Album object");

	/**
	 * Returns the containing folder.
	 * 
	 * @return The containing folder, or null if this is the topmost folder
	 */
	public AlbumObject getParent();
	
	/**
	 * Returns the encapsulated file.
	 * 
	 * @return The file
	 */
	public File getFile();
	
	/**
	 * Returns the AlbumObjectFactory for creating other AlbumObjects from this
	 * one.
	 * 
	 * @return The AlbumObjectFactory
	 */
	public AlbumObjectFactory getFactory();

	/**
	 * Gets the AlbumBean for this AlbumObject.
	 * @return the AlbumBean associated with this AlbumObject
	 */
	public AlbumBean getEngine();
	
	/**
	 * Gets the last modified date of the encapsulated file.
	 * @return The last modified date
	 */
	public long getLastModified();
	
	/**
	 * Gets the creation date of the encapsulated file.
	 * @return The creation date
	 */
	public long getCreationDate();
	
	/**
	 * Gets the last metadata modified date if it exists.
	 * @return The metadata last modified date
	 */
	public long getMetaLastModified();
		
	/**
	 * Sets the last modified date for the encapsulated file.
	 * @throws IOException If the file couldn't be set
	 */
	public void setLastModified(long date) throws IOException;
	
	/**
	 * Gets the "added" date
	 * @return the date when this object was initially added to the album
	 */
	public long getWhenAdded();

	public long getCameraDate();
	
	public void setCameraDate(long date);

	/**
	 * Set the "added" date, which in some special circumstances is not
	 * updated when the object is moved to another album.
	 * In general, this should never be used ...
	 * @param date The date to use
	 * @throws IOException If the date couldn't be changed
	 */
	public void setWhenAdded(long date) throws IOException;

	/**
	 * Returns this object loaded as a Java Image.
	 * The returned image could be scaled to fit a maximum size passed as the second argument.
	 * 
	 * @param lowPriority Whether the loading of the image should be done with lower than normal priority or not (for filters etc. this is not wanted)
	 * @param maxSize The maximum bounds for the image to be loaded (or null to load the original)
	 * @return The loaded Java Image
	 */
	public Image loadImage(boolean lowPriority, Dimension maxSize) throws IOException;
	
	/**
	 * Returns this object loaded as a Java Image.
	 * The returned image could be scaled to fit a maximum size passed as the second argument.
	 * @param lowPriority Whether the loading of the image should be done with lower than normal priority or not (for filters etc. this is not wanted)
	 * @param maxSize The maximum bounds for the image to be loaded (or null to load the original)
	 * @param useOriginal
	 * @return The loaded Java Image
	 */
	public Image loadImage(boolean lowPriority, Dimension maxSize, boolean useOriginal) throws IOException;

	/**
	 * Returns this object loaded as a Java Image.
	 * @return The loaded Java Image
	 */
	public Image loadImage() throws IOException;
	/**
	 * Gets the name (i.e. the file name excluding extension).
	 * @return The name
	 */
	public String getName();

	/**
	 * Return a key which is more likely to be unique throughout an album than the basic name.
	 * @return the key
	 */
	public String getKey();
	
	/**
	 * Return the web presentation name. <br>
	 *
	 * @return web name
	 */
	public String getWebName();

	/**
	 * Sets the name of the encapsulated file.
	 * @param name The new name
	 * @return true if the name could be changed (i.e. no duplicate exists)
	 */
	public boolean setName(String name);
	
	/**
	 * Gets the comment of this object.
	 * @return the comment
	 */
	public String getComment();
	
	/**
	 * Sets the comment of this object.
	 * @param comment The new comment
	 */
	public void setComment(String comment) throws IOException;
	
	/**
	 * Gets the title of this object.
	 * @return the title
	 */
	public String getTitle();
	
	/**
	 * Sets the title of this object.
	 * @param title The new title
	 */
	public boolean setTitle(String title) throws IOException;
	
	/**
	 * Gets the rating of this object.
	 * @return The rating
	 */
	public int getRating();
	
	/**
	 * Sets the rating of this object.
	 * @param rating The new rating
	 */
	public void setRating(int rating) throws IOException;
	
	/**
	 * Gets the flag of this object.
	 * @return The flag
	 */
	public Flag getFlag();
	
	/**
	 * Sets the flag of this object.
	 * @param flag The new flag
	 */
	public void setFlag(Flag flag) throws IOException;

	/**
	 * Returns the keywords associated with this object.
	 * 
	 * @return The keywords as a string
	 */
	public String getKeywords();

	/**
	 * Returns the keywords associated with this object.
	 * 
	 * @return The keywords as a set of string
	 */
	public Set<String> getKeywordSet();

	/**
	 * Sets the keywords for this object.
	 * @param keywords The new keywords
	 */
	public void setKeywords(String keywords) throws IOException;

	/**
	 * Sets the keywords for this object.
	 * @param keywords The new keywords
	 */
	public default void setKeywords(Set<String> keywords) throws IOException {
		setKeywords(keywords != null ? StringUtil.setToString(keywords) : null);
	}

	/**
	 * Returns the GPS longitude for this object.
	 * 
	 * @return The GPS longitude as a Double (or null if no GPS data exists)
	 */
	public Double getGpsLongitude();

	/**
	 * Returns the GPS latitude for this object.
	 *
	 * @return The GPS latitude as a Double (or null if no GPS data exists)
	 */
	public Double getGpsLatitude();
	
	public default String getGpsLocation() {
		Double dLat = getGpsLatitude();
		if (dLat != null) {
			Double dLong = getGpsLongitude();
			if (dLong != null) {
				return XmpManager.toGpsLocation(dLat, dLong);
			}
		}
		return null;
	}

	public void setGpsLongitude(Double value) throws IOException;
	
	public void setGpsLatitude(Double value) throws IOException;

	public default void setGpsLocation(String loc) throws IOException {
		String[] tokens = loc.split(", *"); 
		if (tokens.length == 2) {
			try (EditGroup group = new EditGroup(Msg.get("ui.location")).plainName()) {
				setGpsLatitude(Double.parseDouble(tokens[0]));
				setGpsLongitude(Double.parseDouble(tokens[1]));
			}
		}
	}

	/**
	 * Returns all metadata tags
	 *
	 * @return The metadata
	 */
	public AlbumObjectMetadata getMetadata();
	
	public AlbumObjectProperties getProperties();

	public Attachments getAttachments();
	
	public XmpManager getXmpManager();

	public void rotateLeft() throws IOException;
	
	public void rotateRight() throws IOException;

	/**
	 * Gets the orientation of this object.
	 * @return the orientation
	 */
	public Orientation getOrientation();
	
	public void setOrientation(Orientation o) throws IOException;
	
	/**
	 * Returns whether to include this image as original.
	 * If true, the original file will be linked into the web
	 * album folder when copying over.
	 * 
	 * @return If the original file should be included
	 * 
	 */
	boolean isIncludeOriginal();
	
	/**
	 * Sets whether to include this image as original
	 * If true, the original file will be linked into the web
	 * album folder when copying over.
	 * 
	 * @param includeOriginal If the original file should be included
	 * @throws IOException if a problem occured
	 */
	void setIncludeOriginal(boolean includeOriginal) throws IOException;
	
	/**
	 * Returns whether to use the original image as the base for
	 * the processing of this image.
	 * If true, the original image will always be used.
	 * If available, the original bare image will be used. 
	 * 
	 * @return If filterset to be applied should use the original image as base
	 * 
	 */
	public boolean isUseOriginal();
	
	/**
	 * Sets whether to use the original image as the base for
	 * the processing of this image.
	 * 
	 * @param useOriginal
	 * @throws IOException
	 */
	void setUseOriginal(boolean useOriginal) throws IOException;

	/**
	 * Deletes the encapsulated file.
	 *
	 * @throws IOException If the file couldn't be deleted
	 * @throws PermissionDeniedException 
	 */
	public void delete() throws IOException, PermissionDeniedException;
	
	/**
	 * Deletes the encapsulated file with options (like dry run)
	 * @throws IOException If the file couldn't be handled
	 * @throws PermissionException 
	 */
	public void delete(DeleteOption options, DeleteOption ... more) throws IOException, PermissionException;

	/**
	 * Creates a new folder within this folder.
	 * @param name The name of the new folder
	 * @return The newly created folder
	 * @throws IOException If the folder couldn't be created
	 */
	public AlbumObject createFolder(String name) throws IOException;
	
	/**
	 * Creates a new folder within this folder.
	 * @param index The index of the new folder
	 * @param name The name of the new folder
	 * @return The newly created folder
	 * @throws IOException If the folder couldn't be created
	 */
	public AlbumObject createFolder(int index, String name) throws IOException;
	
	public AlbumObject createView(View v, int index, String name) throws IOException;

	/**
	 * Creates a new Page object within this folder.
	 * @param pageIndex The new page's index
	 * @param pageDescription The new page's description
	 * @return The newly created page
	 * @throws IOException If the page couldn't be created
	 */
	public AlbumObject createPage(int pageIndex, String pageDescription) throws IOException;
	
	/**
	 * Creates a new Page object within this folder.
	 * @param file Template file
	 * @param pageIndex The new page's index
	 * @param pageDescription The new page's description
	 * @return The newly created page
	 * @throws IOException If the page couldn't be created
	 */
	public AlbumObject createPage(int pageIndex, String pageDescription, File file) throws IOException;

	/**
	 * Returns whether this object refers to a displayable image.
	 * Could be JPEGs, PNGs etc. and also some Photoshop images,
	 * but NOT other formats, or missing files, or non-image files
	 * @return true if this is a displayable image
	 */
	boolean isDisplayableImage();
	
	/**
	 * Returns whether this object refers to a displayable image.
	 * Could be JPEGs, PNGs etc. and also some Photoshop images,
	 * but NOT other formats, or missing files, or non-image files
	 * @return true if this is a displayable image
	 */
	boolean hasDisplayableImage();
	
	/**
	 * Returns whether this object refers to a link or not.
	 * @return true if this is a link
	 */
	@NoLinkForward
	public default boolean isLink() {
		return false;
	}
	
	@NoLinkForward
	public default boolean isInternalLink() {
		return false;
	}
	
	/**
	 * Returns whether this object refers to a folder or not.
	 * @return true if a folder
	 */
	public boolean isFolder();
	
	/**
	 * Returns the category for this image.
	 * @return The category
	 */
	public Category getCategory();
	
	/**
	 * Returns true if this object should be used in the album.
	 * @return whether this object is included
	 */
	public boolean isIncluded();
	
	/**
	 * Sets this object's include flag.
	 * @param included The new value
	 */
	public void setIncluded(boolean included) throws IOException;
	
	/**
	 * Returns whether this object should be hidden from the generated web album or not.<br>
	 * I.e. hidden objects will not be shown in the gallery, but other objects might still link to them.
	 * 
	 * @return whether this object is hidden
	 */
	public boolean isHidden();
	
	public default boolean isView() {
		return isFolder() && getProperties().containsKey("view");
	}
	
	@NoLinkForward
	boolean isWithin(AlbumObject ao);

	/**
	 * Sets this object's hidden flag.
	 * @param hidden The new value
	 */
	public void setHidden(boolean hidden) throws IOException;

	/**
	 * Returns the children of this object.
	 *
	 * @return A List of children of type AlbumObject
	 */
	public List<AlbumObject> getChildren();

	/**
	 * Returns the children of this object.
	 * 
	 * @param ordered if true, return elements in current order
	 *
	 * @return A List of children of type AlbumObject
	 */
	public default List<AlbumObject> getChildren(boolean ordered) {
		return getChildren();
	}

	/**
	 * Returns the children of this object of a specific category.
	 * @param ofCategory The category for the children to return
	 * @return A List of children of type ofCategory
	 */
	public default List<AlbumObject> getChildren(Category ofCategory) {
		try {
			return getChildren().stream()
					.filter(ao -> ao.getCategory() == ofCategory).collect(Collectors.toList());
		} catch (NullPointerException ex) {
			throw new NullPointerException("For " + getFile());
		}
	}
	
	/**
	 * Returns the children of this object passing through a filter.
	 * @param filter The filter for the children to return
	 * @return A List of children matching the filter
	 */
	public default List<AlbumObject> getChildren(Predicate<AlbumObject> filter) {
		try {
			return getChildren().stream().filter(filter).collect(Collectors.toList());
		} catch (NullPointerException ex) {
			throw new NullPointerException("For " + getFile());
		}
	}
	
	/**
	 * Returns an unordered collection with this object's included descendants.
	 * @return A TreeCollection
	 */
	public TreeCollection getDescendants();

	/**
	 * Returns an unordered collection with this object's descendants.
	 * The inner filter defines what types of children are to be included (e.g. include only included ones).
	 * The outer filter defines what types of children, which should themselves be skipped 
	 * but whose children should still be included (e.g. skipping already processed files, or skipping Internal Links).
	 * 
	 * @param filtering Filter for inclusion of objects
	 * @param skipping Filter for not including them themselves but skip down in tree
	 * 
	 * @return A TreeCollection
	 */
	public TreeCollection getDescendants(IncludeOption filtering, IncludeOption ... skipping);

	/**
	 * Returns the child with supplied name.
	 * @param name The name of the child to return
	 * @return child with this name
	 */
	public AlbumObject getChild(String name);

	/**
	 * Sets the children in a different order. It is the ordering which count
 	 * for setChild only - not the names.
	 *
	 * @param list The list of children
	 * @throws IOException 
	 */
	public void setChildren(List<AlbumObject> list) throws IOException;

	/**
	 * Return whether this folder contains a file with the supplied name.
	 *
	 * @param name The name of the file to search for
	 * @return true if the file exists in this folder
	 */
	public boolean containsName(String name);

	/**
	 * Moves this object to the target object.
	 *
	 * @param target The object where this shall be moved
	 * @throws IOException If the moving couldn't be done (file not found)
	 */
	public void moveTo(AlbumObject target) throws IOException;
	
	/**
	 * Moves this object to the target object.
	 *
	 * @param target The object where this shall be moved
	 * @param index The index inside the target object
	 * @throws IOException If the moving couldn't be done (file not found)
	 */
	public void moveTo(AlbumObject target, int index) throws IOException;
	
	/**
	 * Moves and renames this object to the target object.
	 *
	 * @param target The object where this shall be moved
	 * @param newName The new name of this object within the target object
	 * @throws IOException If the moving couldn't be done (file not found)
	 */
	public void moveTo(AlbumObject target, String newName) throws IOException;
	
	/**
	 * Moves and renames this object to the target object.
	 *
	 * @param target The object where this shall be moved
	 * @param newName The new name of this object within the target object
	 * @param index The index inside the target object
	 * @throws IOException If the moving couldn't be done (file not found)
	 */
	public void moveTo(AlbumObject target, String newName, int index) throws IOException;

	public String getUniqueName(String name);

	public boolean repairLink(File file) throws IOException;
	
	/**
	 * Adds a list of new files to this object. For folders only.
	 *
	 * @param list The files to add
	 * @throws IOException If something went wrong
	 */
	public void add(List<File> list) throws IOException;

	/**
	 * Adds a set of new children to this object. For folders only.
	 * @param index The index at which to add
	 * @param children The children to add
	 * @throws IOException If something went wrong
	 */
	public void add(int index, Set<AlbumObject> children) throws IOException;

	/**
	 * Adds a new child to this folder. For folders only.
	 * @param index The index at which to add
	 * @param ao The child to add
	 * @throws IOException 
	 */
	public void add(int index, AlbumObject ao) throws IOException;

	/**
	 * Adds a set of new children to this object. For folders only.
	 * If no spot is specified, the child will be added among its folder siblings or last in root folder.
	 * @param children The children to add
	 * @throws IOException If something went wrong
	 */
	public void add(Set<AlbumObject> children) throws IOException;

	/**
	 * Adds a new child to this folder. For folders only.
	 * If no spot is specified, the child will be added among its folder siblings or last in root folder.
	 * @param ao The child to add
	 * @throws IOException If something went wrong
	 */
	public void add(AlbumObject ao) throws IOException;
	
	/**
	 * Gets the current ordering or root folder of this object.
	 * @return ordering
	 */
	public Ordering getOrdering();
	
	/**
	 * Sets the ordering or root folder of this object.
	 * @param ordering The new ordering
	 */
	public void setOrdering(Ordering ordering) throws IOException;
	
	/**
	 * Gets the current folder ordering or root folder of this object.
	 * @return ordering
	 */
	public Ordering getFolderOrdering();
	
	/**
	 * Sets the folder ordering or root folder of this object.
	 * @param ordering The new ordering
	 */
	public void setFolderOrdering(Ordering ordering) throws IOException;
	
	/**
	 * Gets whether folders are to be listed first or root folder of this object.
	 * @return <code>true</code> if folders are listed first, otherwise <code>false</code>
	 */
	public boolean isFoldersFirst();
	
	/**
	 * Sets whether folders are to be listed first or root folder of this object.
	 * @param foldersFirst  <code>true</code> if folders are listed first, otherwise <code>false</code>
	 */
	public void setFoldersFirst(boolean foldersFirst) throws IOException;
	
	/**
	 * Gets whether ordering is reversed root folder of this object.
	 * @return <code>true</code> if ordering is reversed, otherwise <code>false</code>
	 */
	public boolean isReverseOrdering();
	
	/**
	 * Sets whether ordering is reversed root folder of this object.
	 */
	public void setReverseOrdering(boolean reverseOrdering) throws IOException;
	
	/**
	 * Gets whether folder ordering is reversed root folder of this object.
	 * @return <code>true</code> if ordering is reversed, otherwise <code>false</code>
	 */
	public boolean isReverseFolderOrdering();
	
	/**
	 * Sets whether folder ordering is reversed root folder of this object.
	 */
	public void setReverseFolderOrdering(boolean reverseOrdering) throws IOException;
	
	/**
	 * Sets the folder icon to the supplied BufferedImage.
	 * @param thumbnail The BufferedImage to use as folder icon
	 * @param changed Whether to notify listeners that the image was updated
	 * @throws IOException If the icon couldn't be saved
	 */
	public void setRepresentingIcon(BufferedImage thumbnail, boolean changed) throws IOException;
	
	/**
	 * Gets the representing album object for this object.
	 * @return The representing album object
	 */
	public AlbumObject getRepresentingAlbumObject();

	/**
	 * Gets the renderer for this object.
	 * @return The renderer
	 */
	public ImageRenderer getRenderer() throws IOException;
	
	/**
	 * Gets the representing album object for this object.
	 * @param orNull If true only return a object if one has been set specifically
	 * @return The representing album object
	 */
	public AlbumObject getRepresentingAlbumObject(boolean orNull);

	/**
	 * Sets the representing album object for this object.
	 * @param representing
	 */
	public void setRepresentingAlbumObject(AlbumObject representing);
	
	public void updateRepresentingIcon();
	
	/**
	 * Invalidate any references kept by this object.
	 */
	public void invalidate();

	/**
	 * Returns an icon representative for this object
	 * 
	 * @param bounds The maximum size of the icon
	 * @return An ImageIcon for this object
	 */
	ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException;

	ImageIcon getRepresentingIcon(Dimension bounds, boolean fixedShape, boolean enlarge) throws IOException;

	FileFilters.BasicImageInfo getImageInfo() throws IOException;

	public abstract Dimension getSize() throws IOException;
	
	public abstract Dimension getSize(boolean useOriginal) throws IOException;

	File getRepresentingImageFile();

	String getThumbnailPath();
	
	public abstract void addPropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Returns the relative path from the topmost parent to this object.
	 * @return The path
	 */
	public String getPathFromRoot();
	
	public String getPathFrom(AlbumObject from);
	
	public Path getPath();
	
	public AlbumObject getRoot();
	
	public AlbumObject getViewRoot();
	
	public default boolean isUnderView() {
		AlbumObject viewRoot = getViewRoot();
		return viewRoot != null && viewRoot != this;
	}

	public abstract void removePropertyChangeListener(PropertyChangeListener listener);

	public abstract void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public abstract void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public Scope getVars();
	
	public void setVars(Scope vars);
	
	public Scope getPathVars(AlbumObject cwd);

	public void fireModelChanged();
	
	static Stream<AlbumObject> folderTreeOf(AlbumObject folder) {
		return TreeCollection.of(folder).stream().filter(fld -> fld.isFolder());
	}
	
	static Stream<AlbumObject> treeOf(AlbumObject folder) {
		return TreeCollection.of(folder).stream();
	}

	ExecutorService iconLoaderPool = Executors.newFixedThreadPool(8, new NamedThreadFactory("Icon loader"));

	/**
	 * The regions of faces in this image, named where known.
	 */
	public default List<FaceRegion> getFaceRegions() {
		return FaceService.getInstance().getFaceRegions(this);
	}

	public default ElementFactory elements() {
		return new ElementFactory(this);
	}

}
