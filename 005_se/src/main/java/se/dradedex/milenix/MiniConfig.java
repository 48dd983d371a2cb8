/*
 * Resolves the install, config, skins, plugins and extension folders once per process and exposes
 * them as public fields of a lazily created singleton. The extension folder chains the per-user
 * config ext folder in front of the install's ext folder.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.Serializable;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.Platform;

public class MiniConfig implements Serializable {
	private static MiniConfig theConfig;
	
	public File progDir;
	public File skinsDir;
	public File pluginsDir;
	public ChainedDirectory chainedExtDir;
	public File configDir;
	
	/**
	 * The config directory is set first because newProgDir builds on it. The install directory
	 * comes from the property, else the parent of the first class path entry containing
	 * "milenix.jar", else the working directory.
	 */
	private MiniConfig() {
		setConfigDir();
		String instDirName = System.getProperty("milenix.installation.dir");
		if (instDirName == null) {
			// Example: with class path /opt/mn/milenix.jar:/opt/mn/lib/a.jar, the first entry
			// matches and progDir becomes /opt/mn. With no match, the whole class path string is
			// tried as one file, which exists only when there is a single entry.
			String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
			File classPath = new File(System.getProperty("java.class.path"));
			for (String path : paths) {
				if (path.toLowerCase().contains("milenix.jar")) {
					classPath = new File(path);
					break;
				}
			}
			if (classPath.exists()) {
				progDir = classPath.getAbsoluteFile().getParentFile();
				System.setProperty("milenix.installation.dir", progDir.getAbsolutePath());
			} else {
				progDir = new File("").getAbsoluteFile();
			}
		} else {
			progDir = new File(instDirName);
		}
		newProgDir();
	}
	
	public static MiniConfig getMiniConfig() {
		if (theConfig == null) {
			theConfig = new MiniConfig();
		}
		return theConfig;
	}

	private void newProgDir() {
		skinsDir = new File(progDir, "skins");
		pluginsDir = new File(progDir, "plugins");
		// With no Decider, a file in the config ext folder always wins over a file with the same
		// name in the install ext folder.
		chainedExtDir = new ChainedDirectory(new File(configDir, "ext"),
				new ChainedDirectory(new File(progDir, "ext")));
	}

	private void setConfigDir() {
		File appdataDir = null;
		String appdata = System.getProperty("appdata");
		// The system property takes precedence over the APPDATA variable; the platform fallbacks
		// below run only when neither is set.
		if (appdata == null) {
			try {
				appdata = System.getenv("APPDATA");
			} catch (Throwable ignored) { }
		}
		if (appdata != null) {
			appdataDir = new File(appdata);
		} else if (Platform.isWindows()) {
			File f = new File(System.getProperty("user.home"), "Application Data");
			if (f.exists()) {
				appdataDir = f;
			}
		} else if (Platform.isMac()) {
			appdataDir = new File(System.getProperty("user.home"), "Library");
		} else {
			configDir = new File(System.getProperty("user.home"), ".milenix");
		}
		if (appdataDir != null) {
			configDir = new File(appdataDir, "MileNix");
		}
		// On Windows without an existing Application Data folder nothing is set, so construction
		// fails here.
		if (configDir == null) {
			throw new RuntimeException("Couldn't find configuration directory. Check your APPDATA environment variable");
		}
	}
}
