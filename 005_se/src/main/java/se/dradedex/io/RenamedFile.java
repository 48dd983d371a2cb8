package se.dradedex.io;

import java.io.File;

/**
 * A file shown under another name: the path is the new name while the content, and the album
 * object's stored properties, stay with the target file.
 */
public class RenamedFile extends File {
	private final File target;

	public RenamedFile(File parent, String name, File target) {
		super(parent, name);
		this.target = target;
	}

	public File getTarget() {
		return target;
	}

	@Override
	public boolean exists() {
		return target.exists();
	}

	@Override
	public boolean isDirectory() {
		return target.isDirectory();
	}

	@Override
	public boolean isFile() {
		return target.isFile();
	}

	@Override
	public long lastModified() {
		return target.lastModified();
	}

	@Override
	public long length() {
		return target.length();
	}
}
