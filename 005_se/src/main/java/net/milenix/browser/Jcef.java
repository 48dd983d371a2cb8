package net.milenix.browser;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.EnumPlatform;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import me.friwi.jcefmaven.impl.step.check.CefInstallationChecker;
import me.friwi.jcefmaven.impl.step.extract.TarGzExtractor;
import me.friwi.jcefmaven.impl.util.FileUtils;
import me.friwi.jcefmaven.impl.util.macos.UnquarantineUtil;

import org.cef.CefApp;
import org.cef.CefApp.CefAppState;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.callback.CefSchemeRegistrar;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MiniConfig;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SpecialMacHandler;
import se.dradedex.util.Platform;

/**
 * Starts Chromium (JCEF) once per process.
 * <p>
 * The runtime is extracted into the config directory's jcef-146.0.10/ from the jcef-natives jar of
 * this platform and CEF version found in lib/ (see {@link #nativesJar}).
 */
public final class Jcef {

    /**
     * The CEF version of the jcef-natives jars, the one of the JCEF API the program is built with.
     */
    static final String VERSION = "146.0.10";

    private static final Logger logger = Logger.getLogger("milenix");
    /** Held while installing or removing the runtime. */
    private static final Object installLock = new Object();

    private static volatile CefApp app;
    /** Why the runtime can't start in this process: none of the browsers here will work. */
    private static volatile IllegalStateException failure;
    private static CompletableFuture<CefApp> startup;
    private static boolean startingHere;
    private static CefClient firstClient;
    private static int devToolsPort;
    /**
     * Thrown when the event dispatch thread asks for Chromium while it is starting Chromium.
     */
    private static final String STILL_STARTING = "The web browser component (Chromium) is still starting";

    private Jcef() {
        // No instances.
    }

    /**
     * True if the runtime has started.
     */
    public static boolean isRunning() {
        return app != null;
    }

    /**
     * @return the application. Starts the runtime on the first call, which takes a while.
     * @throws IllegalStateException if the runtime couldn't be installed or started.
     */
    public static CefApp app() {
        CompletableFuture<CefApp> f;
        boolean startHere;
        synchronized (Jcef.class) {
            // This must run before startNow writes this process's own marker, or that marker would
            // read as a crash from the last launch.
            crashedLastTime();
            if (failure != null) {
                throw failure;
            }
            if (app != null) {
                return app;
            }
            // Only the first caller creates the future and starts Chromium. Every later caller
            // waits on that same future, and it is never reset, so a failed start is not retried
            // in this process.
            startHere = startup == null;
            if (startHere) {
                startup = new CompletableFuture<>();
            }
            f = startup;
        }
        // Chromium is started on the event dispatch thread; this method can be called from any thread.
        boolean onEventThread = SwingUtilities.isEventDispatchThread();
        if (startHere) {
            if (onEventThread) {
                startNow(f);
            } else {
                // Off the event dispatch thread, the start is queued onto that thread and this
                // thread waits below.
                SwingUtilities.invokeLater(() -> startNow(f));
            }
        } else if (onEventThread && startingHere) {
            throw new IllegalStateException(STILL_STARTING);
        }
        try {
            return JcefBrowser.await(f, 0);
        } catch (ExecutionException ex) {
            // startNow always fails with an IllegalStateException, which is rethrown unwrapped;
            // any other cause gets wrapped.
            throw ex.getCause() instanceof IllegalStateException ise ? ise : new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while the web browser component (Chromium) started", ex);
        } catch (TimeoutException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Installs and starts Chromium at mileNix's launch, unless it is off. Failures are only logged.
     */
    public static void startAtLaunch() {
        if (isOff()) {
            return;
        }
        try {
            // Installing here does the extraction on the calling thread. The install inside
            // doStart then finds the checksum matching and returns at once.
            install(installDir());
            app();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "The web browser component (Chromium) didn't start: " + ex.getMessage(), ex);
        }
    }

    /**
     * Starts Chromium. A marker file exists while it starts, so that a crash during the start is noticed at
     * the next launch.
     */
    private static void startNow(CompletableFuture<CefApp> f) {
        // Marks that the event dispatch thread is inside the start, so app() refuses to wait on
        // it.
        startingHere = true;
        File marker = crashMarker();
        try {
            // If the JVM dies inside start(), this file is left behind and the next launch keeps
            // Chromium off.
            Files.write(marker.toPath(), VERSION.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            logger.log(Level.FINE, "Couldn't mark Chromium starting", ex);
        }
        try {
            CefApp started = start();
            // The marker is kept for another 30 s, so a crash soon after a successful start still
            // counts as a crash.
            forgetStartAfterAWhile(marker);
            // app is set before the future completes, so isRunning() is already true for any
            // waiter that gets the result.
            app = started;
            f.complete(started);
        } catch (Exception ex) {
            // A start that fails with an exception is not a crash, so no marker is left. failure
            // makes every later app() call throw at once.
            marker.delete();
            IllegalStateException e = new IllegalStateException(
                "The web browser component (Chromium) couldn't start: " + ex.getMessage(), ex);
            failure = e;
            f.completeExceptionally(e);
        } finally {
            startingHere = false;
        }
    }

    /**
     * @return the file that exists while Chromium starts, and is left behind if Chromium crashed mileNix.
     */
    private static File crashMarker() {
        return new File(MiniConfig.getMiniConfig().configDir, "jcef-starting");
    }

    /**
     * If Chromium was still there after this long, its start is taken to have gone well.
     */
    private static final long FINE_AFTER_MILLIS = 30000;

    private static void forgetStartAfterAWhile(File marker) {
        Thread forget = new Thread(() -> {
            try {
                Thread.sleep(FINE_AFTER_MILLIS);
            } catch (InterruptedException e) {
                // Fine, the sooner the better.
            }
            marker.delete();
        }, "Chromium start check");
        // Daemon thread, so it never keeps the JVM alive during its sleep.
        forget.setDaemon(true);
        forget.start();
        // A normal exit before that must not look like a crash at the next launch.
        Runtime.getRuntime().addShutdownHook(new Thread(marker::delete, "Chromium start check"));
    }

    private static volatile Boolean crashedLastTime;

    /**
     * Whether Chromium crashed mileNix the last time it started. If so, Chromium stays off until tried again.
     *
     * @return {@code true} if the crash marker was there when this was first asked.
     */
    public static synchronized boolean crashedLastTime() {
        // The marker is looked at only once per process; later writes or deletes of it don't
        // change the answer.
        if (crashedLastTime == null) {
            crashedLastTime = crashMarker().exists();
            if (crashedLastTime) {
                logger.warning("The web browser component (Chromium) crashed mileNix the last time it started. "
                    + "Off until tried again");
                failure = new IllegalStateException(
                    "The web browser component (Chromium) is off: it crashed mileNix the last time it started");
            }
        }
        return crashedLastTime;
    }

    /**
     * Whether Chromium can't be used in this process, because it failed to start or crashed mileNix the last time
     * it started.
     */
    public static boolean isOff() {
        if (crashedLastTime == null) {
            crashedLastTime();
        }
        return failure != null;
    }

    /**
     * Lets Chromium be tried again at the next launch: removes its cache and installation, turns on software
     * rendering and forgets the crash. Does nothing if the runtime is running.
     */
    public static synchronized void tryAgainAtNextLaunch() {
        // The running runtime uses the cache and installation, so nothing is touched while it
        // runs.
        if (app != null) {
            return;
        }
        File cache = new File(MiniConfig.getMiniConfig().configDir, "jcef-cache");
        if (cache.exists()) {
            FileUtils.deleteDir(cache);
        }
        // Holding installLock keeps this deletion from overlapping an extraction.
        synchronized (installLock) {
            if (installDir().exists()) {
                FileUtils.deleteDir(installDir());
            }
        }
        // Use software rendering from now on.
        try {
            softwareRendering().createNewFile();
        } catch (IOException ex) {
            logger.log(Level.FINE, "Couldn't turn on Chromium's software rendering", ex);
        }
        // crashedLastTime and failure stay as they are, so Chromium remains off in this process
        // until the next launch.
        crashMarker().delete();
    }

    /**
     * @return the port of Chromium's DevTools, or 0 if DevTools is not enabled.
     */
    static int devToolsPort() {
        // Starts Chromium if needed and throws if it can't. devToolsPort is set during that start.
        app();
        return devToolsPort;
    }

    private static File configDir() {
        return MiniConfig.getMiniConfig().configDir;
    }

    /**
     * The runtime for this release.
     */
    private static File installDir() {
        return new File(configDir(), "jcef-" + VERSION);
    }

    /**
     * Chromium's cache directory, or a temporary one if another mileNix uses it.
     */
    private static File cacheDir() throws IOException {
        File dir = new File(configDir(), "jcef-cache");
        if (!inUse(dir)) {
            return dir;
        }
        // The temporary cache is deleted at shutdown, so nothing is kept between runs that fall
        // back to it.
        Path temp = Files.createTempDirectory("milenix-jcef-cache");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteDir(temp.toFile()),
            "Chromium cache cleanup"));
        logger.fine("Chromium's cache is used by another mileNix. Using " + temp);
        return temp.toFile();
    }

    /**
     * @return {@code true} if a live process other than this one is using the cache.
     */
    private static boolean inUse(File dir) {
        Path lock = dir.toPath().resolve("SingletonLock");
        try {
            if (Files.isSymbolicLink(lock)) {
                // The PID is the text after the last '-' of the link target; for example
                // "host-4711" gives 4711. This process's own PID or a dead PID means the cache is
                // free.
                String target = Files.readSymbolicLink(lock).toString();
                long pid = Long.parseLong(target.substring(target.lastIndexOf('-') + 1));
                return pid != ProcessHandle.current().pid() && ProcessHandle.of(pid)
                    .map(ProcessHandle::isAlive).orElse(false);
            }
        } catch (IOException | NumberFormatException ex) {
            // An unreadable link or a non-numeric PID counts as not in use.
            return false;
        }
        Path lockfile = dir.toPath().resolve("lockfile");
        if (Files.exists(lockfile)) {
            // The lock file is opened only as a test and closed at once. Failing to open it for
            // writing is taken to mean another process holds it.
            try (FileChannel ch = FileChannel.open(lockfile, StandardOpenOption.WRITE)) {
                return false;
            } catch (IOException ex) {
                return true;
            }
        }
        return false;
    }

    private static CefApp start() throws Exception {
        Runnable done = showBusy();
        try {
            return doStart();
        } finally {
            done.run();
        }
    }

    /**
     * Wraps {@code console} so that JCEF's "initialize on ... with library path ..." line is dropped.
     */
    private static PrintStream withoutInitializeLine(PrintStream console) {
        return new PrintStream(console, true) {
            @Override
            public void println(String x) {
                // Only a line with both parts is dropped, and null is passed through. Only
                // println(String) is filtered; other print calls go straight to console.
                if (x == null || !x.startsWith("initialize on ") || !x.contains(" with library path ")) {
                    console.println(x);
                }
            }
        };
    }

    private static CefApp doStart() throws Exception {
        File installDir = installDir();
        install(installDir);

        CefAppBuilder builder = new CefAppBuilder();
        builder.setInstallDir(installDir);
        // install() already made sure of this; don't let the builder do it again.
        builder.setSkipInstallation(true);
        builder.setProgressHandler((progressState, percent) -> logger.fine("Chromium: " + progressState));

        CefSettings settings = builder.getCefSettings();
        settings.windowless_rendering_enabled = true;
        // This may create a temporary directory if the cache is in use elsewhere.
        settings.root_cache_path = cacheDir().getAbsolutePath();
        settings.log_file = new File(configDir(), "jcef.log").getAbsolutePath();
        // Chromium logs only fatal errors unless FINER logging is on.
        boolean chromiumLogging = logger.isLoggable(Level.FINER);
        settings.log_severity = chromiumLogging
            ? CefSettings.LogSeverity.LOGSEVERITY_INFO
            : CefSettings.LogSeverity.LOGSEVERITY_FATAL;
        builder.addJcefArgs(new String[] {
            "--log-severity=" + (chromiumLogging ? "info" : "fatal"),
            "--log-level=" + (chromiumLogging ? 0 : 3),
            // Lets pages loaded from file: read other files.
            "--allow-file-access-from-files",
            "--no-first-run",
            "--no-default-browser-check",
            // Chromium's notifications are not used.
            "--disable-features=NotificationService,NativeNotifications"
        });
        if (logger.isLoggable(Level.FINE)) {
            // DevTools is opened only with FINE logging on. Its port must be allowed as an origin,
            // or the DevTools page can't connect.
            devToolsPort = freePort();
            settings.remote_debugging_port = devToolsPort;
            builder.addJcefArgs(new String[] {"--remote-allow-origins=http://localhost:" + devToolsPort});
        }
        // This file is created by tryAgainAtNextLaunch.
        if (softwareRendering().exists()) {
            builder.addJcefArgs(new String[] {
                "--disable-gpu", "--disable-gpu-compositing", "--in-process-gpu"
            });
            logger.fine("Chromium: software rendering, after a crash");
        }
        // Extra arguments come from the milenix.chromiumArgs system property, are split on
        // whitespace and are added last. For example, "--ozone-platform=wayland" there replaces
        // the x11 default.
        String extra = System.getProperty("milenix.chromiumArgs", "").trim();
        if (Platform.isLinux() && !extra.contains("--ozone-platform")) {
            // X11, unless the user chose another platform.
            builder.addJcefArgs(new String[] {"--ozone-platform=x11"});
        }
        if (Platform.isLinux()) {
            // The zygote and the sandbox are off unless the user asked for the zygote.
            fixTempDir();
            if (!extra.contains("--zygote")) {
                builder.addJcefArgs(new String[] {"--no-zygote", "--no-sandbox"});
            }
        }
        if (!extra.isEmpty()) {
            builder.addJcefArgs(extra.split("\\s+"));
        }

        // Either INITIALIZED or INITIALIZATION_FAILED ends the wait below.
        CompletableFuture<CefAppState> initialized = new CompletableFuture<>();
        builder.setAppHandler(new MavenCefAppHandlerAdapter() {
            @Override
            public void stateHasChanged(CefAppState state) {
                if (state == CefAppState.INITIALIZED || state == CefAppState.INITIALIZATION_FAILED) {
                    initialized.complete(state);
                }
            }

            @Override
            public boolean onBeforeTerminate() {
                SpecialMacHandler.quit();
                return true;
            }

            @Override
            public void onRegisterCustomSchemes(CefSchemeRegistrar registrar) {
                boolean added = registrar.addCustomScheme(JarSchemeHandler.SCHEME,
                    true, false, false, true, true, false, true);
                logger.fine("Chromium: custom scheme " + JarSchemeHandler.SCHEME + (added ? " registered" : " NOT registered"));
            }

            @Override
            public void onContextInitialized() {
                // The scheme must already be registered in onRegisterCustomSchemes; the factory
                // can only be added once the context exists.
                CefApp.getInstance().registerSchemeHandlerFactory(
                    JarSchemeHandler.SCHEME, "", new JarSchemeHandler());
            }
        });

        CefApp result = builder.build();
        PrintStream out = System.out;
        PrintStream quiet = withoutInitializeLine(out);
        // System.out is swapped for the whole process. It is restored only if nothing else
        // replaced it meanwhile.
        System.setOut(quiet);
        CefAppState state;
        try {
            // The first client is created while System.out drops JCEF's initialization line.
            firstClient = result.createClient();
            // If the handler already completed the future, this second complete() is ignored.
            if (CefApp.getState() == CefAppState.INITIALIZED) {
                // Already initialized while the client was created.
                initialized.complete(CefAppState.INITIALIZED);
            }
            state = JcefBrowser.await(initialized, 30 * 1000);
        } catch (TimeoutException ex) {
            // startNow turns this into the recorded failure.
            throw new IOException("Chromium didn't initialize within 30 s");
        } finally {
            if (System.out == quiet) {
                System.setOut(out);
            }
        }
        if (state != CefAppState.INITIALIZED) {
            throw new IOException("Chromium failed to initialize (" + state + "). See " + settings.log_file);
        }
        if (logger.isLoggable(Level.CONFIG)) {
            System.out.println("Chromium " + result.getVersion() + (devToolsPort > 0
                ? ", DevTools on http://localhost:" + devToolsPort
                : ""));
        }
        return result;
    }

    private interface CLib extends Library {
        int setenv(String name, String value, int overwrite);
    }

    /**
     * Makes TMPDIR end with exactly one slash, defaulting to /tmp/, in the process environment so that
     * Chromium's processes get it, or warns that it can't.
     * <p>
     * The environment can't be changed from Java, so this calls {@code setenv(3)}.
     */
    private static void fixTempDir() {
        String tmp = System.getenv("TMPDIR");
        // Examples: "/var/tmp//" becomes "/var/tmp/", null or "" becomes "/tmp/", and "/" stays
        // "/", so nothing is set.
        String fixed = (tmp != null && !tmp.isEmpty() ? tmp.replaceAll("/+$", "") : "/tmp") + "/";
        if (fixed.equals(tmp)) {
            return;
        }
        try {
            // Any Throwable, such as libc failing to load, only leads to a warning; Chromium still
            // starts.
            CLib c = Native.load("c", CLib.class);
            if (c.setenv("TMPDIR", fixed, 1) != 0) {
                throw new IllegalStateException("setenv failed");
            }
            logger.fine("Chromium: TMPDIR=" + fixed);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Couldn't set TMPDIR for Chromium; pages from jar: "
                + "(the Location editor's map) won't show", t);
        }
    }

    /**
     * Extracts the runtime from the jcef-natives jar in lib/ into {@code dir}, unless it is already there
     * from the same archive, showing that it is busy meanwhile.
     */
    private static void install(File dir) throws Exception {
        synchronized (installLock) {
            EnumPlatform platform = EnumPlatform.getCurrentPlatform();
            File jar = nativesJar(platform);
            if (!jar.isFile()) {
                // No jar: an existing installation will do.
                if (CefInstallationChecker.checkInstallation(dir)) {
                    return;
                }
                throw new FileNotFoundException("Chromium for this platform is missing: " + jar);
            }
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry archive = zip.stream()
                    .filter(e -> e.getName().endsWith(".tar.gz"))
                    .findFirst()
                    .orElseThrow(() -> new IOException("No Chromium archive in " + jar));
                // The CRC of the .tar.gz entry, in hex, ties the installation to this exact
                // archive. A changed jar with the same version is extracted again.
                String checksum = Long.toHexString(archive.getCrc());
                Path checksumFile = dir.toPath().resolve("milenix-archive.crc");
                if (CefInstallationChecker.checkInstallation(dir)
                    && Files.isRegularFile(checksumFile)
                    && checksum.equals(new String(Files.readAllBytes(checksumFile),
                        StandardCharsets.UTF_8).trim())) {
                    return;
                }
                Runnable done = showBusy();
                try {
                    if (dir.exists()) {
                        // A partial or outdated installation is removed before extracting.
                        FileUtils.deleteDir(dir);
                    }
                    if (!dir.mkdirs()) {
                        throw new IOException("Can't create " + dir);
                    }
                    try (InputStream in = zip.getInputStream(archive)) {
                        TarGzExtractor.extractTarGZ(dir, in);
                    }
                    if (platform.getOs().isMacOSX()) {
                        UnquarantineUtil.unquarantine(dir);
                    }
                    // The checksum and install.lock are written only after extraction succeeds, so
                    // an interrupted extraction leaves an installation without them that gets
                    // redone.
                    Files.write(checksumFile, checksum.getBytes(StandardCharsets.UTF_8));
                    // Marks the installation as complete.
                    if (!new File(dir, "install.lock").createNewFile()) {
                        throw new IOException("Can't complete the Chromium installation in " + dir);
                    }
                } finally {
                    done.run();
                }
            }
        }
    }

    /**
     * @return lib/jcef-natives-{platform}-{VERSION}.jar, or else the jar of that platform whose Maven
     * version names this CEF version (jcef-natives-{platform}-jcef-{hash}+cef-{VERSION}+...jar)
     */
    private static File nativesJar(EnumPlatform platform) {
        File lib = new File(MiniConfig.getMiniConfig().progDir, "lib");
        String prefix = "jcef-natives-" + platform.getIdentifier() + "-";
        File[] found = lib.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".jar")
            && name.contains("cef-" + VERSION + "+"));
        return found != null && found.length > 0 ? found[0] : new File(lib, prefix + VERSION + ".jar");
    }

    /**
     * Shows in the frame's status bar and progress spinner that the web browser is being prepared.
     *
     * @return what ends that.
     */
    private static Runnable showBusy() {
        MileNixContext c = MileNixContext.getInstance();
        MileNixFrame frame = c != null ? c.getFrame() : null;
        if (frame == null) {
            // Without a frame there is nothing to show, so ending it does nothing too.
            return () -> {};
        }
        String text = Msg.get("ui.initializingBrowser") + "...";
        onEventThread(() -> {
            frame.progressSpinner.workStarted();
            frame.statusBar.pushText(text);
            if (SwingUtilities.isEventDispatchThread()) {
                // Paint now; the event dispatch thread may stay busy for a while.
                frame.statusBar.paintImmediately(frame.statusBar.getVisibleRect());
            }
        });
        // Pops exactly the text pushed above, even if other texts were pushed since.
        return () -> onEventThread(() -> {
            frame.progressSpinner.workDone();
            frame.statusBar.popText(text);
        });
    }

    /**
     * Runs {@code r} now if on the event dispatch thread, otherwise later on it.
     */
    private static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException ex) {
            // If no socket can be opened, this fixed port is used without checking that it is
            // free.
            return 9229;
        }
    }

    /**
     * @return the file whose presence makes Chromium use software rendering.
     */
    private static File softwareRendering() {
        return new File(configDir(), "jcef-software-rendering");
    }
}
