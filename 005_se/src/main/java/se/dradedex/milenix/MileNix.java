/*
 * Starts the desktop application or, when given command-line options other than ui, hands the run
 * to MileNixConsole. main records per-user preference values, loads the defaults file and signup
 * properties, and installs and selects a look and feel. It then adjusts UI defaults and font
 * sizes, and finally either installs a skin or plugin file or constructs MileNix. The constructor
 * builds the main frame while holding initializedOkMonitor and sets initialized from the Swing
 * thread. secondaryMain waits for that flag and then raises the frame or hands it files, while a
 * static map of globals, the frame and the splash screen are shared as static state.
 */
package se.dradedex.milenix;

import com.formdev.flatlaf.IntelliJTheme;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;

import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.IO;
import se.dradedex.util.LaF;
import se.dradedex.util.Platform;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

public class MileNix {

	/**
	 * main turns off parent handlers, so records logged here are not passed on to the root
	 * logger's handlers.
	 */
	public static Logger logger = Logger.getLogger("milenix");

	/**
	 * Set by the MileNix constructor; secondaryMain reads it only after ensureGuiStarted has seen
	 * initialized become true.
	 */
	public static MileNixFrame mainFrame = null;

	/**
	 * Held by the constructor while it builds the frame and by secondaryMain while it queues its
	 * work, so a secondary launch cannot queue work while the constructor is still in that block.
	 */
	public static final Object initializedOkMonitor = new Object();

	/**
	 * Becomes true on the Swing event thread once the main frame has been packed and, unless the
	 * configured state is iconified, shown; ensureGuiStarted polls it.
	 */
	static boolean initialized = false;

	/**
	 * Untyped process-wide map behind getGlobal and setGlobal; main stores "free" as true in it
	 * before anything else.
	 */
	private static Map globals = new HashMap<>();

	/**
	 * Captured when the class loads, so a later System.setErr does not change where these messages
	 * go.
	 */
	private static PrintStream err = System.err;

	/**
	 * Created in the constructor; main's failure handler passes errors to it when it exists and
	 * exits the process otherwise.
	 */
	private static SplashScreen splash = null;

	/**
	 * Filled by registerFonts and stays null if the bundled font cannot be read.
	 */
	static Font headerFont;

	/**
	 * Started when the class is initialized, so it measures time since then.
	 */
	public static Stopwatch stopwatch = new Stopwatch().start();

	/**
	 * Preferences key under which the first-session timestamp is stored.
	 */
	static final String baseline = "v25";

	/**
	 * Writes each live thread and its stack frames, with a blank line between threads, to a
	 * uniquely named file in the config directory and then opens it in the file browser; an I/O
	 * failure is printed to err and nothing is opened.
	 */
	public static void dumpThreads() {
		try {
			File logFile = IO.ensureUnique(MiniConfig.getMiniConfig().configDir, "thread-dump.txt");
			try (PrintWriter log = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));) {
				Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
				for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
					StackTraceElement[] elements = threadEntry.getValue();
					log.println(threadEntry.getKey());
					for (StackTraceElement el : elements) {
						log.println(el);
					}
					log.println("");
				}
			}
			BrowserLauncher.showInFileSystem(logFile);
		} catch (IOException e) {
			e.printStackTrace(err);
		}

	}

	public static Object getGlobal(Object key) {
		// Returns null for a key that was never set.
		return globals.get(key);
	}

	public static Object setGlobal(Object key, Object value) {
		// Returns the value previously stored under the key, or null if there was none.
		return globals.put(key, value);
	}

	/**
	 * Reads the guid that main stores on first run; returns 0 when it is absent (default "0") or
	 * not a number.
	 */
	public static long getGUID() {
		try {
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			return Long.valueOf(prefs.get("guid", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Obtain timestamp of MileNix's first session on this system
	 */
	public static long getTSD(long now) {
		// The first call that finds no stored value stores now and returns it, and later calls
		// return that stored value. main passes the session start time, so the first session's
		// time is kept; getTSD() passes 0, so if nothing is stored yet, 0 is stored and returned.
		// Text that is not a number gives 0.
		try {
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			long sd = Long.valueOf(prefs.get(baseline, "-1"));

			// The default of -1 means the baseline key has not been written yet.
			if (sd == -1) {
				sd = now;
				prefs.put(baseline, String.valueOf(sd));
			}
			return sd;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long getTSD() {return getTSD(0);}

	public static boolean isUsingAlloyLAF() {
		// Matches by substring of the look-and-feel class name.
		return UIManager.getLookAndFeel().getClass().getName().contains("Alloy");
	}

	public static boolean isUsingSystemLAF() {
		// Exact comparison with the platform's system look-and-feel class name.
		return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
	}

	/**
	 * The defaults file is applied to Config before the command-line options are, and the look and
	 * feel and UI defaults are set up before any window is created.
	 */
	public static void main(String[] args) {

		setGlobal("free", true);

		File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

		try {

			logger.setUseParentHandlers(false);

			try {
				// make sure we can determine this even if there is no GUI
				Preferences prefs = Preferences.userNodeForPackage(MileNix.class);

				// guid keeps the time of the very first run, while milenix.session is set again on
				// every start.
				long now = System.currentTimeMillis();
				String guid = prefs.get("guid", null);
				if (guid == null) {
					guid = String.valueOf(now);
					prefs.put("guid", guid);
				}
				System.setProperty("milenix.session", String.valueOf(now));

				// Called only to store the first-session time if none exists; the result is not
				// used here.
				getTSD(now);

			} catch (Throwable t) {
				// Preference failures are ignored
			}

			if ("Windows NT (unknown)".equals(System.getProperty("os.name"))  && System.getProperty("os.version").startsWith("6")) {
				// Windows 8 reports "unknown"
				System.setProperty("os.name", "Windows 8");
			}

			Config config = Config.getConfig();
			// If there are any global defaults set, load them
			if (defaultProjectFile.exists()) {
				Properties props = IO.readPropertyFile(defaultProjectFile);
				try {
					// A binding failure is printed and startup continues with whatever was already
					// set.
					BeanBinder.setProperties(config, props);
				} catch (BeanBinderException ex) {
					ex.printStackTrace(System.err);
				}
			}

			try {
				File signupFile = new File(config.progDir, "system/signup.properties");
				if (signupFile.exists()) {
					Properties extra = IO.readPropertyFile(signupFile);
					// Entries from signup.properties become system properties, replacing any
					// existing ones with the same keys.
					System.getProperties().putAll(extra);
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}

			// Set os specific properties

			if (Platform.isMac() || Platform.isLinux()) {
				// Each path property is set only when that folder exists under the home directory;
				// otherwise it stays unset.
				File userHomeDir = new File(System.getProperty("user.home"));
				File myPicturesDir = new File(userHomeDir, "Pictures");
				if (myPicturesDir.exists()) {
					System.setProperty("my.pictures.path", myPicturesDir.getAbsolutePath());
				}
				File desktopDir = new File(userHomeDir, "Desktop");
				if (desktopDir.exists()) {
					System.setProperty("desktop.path", desktopDir.getAbsolutePath());
				}
			}

			if (Platform.isMac()) {
				try {
					// Loaded by name so that the Mac handler is only needed on Mac
					Beans.instantiate(MileNix.class.getClassLoader(), "se.dradedex.milenix.SpecialMacHandler");
				} catch (ClassNotFoundException | NoClassDefFoundError e) {
					// Catching these lets startup continue without the Mac handler.
					err.println("Error: Failed to load extended Mac support."
						+"Needs Java 9+ for that.");
				}
			} else if (Platform.isWindows()) {
				try {
					// Any failure reading the Windows folders is printed and the two properties
					// may stay unset.
					System.setProperty("my.pictures.path", WindowsFolders.getMyPicturesPath());
					System.setProperty("desktop.path", WindowsFolders.getDesktopPath());
				} catch (Throwable ex) {
					ex.printStackTrace(err);
				}
			} else if (Platform.isLinux()) {
				// Ignore for now
			}

			// Registered so these FlatLaf themes appear among the installed look and feels.
			UIManager.installLookAndFeel("FlatDark", "com.formdev.flatlaf.FlatDarkLaf");
			UIManager.installLookAndFeel("FlatLight", "com.formdev.flatlaf.FlatLightLaf");
			UIManager.installLookAndFeel("FlatDarcula", "com.formdev.flatlaf.FlatDarculaLaf");

			for (Map.Entry<String, IntelliJTheme> e : LaF.getThemes().entrySet()) {
				// Each IntelliJ theme is listed under its own name with the same FlatIntelliJLaf
				// class; the theme itself is applied further down by name lookup.
				UIManager.installLookAndFeel(e.getKey(), "com.formdev.flatlaf.FlatIntelliJLaf");
			}

			// Parse all command line arguments
			Properties commandLineProperties = BeanBinder.parseArgsOptions(args);

			// Apply command line arguments to the configuration
			BeanBinder.setProperties(Config.getConfig(), commandLineProperties);

			// Localization
			SmartResourceBundle.getBundle(config.progDir, "texts/texts");

			// Now that all properties have been set, Check for command line arguments
			if (commandLineProperties.size() > 0 && !commandLineProperties.containsKey("ui")) {
				// Any option other than ui sends the run to MileNixConsole, prints the elapsed
				// time and exits with status 0; with no options or with ui, startup continues to
				// the GUI.
				Stopwatch timer = new Stopwatch();
				timer.start();

				new MileNixConsole(commandLineProperties);

				System.out.println("Elapsed time: " + timer);
				System.exit(0);
				return;
			}

			// A theme found by this name takes precedence; otherwise the name is mapped to a class
			// name. If setting fails, a message is printed and the current look and feel stays.
			IntelliJTheme theme = LaF.getThemes().get(config.getLookAndFeelName());

			try {
				if (theme != null) {
					UIManager.setLookAndFeel(IntelliJTheme.createLaf(theme));

				} else {
					UIManager.setLookAndFeel(LaF.getClassNameFromName(config.getLookAndFeelName()));
				}
			} catch (Exception ex) {
				System.err.println("Could not load look&feel " + config.getLookAndFeelName());
			}

			UIDefaults defaults = UIManager.getDefaults();

			// These fallbacks are added only when the look and feel lacks the key; the dark branch
			// below overwrites both.
			if (defaults.getColor("textSublimeText") == null) {
				defaults.put("textSublimeText", new ColorUIResource(0x404040));
			}

			if (defaults.getColor("imageBorder") == null) {
				defaults.put("imageBorder", new ColorUIResource(0xDCDCDC));
			}

			// Dark themes get fixed overrides for text colors, link color and option pane icons,
			// replacing whatever the look and feel defined.
			if (LaF.isDark()) {

				defaults.put("textHighlight", new ColorUIResource(164, 205, 255));

				defaults.put("text", new ColorUIResource(java.awt.Color.decode("#2c2f31")));

				defaults.put("textInactiveText", new ColorUIResource(java.awt.Color.decode("#999999")));

				defaults.put("textSublimeText", new ColorUIResource(java.awt.Color.decode("#dddddd")));

				defaults.put("imageBorder", new ColorUIResource(java.awt.Color.decode("#505050")));

				defaults.put("link.foreground", new ColorUIResource(java.awt.Color.decode("#589df6")));

				defaults.put("OptionPane.questionIcon", new IconUIResource(Icons.get("help-24", 48)));
				defaults.put("OptionPane.informationIcon", new IconUIResource(Icons.get("info-24", 48)));
				defaults.put("OptionPane.warningIcon", new IconUIResource(Icons.get("warning-24", 48)));
				defaults.put("OptionPane.errorIcon", new IconUIResource(Icons.get("error-24", 48)));
			}

			setFontSize(config.getFontSize());

			// A first argument ending in .jaskin or .jaext installs that file and returns without
			// constructing MileNix.
			if (args.length > 0 && args[0].endsWith(".jaskin")) {
				SkinManager sm = new SkinManager();
				sm.setExitOnClose(true);
				sm.installSkin(new File(args[0]));
				return;
			} else if (args.length > 0 && args[0].endsWith(".jaext")) {
				PluginManager.installPlugin(new File(args[0]));
				return;
			}

			new MileNix(args);

		} catch (MissingResourceException ex) {
			// The trace goes to standard output, followed by a hint on err about the program
			// directory.
			ex.printStackTrace(System.out);
			err.println("MileNix: Cannot locate resources."
				+ " Either set -programDirectory to MileNix install directory or run MileNix from its install directory.");
		} catch (Throwable e) {

			// An error whose message is this JavaFX class name gets only a hint about the JVM
			// arguments, with no splash report or exit.
			if ("javafx/beans/binding/BooleanExpression".equals(e.getMessage())) {
				System.err.println("Missing JavaFX runtime. Needed arguments: --module-path=$JAVAFX_HOME/lib --add-modules javafx.graphics,javafx.swing,javafx.web");

			} else {
				e.printStackTrace(err);
				// Once the splash exists the error is handed to it; before that the process exits
				// with a nonzero status.
				if (splash != null) {
					splash.onError(e);
				} else {
					System.exit(e.getClass().getName().length());
				}
			}
		}

	}

	/**
	 * Blocks the caller until the GUI is up, then on the Swing thread restores and raises the main
	 * frame. A first argument ending in .jaskin or .jaext is installed; otherwise every argument
	 * is added to the album as a file. An empty first argument only raises the frame.
	 */
	public static void secondaryMain(final String[] args) {

		ensureGuiStarted();

		// Taking the monitor waits for a constructor still inside its synchronized block; the
		// queued lambda runs later without the lock.
		synchronized (initializedOkMonitor) {
			SwingUtilities.invokeLater(() -> {
				mainFrame.setExtendedState(Frame.NORMAL);
				mainFrame.toFront();
				if (args.length > 0 && args[0].length() > 0) {
					if (args[0].endsWith(".jaskin")) {
						new SkinManager().installSkin(new File(args[0]));
					} else if (args[0].endsWith(".jaext")) {
						PluginManager.installPlugin(new File(args[0]));
					} else { // add the given files to the album
						List<File> files = new ArrayList<>();
						for (String s : args) {
							files.add(new File(s));
						}
						MileNixContext.getInstance().getFrame().addFiles(files);
					}
				}
			});

		}
	}

	private MileNixAdapter dummyAdapter;

	/**
	 * Polls every 100 ms; an interrupt is printed and polling goes on, so this returns only once
	 * initialized is true.
	 */
	private static void ensureGuiStarted() {
		while (!initialized) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Treats 11 as the base size and shifts every FontUIResource in the defaults by the
	 * difference: with fontSize 13 a 12-point font becomes 14 and an 11-point one 13; with 9 a
	 * 12-point font becomes 10.
	 */
	private static void setFontSize(int fontSize) {

		if (fontSize == 11) { // 11 is the default font size
			return;
		}

		// defaultFont is set to plain SansSerif at exactly the requested size, not shifted.
		UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", Font.PLAIN, fontSize));

		for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
			Object key = entry.getKey();
			Object value = UIManager.get(key);
			if (value != null && value instanceof FontUIResource) {

				FontUIResource fr = (FontUIResource) value;
				FontUIResource f = new FontUIResource(fr.deriveFont(fr.getSize2D() - 11 + fontSize));
				UIManager.put(key, f);
			}
		}
	}

	/**
	 * Shows the splash, then under the monitor loads plugins, tries JavaFX, optionally starts the
	 * watchdog, registers fonts, builds the frame and initializes plugins. Showing the frame,
	 * setting initialized, running system/onstart.bsh if it exists and launching site-provided
	 * code are queued on the Swing thread.
	 */
	public MileNix(String[] args) {

		splash = new SplashScreen();
		splash.setVisible(true);
		splash.toFront();

		synchronized (initializedOkMonitor) {
			File projectFile = null;
			// Options such as "-ui" name no project file
			if (args.length > 0 && !args[0].startsWith("-")) {
				projectFile = new File(args[0]);
			}

			// Plugins are loaded before the frame is built and initialized only after it exists.
			PluginManager.loadPlugins();

			//
			// Initialize JavaFX
			//
			try {
				new JavaFXInit();
			} catch (Throwable t) {
				// JavaFX being unavailable is reported and startup continues.
				System.err.println("No JavaFX support");
			}

			if (Config.getConfig().isUseWatchdog()) {
				Watchdog.getInstance().run();
			}

			registerFonts();

			mainFrame = new MileNixFrame(projectFile);

			PluginManager.initPlugins();

			final File onStart = new File(Config.getConfig().progDir, "system/onstart.bsh");

			splash.setVisible(false);

			SwingUtilities.invokeLater(() -> {
				mainFrame.setResizable(true);
				mainFrame.packThis();
				if (Config.getConfig().getWindowState() != Frame.ICONIFIED) {
					mainFrame.setVisible(true);
					mainFrame.setFullscreenForMac();
					mainFrame.toFront();
				}
				initialized = true;

				if (onStart.exists()) {
					mainFrame.executeScript(onStart, null);
				}

				launchOnStartCode();
			});
		}
	}

	/**
	 * Does anything only when the site supplies both a URL and a class name. Loading runs on its
	 * own thread so the Swing thread is not held up; the listed exceptions are printed only in
	 * debug mode, and other throwables are not caught here.
	 */
	private void launchOnStartCode() {
		String onStartCodeUrl = MileNixSite.getInstance().getOnStartCodeUrl();
		String onStartCodeClass = MileNixSite.getInstance().getOnStartCodeClassName();

		if (onStartCodeUrl != null && onStartCodeClass != null) {

			new Thread("onStartCodeThread") {

				@Override
				public void run() {
					try {
						// Load the on-start plugin class from the URL provided by the site
						URLClassLoader cl = new URLClassLoader(new URL[] {new URL(onStartCodeUrl)},
							getClass().getClassLoader());
						Class clazz = cl.loadClass(onStartCodeClass);
						MileNixPlugin onStartPlugin = (MileNixPlugin)clazz.newInstance();

						onStartPlugin.init(MileNixContext.getInstance().getPluginContext());

						// Register plugin since a reference need to be kept
						PluginManager.registerPlugin(onStartPlugin);

					} catch (ClassNotFoundException | IllegalAccessException | InstantiationException
						| MalformedURLException ex) {
						if (Config.getConfig().isDebugMode()) {
							ex.printStackTrace(err);
						}
					}
				}
			}.start();
		}
	}

	private static boolean isAtleastJava9() {
		return Double.parseDouble(System.getProperty("java.specification.version")) >= 9;
	}

	/**
	 * Loads the bundled OpenSans-Light font and derives an 18-point plain headerFont; a read or
	 * format error is printed and headerFont stays null.
	 */
	private static void registerFonts() {

		try (InputStream fontStream = MileNix.class.getResourceAsStream("/se/dradedex/milenix/fonts/OpenSans-Light.ttf")) {

			GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			headerFont = font.deriveFont(Font.PLAIN, 18.0f);

		} catch (IOException|FontFormatException ex) {
			System.err.println(ex);
		}
	}
}
