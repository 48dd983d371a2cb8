package se.dradedex.io;

import java.io.File;
import java.io.IOException;

import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.AlbumObjectProperties;

/**
 * Version of <code>java.io.File</code> where the isDirectory attribute and the
 * file date are cached after the first lookup.
 */
@SuppressWarnings("serial")
public class FastFile extends File {

    private boolean directory;
    private boolean isDirectoryAsked;
    private long modificationDate = 0;
    private File originalFile;
    private AlbumObjectMetadata meta;
    private AlbumObjectProperties properties;
    
	/**
	 * The path comes from the link for a LinkFile, while isDirectory, dates, metadata and
	 * properties are read from the wrapped original.
	 */
	public FastFile(File f) {
		// A LinkFile is represented by the path of its link
		super(f instanceof LinkFile ? ((LinkFile) f).getLink().getAbsolutePath() : f.getAbsolutePath());
		
		originalFile = f;
	}

	@Override
	public final boolean isDirectory() {
		// A separate flag is needed because false is a valid cached answer.
		if (!isDirectoryAsked) {
			directory = originalFile.isDirectory();
			isDirectoryAsked = true;
		}
		return directory;
	}

	@Override
    public final long lastModified() {
		// Zero marks "not yet read", so a file reporting 0 is queried again on every call.
		if (modificationDate == 0) {
			modificationDate = originalFile.lastModified();
		}
		return modificationDate;
	}
	
	@Override
	public final boolean setLastModified(long modificationDate) {
		boolean ok = originalFile.setLastModified(modificationDate);
		// The cache changes only if the underlying file accepted the date.
		if (ok) {
			this.modificationDate = modificationDate;
		}
		return ok;
	}
	
	/**
	 * Get the camera date for this FastFile, as read by
	 * <code>AlbumObjectMetadata</code>.
	 * 
	 * @return camera date.
	 */
	public long getCameraDate() {
		if (meta == null) {
			try {
				meta = AlbumObjectMetadata.getInstance(originalFile);
			} catch (IOException ex) {
				// meta stays null on failure, so the next call tries again.
				throw new RuntimeException(ex);
			}
		}
		return meta.getCameraDate();
	}
	
	public AlbumObjectProperties getProperties() {
		if (properties == null) {
			properties = new AlbumObjectProperties(originalFile);
		}
		return properties;
	}
	
	/**
	 * Return the wrapped original <code>File</code>.
	 * 
	 * @return the wrapped original <code>File</code>.
	 */
	public final File unWrap() {
		return originalFile;
	}
}
