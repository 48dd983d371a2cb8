/*
 * Presents a directory as a stack of folders in which every lookup or listing falls back to a
 * background ChainedDirectory, which may itself be chained. getFile and listFiles resolve each
 * name to the foreground entry unless that entry is absent or an optional Decider prefers the
 * background one. A foreground folder can therefore override background files by name. Listings
 * merge all levels recursively and are sorted by name only when sortFileList is set.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChainedDirectory extends File implements Serializable {
	/**
	 * Prefers the background file only when it is strictly newer; equal timestamps keep the
	 * foreground file.
	 */
	private static class LastModifiedDecider implements Decider {
		@Override
		public boolean useBackgroundFile(File backgroundFile, File foregroundFile) {
			return backgroundFile.lastModified() > foregroundFile.lastModified();
		}
	}

	public interface Decider {
		boolean useBackgroundFile(File backgroundFile, File foregroundFile);
	}

	public static final Decider lastModifiedDecider = new LastModifiedDecider();
	private ChainedDirectory backgroundDir;
	private boolean sortFileList;
	private Decider decider;

	public boolean isSortFileList() {
		return sortFileList;
	}

	public void setSortFileList(boolean sortFileList) {
		this.sortFileList = sortFileList;
	}

	public ChainedDirectory(File dir) {
		super(dir.getAbsolutePath());
		if (dir == null) throw new NullPointerException();
	}
	
	public ChainedDirectory(File dir, ChainedDirectory backgroundDir) {
		this(dir, backgroundDir, null);
	}

	public ChainedDirectory(File dir, ChainedDirectory backgroundDir,
			Decider decider) {
		super(dir.getAbsolutePath());
		this.decider = decider;

		if (dir == null) throw new NullPointerException();
		this.backgroundDir = backgroundDir;
	}

	public File getDirectory() {
		return new File(this.getAbsolutePath());
	}
	
	public ChainedDirectory getBackgroundDirectory() {
		return backgroundDir;
	}
	
	/**
	 * Recurses through the chain. When the foreground file is missing, the background result is
	 * returned even if that file does not exist either. The Decider is consulted only when both
	 * files exist.
	 */
	public File getFile(String name) {
		File f = new File(this, name);
		if (backgroundDir != null) {
			File bgFile = backgroundDir.getFile(name);
			if (!f.exists() 
					|| decider != null
					&& bgFile.exists() && decider.useBackgroundFile(bgFile, f)) {
				return backgroundDir.getFile(name);
			}
		}
		return f;
	}
	
	@Override
	public File[] listFiles() {
		return listFiles((FileFilter) null);
	}
	
	@Override
	public File[] listFiles(FileFilter filter) { 
		File[] files = doListFiles(filter);
		
		if (sortFileList) {
			Arrays.sort(files, (o1, o2) -> o1.getName().compareTo(o2.getName()));
		}
		
		return files;
	}

	/**
	 * Names are the map keys, so a background entry replaces a foreground one only when the
	 * foreground lacks that name or the Decider picks it. HashMap gives no order, which is why
	 * sorting is optional in listFiles.
	 */
	private File[] doListFiles(FileFilter filter) {
		File[] files = super.listFiles(filter);
		if (files == null)
			files = new File[0];
		
		if (backgroundDir != null) {
			File[] bgfiles = backgroundDir.listFiles(filter);
			
			Map<String, File> allfiles = new HashMap<>();
			for (File file : files) {
				allfiles.put(file.getName(), file);
			}
		
			for (File bgfile : bgfiles) {
				if (!allfiles.containsKey(bgfile.getName()) 
						|| decider != null 
						&& decider.useBackgroundFile(bgfile, allfiles.get(bgfile.getName())))
					allfiles.put(bgfile.getName(), bgfile);
			}
			
			return allfiles.values().toArray(new File[0]);
		} else {
			return files;	
		}
	}
}
