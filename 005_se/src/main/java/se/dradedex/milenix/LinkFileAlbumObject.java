/*
 * Represents a link file in the album tree and, when its target lies under the engine's root image
 * directory, forwards properties, attachments, children and the representative object to the album
 * object at that target. Whether the link is internal is computed once and cached. The target is
 * found by looking up its path relative to the root, and is cached once found. Children sit behind
 * a soft reference, so they may be fetched again after garbage collection.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.List;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;

/**
 * An album object representing a link file.
 * If the link file points to something under the root image directory,
 * this object will be effectively the same as the target.
 * The {@link #isLink()} function will still yield true, though.
 */
public class LinkFileAlbumObject extends FileAlbumObject
{
    /**
     * Null until isInternalLink first computes it; transient, so it is computed again after
     * deserialization.
     */
    private transient Boolean internal;
    private AlbumObject internalTarget;
    
    public LinkFileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory)
    {
        super(file, parent, factory);
    }

    @Override
    public AlbumObjectProperties getProperties()
    {
        getInternalTarget();
        return internalTarget != null && internalTarget != this
            ? internalTarget.getProperties()
            : super.getProperties();
    }

    @Override
    public Attachments getAttachments()
    {
        getInternalTarget();
        return internalTarget != null && internalTarget != this
            ? internalTarget.getAttachments()
            : super.getAttachments();
    }

    @Override
    public boolean isLink()
    {
        return true;
    }

    @Override
    public boolean isInternalLink()
    {
        if (internal == null)
            internal = IO.isSubdirectoryOf(LinkFile.targetOf(this.getFile()), getEngine().getRootImageDir());
        
        return internal;
    }
    
    public AlbumObject getInternalTarget()
    {
        // The lookup is retried on every call while no target is cached, for example when it found
        // nothing or found this link itself.
        if (internalTarget == null && isInternalLink())
        {
            AlbumObject root = getRoot();
            // Root-relative path with '/' separators, so the child lookup does not depend on the
            // platform's separator.
            String childPath = root.getPath().relativize(LinkFile.linkOf(LinkFile.targetOf(getFile())).toPath()).
        	    			           toString().
        	    			           replace(File.separatorChar, '/');
            AlbumObject it = root.getChild(childPath);
            if (it != this)
                internalTarget = it;
        }
        
        return internalTarget;
    }
    
    @Override
    public List<AlbumObject> getChildren(boolean ordered) throws UncheckedIOException
    {
        // A cached list that is still live, or an engine that does not link this object
        // internally, keeps the ordinary file behaviour.
        if ((children != null && children.get() != null) || !getEngine().isLinkInternally(this))
            return super.getChildren(ordered);

        List<AlbumObject> children = getInternalTarget().getChildren(ordered);
        this.children = new SoftReference<>(children);
        return children;
    }
    
    @Override
    protected AlbumObjectImpl getRepObject(AlbumObjectImpl.VisitorContext ctx)
    {
        if (getEngine().isLinkInternally(this))
        {
            AlbumObjectImpl rep = (AlbumObjectImpl)getInternalTarget();
            if (rep != null)
            {
                AlbumObjectImpl rep2 = rep.getRepObject(ctx);
                // Falls back to the target itself when it has no representative of its own.
                rep = rep2 != null ? rep2 : rep;
                setRep(rep);
                return rep;
            }
        }
            
        return super.getRepObject(ctx);
    }
}
