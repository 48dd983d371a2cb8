package se.dradedex.milenix;

import java.util.Date;

import net.milenix.remotefs.RemoteFile;

/**
 * A remote file known by its path relative to an album folder, as listed in the album's
 * manifest.
 */
public class RemoteFileImpl extends RemoteFile {

	public RemoteFileImpl(String relativePath, long size, long lastModified) {
		this.name = relativePath;
		this.size = size;
		this.modificationDate = new Date(lastModified);
		this.creationDate = modificationDate;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isLink() {
		return false;
	}
}
