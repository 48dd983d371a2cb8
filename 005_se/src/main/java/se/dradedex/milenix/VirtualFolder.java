package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder that exists only in the album structure, made by a transformer or a view: it holds
 * links to album objects and other virtual folders. Nothing of it is written to disk; it stands
 * for a real folder (such as the root of a transformed album) or for a
 * {@link se.dradedex.milenix.io.VirtualDirectory}.
 */
public class VirtualFolder extends AlbumObjectImpl {

    protected List<AlbumObject> children;
    protected NameMap nameMap;

    public VirtualFolder(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
        if (orderer == null) {
            orderer = new AlbumObjectOrderer(this);
        }
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * The name to show, which may tell more than the name.
     */
    public String getDisplayName() {
        return getName();
    }

    @Override
    public List<AlbumObject> getChildren() {
        return getChildren(!factory.isIgnoreOrdering());
    }

    @Override
    public synchronized List<AlbumObject> getChildren(boolean ordered) {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }

    /**
     * Sets the children in memory only.
     */
    @Override
    public void setChildren(List<AlbumObject> list) {
        synchronized (this) {
            children = list;
            nameMap = null;
            representingAlbumObject = null;
        }
        firePropertyChange("children", null, list);
    }

    @Override
    protected synchronized NameMap getNameMap() {
        if (nameMap == null) {
            nameMap = new NameMap();
            for (AlbumObject ao : getChildren(false)) {
                nameMap.put(ao.getKey(), ao);
            }
        }
        return nameMap;
    }

    @Override
    public synchronized void add(AlbumObject ao) {
        getChildren(false).add(ao);
        getNameMap().put(ao.getKey(), ao);
    }

    @Override
    public synchronized void add(int index, AlbumObject ao) {
        getChildren(false).add(index, ao);
        getNameMap().put(ao.getKey(), ao);
    }

    public synchronized void remove(AlbumObject ao) {
        getChildren(false).remove(ao);
        getNameMap().remove(ao.getKey());
    }

    /**
     * Adds a link to the object.
     */
    public void addFileOf(AlbumObject ao) {
        add(new LinkAlbumObject(ao, this));
    }

    /**
     * Sorts the children by the folder's ordering.
     */
    public void reorder() {
        List<AlbumObject> list;
        synchronized (this) {
            list = getChildren(false);
            reorder(list, orderer.getOrdering(), orderer.isReverseOrdering());
        }
        firePropertyChange("children", null, list);
    }

    protected void reorder(List<AlbumObject> list, AlbumObject.Ordering ordering, boolean reverse) {
        if (ordering != AlbumObject.Ordering.custom) {
            list.sort(ordering.getComparator(reverse));
        }
    }

    /**
     * Forgets what was derived from the children; the children stay.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        representingAlbumObject = null;
        thumbnailCache.clear();
        firePropertyChange("invalidated", null, null);
    }
}
