package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import net.milenix.util.UnorderedArrayList;
import net.milenix.views.View;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.JViewExplorer;

/**
 * A folder whose children are built by the view's transformer from the view source and cached in
 * children until invalidated.
 */
public class ViewAlbumObject extends VirtualFolder {
	private transient AlbumObject viewSource;

	private transient Exception lastException;
	
	private transient List<AlbumObject> tmpChildren;

	private transient JViewExplorer viewExplorer;

	/** Guards the start and end of a build's snapshot into {@link #children}. See {@link #getChildren(boolean)}. */
	private static final Object BUILD_LOCK = new Object();

	/** Set when {@link #invalidate()} is called while {@link #tmpChildren} is being built; consulted under {@link #BUILD_LOCK} once the build completes. */
	private transient boolean invalidatePending;

	public ViewAlbumObject(File f, AlbumObject p, AlbumObjectFactory factory) {
		super(f, p, factory);
	}

	@Override
	public void remove(AlbumObject ao) {
		safeGetChildren().remove(ao);
		getNameMap().remove(ao.getKey());
	}

	@Override
	public void add(AlbumObject ao) {
		safeGetChildren().add(ao);
		String key = ao.getKey();
		getNameMap().put(key, ao);
	}

	/**
	 * Get children, if build this method returns the list of children built so far.
	 * @return the list of children, possibly incomplete if build
	 */
	public List<AlbumObject> safeGetChildren() {
		// While a build runs, children is null, so add() and remove() reach the list being built.
		return children != null ? children : tmpChildren;
	}

	@Override
	public Category getCategory() {
		if (category == null) {
			// A view folder with no category set reports Category.view.
			category = Category.view;
		}
		return super.getCategory();
	}

	public View getView() {
		return (View) getProperties().get("view");
	}
	
	@Override
	protected NameMap getNameMap() {
		// The EDT takes the map being built rather than wait for the build to end.
		NameMap building = nameMap;
		if (building != null && SwingUtilities.isEventDispatchThread() && isBuilding()) {
			return building;
		}
		synchronized (this) {
			if (nameMap == null) {
				// getChildren() creates nameMap as a side effect. Both methods lock this object, so a
				// call from inside a build re-enters the same monitor.
				getChildren();
			}
			return nameMap;
		}
	}

	private void sortTree(List<AlbumObject> aChildren) {
		TreeCollection.of(aChildren).stream()
			.filter(ao -> ao instanceof VirtualFolder)
			.forEach(vf -> ((VirtualFolder)vf).reorder());
	}

	public boolean isBuilding() {
		return tmpChildren != null;
	}

	@Override
	public List<AlbumObject> getChildren(boolean isOrdered) {
		if (children == null) {
			// The EDT never waits on this object's monitor while a build runs. It gets the partial
			// list instead.
			List<AlbumObject> building = tmpChildren;
			if (SwingUtilities.isEventDispatchThread() && building != null) {
				return building;
			}
			// The build fills the private tmpChildren list, so an EDT caller
			// sees the children built so far. An invalidate() arriving while
			// the build runs is recorded as pending and handled when the
			// build ends. children is published in a finally block.
			synchronized (this) {
				if (children == null) {
					List<AlbumObject> staleResult = null;
					synchronized (BUILD_LOCK) {
						tmpChildren = isOrdered ? new ArrayList<>() : new UnorderedArrayList<>();
						// A pending flag left from an earlier build must not drop this new result.
						invalidatePending = false;
					}
					// A fresh map before transforming, since add() puts every child into it.
					nameMap = new NameMap();
					net.milenix.views.View view = getView();
					try {
						lastException = null;
						// getViewSource() may throw IllegalArgumentException, which the
						// RuntimeException branch records and rethrows.
						view.getTransformer().transform(getViewSource(), this);
						if (isOrdered) {
							// Sort nested virtual folders first, then this level
							sortTree(tmpChildren);
	
							reorder(tmpChildren, orderer.getOrdering(), orderer.isReverseOrdering());
						}
					} catch (OperationAbortedException ex) {
						// The build was aborted; the partially built list must
						// not be handed out as the authoritative result.
						tmpChildren = null;
						children = null;
						nameMap = null;
						// The finally block still runs and publishes the null tmpChildren, so the
						// next call rebuilds.
						throw ex;
					} catch (RuntimeException ex) {
						lastException = ex;
						System.err.println("Error processing view "+this+": "+ex.getMessage());
						throw ex;
					} catch (Throwable t) {
						// System errors, report and rethrow; the partial list is not cached
						t.printStackTrace(System.err);
						tmpChildren = null;
						nameMap = null;
						if (t instanceof Error) {
							throw (Error) t;
						}
						throw new RuntimeException(t);
					} finally {
						// Publish the built list under BUILD_LOCK. If an
						// invalidate() arrived while the build ran, drop the
						// cache but still hand the built list to this caller.
						List<AlbumObject> built = tmpChildren;
						boolean stale;
						synchronized (BUILD_LOCK) {
							// Publishing, clearing tmpChildren and reading the flag happen under
							// one lock. An invalidate() then either sees a build and sets the flag
							// read here, or sees none and invalidates directly.
							children = built;
							tmpChildren = null;
							stale = invalidatePending;
							invalidatePending = false;
						}
						if (stale) {
							children = null;
							nameMap = null;
							staleResult = built;
						}
					}
					// The built list is still returned once, although it is not cached.
					if (staleResult != null) {
						// The cache was dropped; the next call rebuilds.
						return staleResult;
					}
				}
			}
		}
		return children;
	}

	@Override
	public void invalidate() {
		// If a build is in progress, defer the invalidation to the end of
		// getChildren(), which drops the cache once the build is done.
		synchronized (BUILD_LOCK) {
			// tmpChildren is non-null exactly while a build runs.
			if (tmpChildren != null) {
				invalidatePending = true;
				return;
			}
		}
		super.invalidate();
		// The children are built from the view source again
		children = null;
		nameMap = null;
	}
	
	public AlbumObject getViewSource() {
		if (viewSource == null) {
			AlbumObject root = getRoot();
			viewSource = root.getChild(getProperties().get("viewSource", ""));
			if (viewSource == null) {
				lastException = new IllegalArgumentException("View source '"+getProperties().get("viewSource", "")+"' not found");
				// Outside a build this leaves the folder with no children. Inside a build, the
				// finally block replaces it with the built list.
				children = new ArrayList<>();
				throw (IllegalArgumentException)lastException;
			}
		}
		return viewSource;
	}

	public void setViewSource(AlbumObject ao) {
		viewSource = ao;
		// The next getChildren() rebuilds from the new source. If a build is running, the
		// invalidation is deferred to its end.
		invalidate();
	}

	public Exception getLastException() {
		return lastException;
	}

	public void exploreView(MileNixExplorer explorer) {
		// One explorer window per view, reused and brought to front on later calls.
		if (viewExplorer == null) {
			viewExplorer = new JViewExplorer(explorer, this);
			viewExplorer.setVisible(true);
		} else {
			viewExplorer.setVisible(true);
			viewExplorer.toFront();
		}
	}
}
