package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.Debug;

/**
 * Finds, starts and ends the plugins. A plugin is a MileNixPlugin class named in a
 * META-INF/services/se.dradedex.milenix.MileNixPlugin file of a jar (or .jaext) that the program's
 * class loader reads: lib/, the ext folders (the user's first) and the plugins folder. Plugins
 * are created by loadPlugins, before the main window exists, and given the one shared
 * PluginContext by initPlugins, on the event thread, once the window is built.
 */
public final class PluginManager {

	/**
	 * Created, not yet initialized
	 */
	private static final List<MileNixPlugin> loadedPlugins = new ArrayList<>();
	/**
	 * Initialized, running
	 */
	private static final List<MileNixPlugin> plugins = new ArrayList<>();

	private PluginManager() {
	}

	/**
	 * Creates the plugins found through the program's class loader. Touches no user interface.
	 */
	public static synchronized void loadPlugins() {
		loadedPlugins.addAll(createPlugins(Main.getMileNixClassLoader()));
	}

	/**
	 * Initializes the loaded plugins with the shared PluginContext. Runs on the event thread, as
	 * plugins add menu items and tool bar buttons.
	 */
	public static void initPlugins() {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(PluginManager::initPlugins);
			} catch (InterruptedException | InvocationTargetException ex) {
				ex.printStackTrace(System.err);
			}
			return;
		}
		List<MileNixPlugin> toInit;
		synchronized (PluginManager.class) {
			toInit = new ArrayList<>(loadedPlugins);
			loadedPlugins.clear();
		}
		PluginContext context = MileNixContext.getInstance().getPluginContext();
		for (MileNixPlugin plugin : toInit) {
			try {
				plugin.init(context);
				registerPlugin(plugin);
			} catch (RuntimeException | LinkageError ex) {
				System.err.println("Plugin " + plugin.getClass().getName() + " failed to start");
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Keeps a plugin that has been initialized elsewhere, so that it stays referenced and is asked
	 * at exit.
	 */
	public static synchronized void registerPlugin(MileNixPlugin plugin) {
		plugins.add(plugin);
	}

	/**
	 * Tells every plugin that the program is about to end. All plugins are asked.
	 *
	 * @return false if a plugin wants to keep the program from ending
	 */
	public static boolean onExit() {
		List<MileNixPlugin> running;
		synchronized (PluginManager.class) {
			running = new ArrayList<>(plugins);
		}
		boolean exit = true;
		for (MileNixPlugin plugin : running) {
			try {
				exit &= plugin.onExit();
			} catch (RuntimeException ex) {
				ex.printStackTrace(System.err);
			}
		}
		return exit;
	}

	/**
	 * Copies an extension file into the user's ext folder, where the program's class loader finds
	 * it at the next start. With the main window up, its plugins are also loaded and started at
	 * once. Without one, the program was started only to install, and ends once the installation
	 * has been reported.
	 */
	public static void installPlugin(File file) {
		Component frame = MileNixContext.getInstance().getFrame();
		try {
			File extDir = MiniConfig.getMiniConfig().chainedExtDir.getDirectory();
			extDir.mkdirs();
			File installed = new File(extDir, file.getName());
			Files.copy(file.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (frame != null) {
				URLClassLoader loader = new URLClassLoader(new URL[] { installed.toURI().toURL() },
						Main.getMileNixClassLoader());
				List<MileNixPlugin> created;
				synchronized (PluginManager.class) {
					created = createPlugins(loader);
					loadedPlugins.addAll(created);
				}
				if (created.isEmpty()) {
					loader.close();
				}
				initPlugins();
			}
			JOptionPane.showMessageDialog(frame, Msg.get("ui.extensionInstalled", file.getName()),
					Msg.get("ui.extensions"), JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException ex) {
			Debug.showErrorDialog(frame, ex);
		} finally {
			if (frame == null) {
				System.exit(0);
			}
		}
	}

	/**
	 * Creates the plugins that the loader's service files name, leaving out classes already
	 * created (a loader also sees its parent's plugins). Classes are matched by name, as a plugin
	 * installed again comes in a new loader.
	 */
	private static synchronized List<MileNixPlugin> createPlugins(ClassLoader loader) {
		List<MileNixPlugin> created = new ArrayList<>();
		try {
			ServiceLoader.load(MileNixPlugin.class, loader).stream()
					.filter(provider -> !isCreated(provider.type()))
					.forEach(provider -> {
						try {
							created.add(provider.get());
						} catch (ServiceConfigurationError ex) {
							ex.printStackTrace(System.err);
						}
					});
		} catch (ServiceConfigurationError ex) {
			ex.printStackTrace(System.err);
		}
		return created;
	}

	private static boolean isCreated(Class<?> pluginClass) {
		return loadedPlugins.stream().anyMatch(p -> p.getClass().getName().equals(pluginClass.getName()))
				|| plugins.stream().anyMatch(p -> p.getClass().getName().equals(pluginClass.getName()));
	}
}
