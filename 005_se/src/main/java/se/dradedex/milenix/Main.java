/*
 * Starts the application. It first offers its file arguments to an already running instance, then
 * installs downloaded archive updates. Next it builds a child class loader over the program,
 * extension and plugin archives and calls MileNix.main through it by reflection. After that call
 * returns, it listens on a port file in the config folder so that later starts can hand their
 * arguments to secondaryMain. The loader and the loaded class are kept in static fields, and
 * secondaryMain depends on them.
 */
package se.dradedex.milenix;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.milenix.util.SingleInstance;

/**
 * Launcher class. Its purpose is to start the real program.
 */
public final class Main {
	static {
		System.setProperty("milenix.file.encoding", System
				.getProperty("file.encoding"));
		if ("MacRoman".equals(System.getProperty("milenix.file.encoding"))) {
			System.setProperty("milenix.file.encoding", "ISO-8859-1");
		}
	}
	private static final MiniConfig config = MiniConfig.getMiniConfig();
	private static URLClassLoader mileNixClassLoader;
	private static Class mileNixClass;

	/**
	 * Launches mileNix.
	 * 
	 * @param args The command line arguments.
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		// A start without options hands its files over to a program already running, as absolute
		// paths, because that program resolves them against its own working folder
		File instanceFile = new File(config.configDir, "instance.port");
		// A first argument that starts with a dash turns off both handing over and listening.
		boolean single = args.length == 0 || !args[0].startsWith("-");
		if (single && SingleInstance.handOver(instanceFile, Arrays.stream(args).map(a -> new File(a).getAbsolutePath()).toArray(String[]::new))) {
			return;
		}
		installUpdates();
		URLClassLoader classLoader = null;
		try {
			classLoader = (URLClassLoader) getMileNixClassLoader();
			mileNixClass = classLoader.loadClass("se.dradedex.milenix.MileNix");
			Thread.currentThread().setContextClassLoader(classLoader);

			// Invoked reflectively because MileNix is reachable only through the child loader, not
			// from this class.
			Method method = mileNixClass.getMethod("main", args.getClass());
			method.invoke(null, new Object[] { args });
			// Listening starts only after MileNix.main has returned, and not when the first
			// argument is a .jaskin or .jaext file.
			if (single && !(args.length > 0 && (args[0].endsWith(".jaskin") || args[0].endsWith(".jaext")))) {
				SingleInstance.listen(instanceFile, Main::secondaryMain);
			}
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException t) {
			System.err.println("Error: " + t.getMessage());
			t.printStackTrace(System.err);
			System.err.println("URLs found:");
			for (URL u : classLoader.getURLs()) {
				System.err.println(u);
			}
		}
	}
	
	/**
	 * Requires main to have loaded mileNixClass first.
	 */
	static void secondaryMain(String[] args) {
		try {
			Method method = mileNixClass.getMethod("secondaryMain", args.getClass());
			method.invoke(null, new Object[] { args });
		} catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException t) {
			t.printStackTrace(System.err);
		}
	}

	/**
	 * The loader is built once and cached. URL order sets class lookup order: sorted lib archives
	 * first, then the merged extension archives, then the plugins folder itself as a class
	 * directory. The launcher's own loader is the parent.
	 */
	public static ClassLoader getMileNixClassLoader() {
		if (mileNixClassLoader == null) {
			final File libDir = new File(config.progDir, "lib");
			List<URL> all = new ArrayList<>();
			all.addAll(buildURLList(libDir));
			all.addAll(buildURLList(config.chainedExtDir));
			try {
				all.add(config.pluginsDir.toURI().toURL());
			} catch (MalformedURLException ex) {
				throw new RuntimeException(ex);
			}
			URL[] allURLs = all.toArray(new URL[all.size()]);
			mileNixClassLoader = new URLClassLoader(allURLs, Main.class.getClassLoader());
		}
		return mileNixClassLoader;
  }
	
	static List<File> buildFileList(File dir) {
		// The one-parameter lambda is a FileFilter, so for a ChainedDirectory this call reaches
		// its merged listing. A missing folder gives null, which is handled below as empty.
		File[] files = dir.listFiles(f -> {
					String s = f.getName().toLowerCase();
					return s.endsWith(".jar") || s.endsWith(".zip") || s.endsWith(".jaext");
				});
		if (files == null) {
			files = new File[0];
		}
		// Sorting by path makes the URL order, and so class lookup order, independent of the order
		// the file system lists entries in.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	public static List<URL> buildURLList(File dir) {
		List<File> files = buildFileList(dir);
		List<URL> urls = new ArrayList<>();
		try {
			for (File f : files) {
				urls.add(f.toURI().toURL());
			}		
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
		return urls;
	}
	
	private static void installUpdates() {
		// The ext folder is updated before lib. Both run before the class loader reads these
		// folders, so new archives are used in this same start.
		installUpdates(new File(config.progDir, "ext"));
		installUpdates(new File(config.progDir, "lib"));
	}

	/**
	 * Replaces each file with a matching ".downloaded" file, keeping the
	 * previous version as ".old". Empty downloads are deleted.
	 */
	private static void installUpdates(File dir) {
		if (!dir.exists()) return;

		// For example, foo.jar.downloaded gives base foo.jar. An existing foo.jar becomes
		// foo.jar.old, replacing any earlier backup, and the download is then renamed to foo.jar.
		for (File newFile : dir.listFiles(pathname -> {
			return pathname.getName().endsWith(".downloaded");
		})) {
			if (newFile.length() > 0) {
				String name = newFile.getName();
				String base = name.substring(0, name.lastIndexOf('.'));
				File jarFile = new File(dir, base);
				File oldFile = new File(dir, base + ".old");

				if (jarFile.exists()) {
					if (oldFile.exists())
						oldFile.delete();
					jarFile.renameTo(oldFile);
				}
				if (newFile.renameTo(jarFile))
					System.out.println("Installed update of " + jarFile);
				
			} else {
				newFile.delete();
			}
		}
	}
}
