package se.dradedex.milenix.io;

import java.io.File;

/**
 * A folder that exists only in the album structure, such as a group made by a view or a
 * structure transformer. It counts as an existing, empty folder; nothing of it is stored on disk.
 */
public class VirtualDirectory extends File {

	public VirtualDirectory(File parent, String name) {
		super(parent, name);
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public long lastModified() {
		File parent = getParentFile();
		return parent != null ? parent.lastModified() : 0L;
	}

	@Override
	public String[] list() {
		return new String[0];
	}

	@Override
	public File[] listFiles() {
		return new File[0];
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean mkdirs() {
		return false;
	}

	@Override
	public boolean delete() {
		return true;
	}
}
