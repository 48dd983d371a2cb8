package se.dradedex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * A File that reads its attributes (existence, type, size, date) once and then answers from
 * memory, which makes repeated checks during an album make cheap. Changes through this object
 * update or drop the cache; clear() drops it after outside changes.
 */
public class CachedFile extends File implements Cached {
	private transient BasicFileAttributes attributes;
	private transient boolean read;
	private transient boolean cacheing = true;

	public CachedFile(File f) {
		super(f.getPath());
	}

	public CachedFile(File parent, String name) {
		super(parent, name);
	}

	/**
	 * The files in dir by name, or an empty map if dir cannot be listed.
	 */
	public static Map<String, CachedFile> map(File dir) {
		Map<String, CachedFile> map = new HashMap<>();
		CachedFile[] files = listFiles(dir);
		if (files != null) {
			for (CachedFile f : files) {
				map.put(f.getName(), f);
			}
		}
		return map;
	}

	/**
	 * The files in dir, or null if dir is no folder or cannot be read.
	 */
	public static CachedFile[] listFiles(File dir) {
		String[] names = dir.list();
		if (names == null) {
			return null;
		}
		CachedFile[] files = new CachedFile[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new CachedFile(dir, names[i]);
		}
		return files;
	}

	@Override
	public CachedFile[] listFiles() {
		return listFiles(this);
	}

	/**
	 * A plain File for the same path.
	 */
	public File toFile() {
		return new File(getPath());
	}

	/**
	 * Forgets the cached attributes, so the next question reads them again.
	 */
	public synchronized void clear() {
		attributes = null;
		read = false;
	}

	@Override
	public synchronized void setCacheing(boolean cacheing) {
		this.cacheing = cacheing;
		clear();
	}

	private synchronized BasicFileAttributes attributes() {
		if (!read || !cacheing) {
			try {
				attributes = Files.readAttributes(toPath(), BasicFileAttributes.class);
			} catch (IOException | SecurityException ex) {
				attributes = null;
			}
			read = true;
		}
		return attributes;
	}

	@Override
	public boolean exists() {
		return attributes() != null;
	}

	@Override
	public boolean isDirectory() {
		BasicFileAttributes a = attributes();
		return a != null && a.isDirectory();
	}

	@Override
	public boolean isFile() {
		BasicFileAttributes a = attributes();
		return a != null && a.isRegularFile();
	}

	@Override
	public long lastModified() {
		BasicFileAttributes a = attributes();
		return a != null ? a.lastModifiedTime().toMillis() : 0L;
	}

	@Override
	public long length() {
		BasicFileAttributes a = attributes();
		return a != null && !a.isDirectory() ? a.size() : 0L;
	}

	@Override
	public boolean setLastModified(long time) {
		clear();
		return super.setLastModified(time);
	}

	@Override
	public boolean delete() {
		clear();
		return super.delete();
	}

	@Override
	public boolean renameTo(File dest) {
		clear();
		if (dest instanceof CachedFile) {
			((CachedFile) dest).clear();
		}
		return super.renameTo(dest);
	}

	@Override
	public boolean mkdir() {
		clear();
		return super.mkdir();
	}

	@Override
	public boolean mkdirs() {
		clear();
		return super.mkdirs();
	}

	@Override
	public boolean createNewFile() throws IOException {
		clear();
		return super.createNewFile();
	}
}
