/*
 * Holds one FTP listing entry exactly as the constructor receives it. The single modified date
 * fills both dates, and any entry not flagged as a directory counts as a file, links included.
 */
package net.milenix.remotefs;

import java.util.Date;

/**
 * An entry of an FTP directory listing.
 */
public class FtpFile extends RemoteFile {

	private final boolean directory;
	private final boolean link;

	public FtpFile(String name, long size, Date modified, boolean directory, boolean link) {
		this.name = name;
		this.size = size;
		this.creationDate = modified;
		this.modificationDate = modified;
		this.directory = directory;
		this.link = link;
	}

	@Override
	public boolean isFile() {
		return !directory;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isLink() {
		return link;
	}
}
