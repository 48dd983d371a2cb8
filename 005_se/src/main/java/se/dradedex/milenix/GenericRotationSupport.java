package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;

/**
 * The orientation of any album object: the one the user gave it, kept in its properties, else
 * the one stored in its image's EXIF data. The files themselves are not changed.
 */
public class GenericRotationSupport {

    private GenericRotationSupport() {
    }

    public static Orientation getOrientation(AlbumObject ao) {
        Object o = ao.getProperties().get(AlbumObjectProperties.ORIENTATION);
        if (o instanceof Orientation) {
            return (Orientation) o;
        }
        if (ao.getCategory() == Category.image) {
            Metadata md = ao.getMetadata().getMetadata();
            ExifIFD0Directory dir = md != null ? md.getFirstDirectoryOfType(ExifIFD0Directory.class) : null;
            if (dir != null && dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                try {
                    return Orientation.of(dir.getInt(ExifIFD0Directory.TAG_ORIENTATION));
                } catch (MetadataException ex) {
                    // Read as normal
                }
            }
        }
        return Orientation.normal;
    }

    public static void setOrientation(Orientation orientation, AlbumObject ao) throws FileNotFoundException {
        AlbumObjectProperties props = ao.getProperties();
        props.put(AlbumObjectProperties.ORIENTATION, orientation);
        props.store();
    }

    /**
     * Turns an image loaded from the object's file upright.
     */
    public static BufferedImage adjustOrientation(BufferedImage image, AlbumObject ao) {
        return RotationSupport.adjustOrientation(image, ao.getOrientation());
    }
}
