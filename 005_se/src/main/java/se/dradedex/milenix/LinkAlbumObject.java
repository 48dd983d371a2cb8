package se.dradedex.milenix;

import java.io.IOException;

/**
 * An album object that stands for another one in a virtual folder, e.g. an image of a view or of
 * an album made with another structure. It is an object of the same file placed in the virtual
 * folder, so its place and its variables follow the virtual structure, while its album data
 * (properties, caption, inclusion, attachments, metadata) is that of the object it stands for. It
 * answers the methods marked {@link se.dradedex.util.annotations.NoLinkForward} itself: it is an
 * internal link, and it lies within its virtual folder.
 */
public class LinkAlbumObject extends FileAlbumObject {

    private final AlbumObject target;

    /**
     * A link to the target in the folder.
     */
    public LinkAlbumObject(AlbumObject target, AlbumObject folder) {
        super(target.getFile(), folder, folder.getFactory());
        this.target = target;
    }

    /**
     * The object this link stands for.
     */
    public AlbumObject getTarget() {
        return target;
    }

    @Override
    public boolean isLink() {
        return true;
    }

    @Override
    public boolean isInternalLink() {
        return true;
    }

    @Override
    public AlbumObjectProperties getProperties() {
        return target.getProperties();
    }

    @Override
    public Attachments getAttachments() {
        return target.getAttachments();
    }

    @Override
    public XmpManager getXmpManager() {
        return target.getXmpManager();
    }

    @Override
    public AlbumObjectMetadata getMetadata() {
        return target.getMetadata();
    }

    @Override
    public String getComment() {
        return target.getComment();
    }

    @Override
    public void setComment(String comment) throws IOException {
        target.setComment(comment);
    }

    @Override
    public boolean isIncluded() {
        return target.isIncluded();
    }

    @Override
    public void setIncluded(boolean included) throws IOException {
        target.setIncluded(included);
    }

    @Override
    public long getWhenAdded() {
        return target.getWhenAdded();
    }

    @Override
    public long getCameraDate() {
        return target.getCameraDate();
    }

    /**
     * Takes the link out of its virtual folder; the file and the object it stands for stay.
     */
    @Override
    public void delete() {
        if (getParent() instanceof VirtualFolder) {
            ((VirtualFolder) getParent()).remove(this);
            getParent().fireModelChanged();
        }
    }
}
