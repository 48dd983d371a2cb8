package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.dradedex.util.IO;

/**
 * Chains the pages of several folders into sequences, so that the index page of a folder links to
 * the index pages of the folders before and after it, and slide pages link on across folders.
 * Subclasses tell which objects form a sequence.
 */
public abstract class ChainedObjects {

    protected final AlbumObject root;
    protected final AlbumBean engine;

    protected ChainedObjects(AlbumObject root, AlbumBean engine) {
        this.root = root;
        this.engine = engine;
    }

    /**
     * The sequence the object belongs to, in order.
     *
     * @param folders true for the sequence of folders, false for that of the objects with slides
     */
    protected abstract List<AlbumObject> sequenceOf(AlbumObject ao, boolean folders);

    public AlbumObject getPrevious(AlbumObject ao, boolean folders) {
        return neighbour(ao, folders, -1);
    }

    public AlbumObject getNext(AlbumObject ao, boolean folders) {
        return neighbour(ao, folders, 1);
    }

    /**
     * The link from the page of the object to the page of the previous one: from index page to
     * index page for folders, from slide page to slide page otherwise. Null if there is none.
     */
    public String getPreviousPath(AlbumObject ao, boolean folders) {
        return pathTo(ao, getPrevious(ao, folders), folders);
    }

    public String getNextPath(AlbumObject ao, boolean folders) {
        return pathTo(ao, getNext(ao, folders), folders);
    }

    private AlbumObject neighbour(AlbumObject ao, boolean folders, int step) {
        List<AlbumObject> sequence = sequenceOf(ao, folders);
        int i = sequence.indexOf(ao);
        if (i == -1 || i + step < 0 || i + step >= sequence.size()) {
            return null;
        }
        return sequence.get(i + step);
    }

    private String pathTo(AlbumObject from, AlbumObject to, boolean folders) {
        if (to == null) {
            return null;
        }
        PageNamer namer = engine.getPageNamer();
        File fromDir;
        File target;
        if (folders) {
            fromDir = outputDirOf(from);
            target = new File(outputDirOf(to), namer.getIndexName(to.getFile(), 0));
        } else {
            fromDir = new File(outputDirOf(from.getParent()), engine.getSlideDirectory());
            target = new File(new File(outputDirOf(to.getParent()), engine.getSlideDirectory()), namer.getSlideName(to.getFile()));
        }
        String path = IO.relativePath(target, fromDir);
        return engine.isUrlEncode() ? IO.urlEncode(path) : path;
    }

    private File outputDirOf(AlbumObject folder) {
        String path = folder.getPathFromRoot();
        return path.isEmpty() ? engine.rootOutputDir : new File(engine.rootOutputDir, path);
    }

    /**
     * The objects of a folder that get pages: the visible subfolders, or the visible objects
     * other than folders and web pages.
     */
    protected List<AlbumObject> visibleChildren(AlbumObject folder, boolean folders) {
        List<AlbumObject> children = new ArrayList<>();
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden() && ao.isFolder() == folders && ao.getCategory() != Category.webPage) {
                children.add(ao);
            }
        }
        return children;
    }
}
