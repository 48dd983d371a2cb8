package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

/**
 * The metadata read from an album object's file, such as EXIF and IPTC, with the date it was
 * taken.
 */
public class AlbumObjectMetadata {

    /**
     * The file's metadata, null for files without readable metadata, such as folders.
     */
    public final Metadata metadata;
    /**
     * When the picture or video was taken, else when the camera last saved it; 0 if unknown.
     */
    public final long cameraDate;
    private final long realCameraDate;

    private AlbumObjectMetadata(Metadata metadata) {
        this.metadata = metadata;
        this.realCameraDate = readRealCameraDate(metadata);
        long date = realCameraDate;
        if (date == 0 && metadata != null) {
            ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            date = time(ifd0 != null ? ifd0.getDate(ExifIFD0Directory.TAG_DATETIME, TimeZone.getDefault()) : null);
        }
        this.cameraDate = date;
    }

    /**
     * Reads the metadata of the file. Files whose format carries no metadata give empty
     * metadata.
     */
    public static AlbumObjectMetadata getInstance(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return new AlbumObjectMetadata(null);
        }
        try {
            return new AlbumObjectMetadata(ImageMetadataReader.readMetadata(file));
        } catch (ImageProcessingException | RuntimeException ex) {
            // Not a format with metadata
            return new AlbumObjectMetadata(null);
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * The date the picture or video was taken, else the date the camera last saved it; 0 if
     * unknown.
     */
    public long getCameraDate() {
        return cameraDate;
    }

    /**
     * The date the picture or video was taken, from the original date of the metadata only; 0 if
     * unknown.
     */
    public long getRealCameraDate() {
        return realCameraDate;
    }

    private static long readRealCameraDate(Metadata md) {
        if (md == null) {
            return 0;
        }
        TimeZone tz = TimeZone.getDefault();
        ExifSubIFDDirectory exif = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        if (exif != null) {
            Date d = exif.getDateOriginal(tz);
            if (d == null) {
                d = exif.getDateDigitized(tz);
            }
            if (d != null) {
                return d.getTime();
            }
        }
        IptcDirectory iptc = md.getFirstDirectoryOfType(IptcDirectory.class);
        if (iptc != null && iptc.getDateCreated() != null) {
            return iptc.getDateCreated().getTime();
        }
        // Videos keep their creation time in UTC
        QuickTimeDirectory qt = md.getFirstDirectoryOfType(QuickTimeDirectory.class);
        if (qt != null) {
            long t = time(qt.getDate(QuickTimeDirectory.TAG_CREATION_TIME));
            if (t != 0) {
                return t;
            }
        }
        Mp4Directory mp4 = md.getFirstDirectoryOfType(Mp4Directory.class);
        if (mp4 != null) {
            return time(mp4.getDate(Mp4Directory.TAG_CREATION_TIME));
        }
        return 0;
    }

    /**
     * Video formats give 1904-01-01 or 1970-01-01 for an unset date.
     */
    private static long time(Date d) {
        return d != null && d.getTime() > 0 ? d.getTime() : 0;
    }
}
