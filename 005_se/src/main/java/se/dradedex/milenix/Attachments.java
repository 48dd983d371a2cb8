package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

/**
 * Files attached to an album object: an image that represents it, such as a video's poster, and
 * an audio clip played with it. The attached files are kept in the attachments folder of the
 * object's folder; the object's properties name them.
 */
public class Attachments {

    public enum Type {
        IMAGE("attachedImage"), AUDIO("attachedAudio");

        private final String key;

        Type(String key) {
            this.key = key;
        }
    }

    private final AlbumObject ao;

    public Attachments(AlbumObject ao) {
        this.ao = ao;
    }

    /**
     * The attachments folder of the folder a file is in.
     */
    public static File getAttachmentsDir(File file) {
        return new File(AlbumObjectImpl.getMileNixFolder(file), "attachments");
    }

    /**
     * The attachments folder of this object's folder.
     *
     * @param create whether to make the folder when it is missing
     */
    public File getAttachmentsDir(boolean create) {
        File dir = getAttachmentsDir(ao.getFile());
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The attached file of the type, null if there is none.
     */
    public File get(Type type) {
        Object name = ao.getProperties().get(type.key);
        if (!(name instanceof String) || ((String) name).isEmpty()) {
            return null;
        }
        File f = new File((String) name);
        return f.isAbsolute() ? f : new File(getAttachmentsDir(false), (String) name);
    }

    /**
     * Whether a file of the type is attached and exists.
     */
    public boolean isPresent(Type type) {
        File f = get(type);
        return f != null && f.exists();
    }

    /**
     * Attaches a file of the type in place of the one attached before. Null removes the
     * attachment; an attached file in the attachments folder is then deleted.
     */
    public void set(File file, Type type) {
        File old = get(type);
        AlbumObjectProperties props = ao.getProperties();
        if (file == null) {
            props.remove(type.key);
        } else {
            File dir = getAttachmentsDir(false);
            props.put(type.key, dir.equals(file.getAbsoluteFile().getParentFile()) ? file.getName() : file.getAbsolutePath());
        }
        props.save();
        if (old != null && !old.equals(file) && getAttachmentsDir(false).equals(old.getAbsoluteFile().getParentFile())) {
            old.delete();
        }
        if (type == Type.IMAGE) {
            ao.updateRepresentingIcon();
        }
        if (ao instanceof AlbumObjectImpl) {
            ((AlbumObjectImpl) ao).firePropertyChange("attachments", old, file);
        }
    }
}
