package net.milenix.browser;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.SwingCefBrowser;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefJSDialogCallback;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefJSDialogHandler;
import org.cef.handler.CefJSDialogHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.w3c.dom.Document;

import se.dradedex.util.Platform;

/**
 * The {@link WebBrowser} backed by JCEF, rendered off-screen and shown through
 * a Swing component. Each instance holds its own {@code CefClient} with its own
 * {@code CefMessageRouter}; script results and messages from the page come back
 * to Java through {@code cefQuery}.
 *
 * <p>Unless an offscreen size is given, the browser is created once the view
 * is shown. Lifecycle listeners are dispatched on the EDT.</p>
 */
public class JcefBrowser implements WebBrowser {

    private static final Logger logger = Logger.getLogger("milenix");

    private static final String RESULT = "milenix-result:";
    private static final String ERROR = "milenix-error:";
    /** Upper bound for executeScript. */
    private static final long SCRIPT_TIMEOUT_MS = 20_000;
    /** Maximum time waitUntilLoaded waits for a page load to complete. */
    private static final long LOAD_TIMEOUT_MS = 60_000;

    // message plumbing

    private volatile CefClient client;
    private volatile SwingCefBrowser browser;
    private final JPanel view = new JPanel(new BorderLayout()) {
        // Pass focus on to the browser component, so keyboard input reaches
        // the page.
        @Override public void requestFocus() {
            // Before the browser exists the view has no child, so focus requests are dropped.
            Component c = shown();
            if (c != null) {
                c.requestFocus();
            }
        }
        @Override public boolean requestFocusInWindow() {
            Component c = shown();
            return c != null && c.requestFocusInWindow();
        }
        private Component shown() {
            return getComponentCount() > 0 ? getComponent(0) : null;
        }
    };

    private final ObjectProperty<Worker.State> stateProperty = new SimpleObjectProperty<>(Worker.State.READY);
    private final StringProperty locationProperty = new SimpleStringProperty();
    private final StringProperty titleProperty = new SimpleStringProperty();
    private final javafx.beans.property.BooleanProperty canGoBackProperty =
            new javafx.beans.property.SimpleBooleanProperty(false);
    private final javafx.beans.property.BooleanProperty canGoForwardProperty =
            new javafx.beans.property.SimpleBooleanProperty(false);

    private final java.util.concurrent.atomic.AtomicLong scriptIds =
            new java.util.concurrent.atomic.AtomicLong();
    private final java.util.Map<Long, CompletableFuture<Object>> scriptResults =
            new java.util.concurrent.ConcurrentHashMap<>();
    private boolean created;
    private boolean disposed;
    private String pendingUrl;

    /** Completed when the page started by {@link #load} finishes loading.
     *  Initially done. */
    private CompletableFuture<Void> loaded = CompletableFuture.completedFuture(null);
    /** Set when JCEF reports that the page is loading, because only a load the
     *  browser actually started will report completion. */
    private boolean loadStarted;

    /** Temp file that {@link #loadContent(String)} writes the document to
     *  before loading it. */
    private java.io.File contentFile;

    /** Appended as a query to the file's URL, so each {@link #loadContent}
     *  loads a new URL. */
    private int contentVersion;

    // handlers are invoked from the message stream
    // (posted to the EDT), so they're volatile to make setOn...() visible there
    private volatile java.util.function.Function<String, String> messageHandler;
    private volatile Consumer<String> alertHandler;
    private volatile Consumer<String> errorHandler;
    private volatile java.util.function.Consumer<Point> rightClickListener;

    /** Creates a browser that is created once its view is shown. */
    public JcefBrowser() {
        this(0, 0);
    }

    /**
     * Creates a browser with the given offscreen rendering size. A non-positive
     * size defers creation until the view is shown.
     */
    public JcefBrowser(int offscreenWidth, int offscreenHeight) {
        view.setOpaque(false);
        // Lets code that only holds the view find this browser.
        view.putClientProperty(WebBrowser.class, this);
        // A given size creates the browser at once. Otherwise creation waits for the hierarchy
        // listener.
        if (offscreenWidth > 0 && offscreenHeight > 0) {
            ensureBrowser().setOffscreenSize(offscreenWidth, offscreenHeight);
        }
        else {
            // Create the browser once the view is showing.
            view.addHierarchyListener(this::onHierarchyChanged);
        }
    }

    private SwingCefBrowser ensureBrowser() {
        SwingCefBrowser b = browser;
        if (b != null) {
            return b;
        }
        // The client is created outside the lock; it is disposed again if
        // another thread got there first.
        CefClient c = Jcef.app().createClient();
        synchronized (this) {
            // The dispose check happens under the same lock as dispose(), so a browser is never
            // created for a closed instance. The spare client is released in both branches.
            if (browser != null || disposed) {
                c.dispose();
                if (browser != null) {
                    return browser;
                }
                throw new IllegalStateException("Browser closed");
            }
            client = c;
            listen();
            b = new SwingCefBrowser(c, "");
            // On Linux, cut, copy and paste go through the Java clipboard.
            if (Platform.isLinux()) {
                b.setClipboard(new JavaClipboard());
            }
            browser = b;
        }
        // The component is added to the view on the EDT. From another thread it is queued, so it
        // may not be in the view yet when this method returns.
        Component shown = b.getUIComponent();
        Runnable add = () -> {
            view.add(shown, BorderLayout.CENTER);
            view.revalidate();
            view.repaint();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            add.run();
        } else {
            SwingUtilities.invokeLater(add);
        }
        return b;
    }

    /**
     * Failures from creating the browser after dispose are only logged.
     */
    private void onHierarchyChanged(java.awt.event.HierarchyEvent e) {
        // Creates the browser the first time the view becomes showing.
        if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0
                && view.isShowing() && browser == null && !disposed) {
            try {
                ensureBrowser();
            }
            catch (IllegalStateException ex) {
                logger.warning(ex.getMessage());
            }
        }
    }

    private void listen() {
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public void onRenderProcessTerminated(CefBrowser b, CefRequestHandler.TerminationStatus status, int errorCode, String errorString) {
                logger.warning("Page process ended (" + status + ", " + errorCode + ' ' + errorString + "): " + b.getURL());
            }
        });

        // Script results and messages from the page arrive through cefQuery.
        CefMessageRouter router = CefMessageRouter.create();
        router.addHandler(new CefMessageRouterHandlerAdapter() {
            @Override
            public boolean onQuery(CefBrowser b, CefFrame frame, long queryId, String request, boolean persistent, CefQueryCallback callback) {
                // The page's cefQuery is answered with an empty success, so its request doesn't
                // stay pending.
                if (request.startsWith(RESULT) || request.startsWith(ERROR)) {
                    scriptDone(request);
                    callback.success("");
                    return true; // answer the page
                }
                // Other messages from the page need a message handler.
                java.util.function.Function<String, String> handler = messageHandler;
                if (handler == null) {
                    callback.failure(-1, "No message handler");
                    return true;
                }
                // The handler runs on the EDT.
                SwingUtilities.invokeLater(() -> {
                    try {
                        String reply = handler.apply(request);
                        callback.success(reply != null ? reply : "");
                    }
                    catch (RuntimeException ex) {
                        logger.log(Level.WARNING, "Message from the page: " + request, ex);
                        callback.failure(-1, ex.toString());
                    }
                });
                return true;
            }
        }, true);
        client.addMessageRouter(router);

        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public void onAfterCreated(CefBrowser b) {
                // load() uses the same lock, so a URL is either loaded directly once created is
                // set or parked in pendingUrl and picked up here. It is never lost.
                String url;
                synchronized (JcefBrowser.this) {
                    created = true;
                    url = pendingUrl;
                    pendingUrl = null;
                }
                logger.fine(() -> "Browser created" + (url != null ? ", loading " + url : ""));
                if (url != null) {
                    b.loadURL(url);
                }
            }

            @Override
            public boolean onBeforePopup(CefBrowser b, CefFrame frame, String targetUrl, String targetFrameName) {
                String lower = targetUrl == null ? "" : targetUrl.toLowerCase(java.util.Locale.ROOT);
                // Local files open only from a local page, such as the preview of a made album.
                String from = frame == null || frame.getURL() == null ? "" : frame.getURL().toLowerCase(java.util.Locale.ROOT);
                if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:")
                        || lower.startsWith("file:") && from.startsWith("file:")) {
                    SwingUtilities.invokeLater(() -> openExternally(targetUrl));
                }
                return true; // cancel the popup; the URL opens externally
            }
        });

        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadingStateChange(CefBrowser b, boolean isLoading, boolean canGoBack, boolean canGoForward) {
                logger.fine(() -> (isLoading ? "Browser loading " : "Browser loaded ") + b.getURL());
                // A finished page like about:blank also reports "not loading".
                // But only one that was loading when observed reports completion.
                CompletableFuture<Void> done = null;
                // Completion is tied to a loading=true report seen since the last load(), so an
                // idle report from a blank or old page doesn't release waiters early.
                synchronized (JcefBrowser.this) {
                    if (isLoading) {
                        loadStarted = true;
                    }
                    else if (loadStarted) {
                        done = loaded;
                    }
                }
                // Show the view once loading is done.
                if (!isLoading) {
                    // Runs on the CEF thread, for every report that loading has ended.
                    browser.reveal();
                }
                CompletableFuture<Void> d = done;
                SwingUtilities.invokeLater(() -> {
                    canGoBackProperty.set(canGoBack);
                    canGoForwardProperty.set(canGoForward);
                    if (isLoading) {
                        stateProperty.set(Worker.State.RUNNING);
                    }
                    else if (stateProperty.get() != Worker.State.FAILED) {
                        stateProperty.set(Worker.State.SUCCEEDED);
                    }
                    if (d != null) {
                        d.complete(null);
                    }
                });
            }

            @Override
            public void onLoadError(CefBrowser b, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) {
                // Aborted loads and errors in subframes don't mark the page as failed.
                if (!frame.isMain() || errorCode == CefLoadHandler.ErrorCode.ERR_ABORTED) {
                    return; // only main-frame errors other than aborts count
                }
                String message = errorText + " (" + errorCode + "): " + failedUrl;
                SwingUtilities.invokeLater(() -> {
                    stateProperty.set(Worker.State.FAILED);
                    Consumer<String> h = errorHandler;
                    if (h != null) {
                        h.accept(message);
                    }
                    else {
                        logger.warning("Page not loaded: " + message);
                    }
                });
            }
        });

        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public void onAddressChange(CefBrowser b, CefFrame frame, String url) {
                // A null frame is treated as the main frame.
                if (frame == null || frame.isMain()) {
                    SwingUtilities.invokeLater(() -> locationProperty.set(url));
                }
            }

            @Override
            public void onTitleChange(CefBrowser b, String title) {
                SwingUtilities.invokeLater(() -> titleProperty.set(title));
            }

            @Override
            public boolean onConsoleMessage(CefBrowser b, CefSettings.LogSeverity level, String message, String source, int line) {
                if (logger.isLoggable(Level.FINE)) {
                    System.out.println("Browser console: " + message + " (" + source + ':' + line + ")");
                }
                // Returning false leaves the default console handling in place.
                return false;
            }
        });

        client.addJSDialogHandler(new CefJSDialogHandlerAdapter() {
            @Override
            public boolean onJSDialog(CefBrowser b, String originUrl, CefJSDialogHandler.JSDialogType type, String message, String defaultPrompt, CefJSDialogCallback callback, BoolRef suppressMessage) {
                SwingUtilities.invokeLater(() -> jsDialog(type, message, defaultPrompt, callback));
                // Each dialog branch calls Continue exactly once, and that call resumes the page's
                // script.
                return true; // we take care of the dialog
            }
        });

        client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
            @Override
            public void onBeforeContextMenu(CefBrowser b, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
                // No native menu: right clicks go to the listener instead.
                model.clear();
                java.util.function.Consumer<Point> l = rightClickListener;
                if (l != null) {
                    Point p = new Point(params.getXCoord(), params.getYCoord());
                    SwingUtilities.invokeLater(() -> l.accept(p));
                }
            }
        });
    }

    private void jsDialog(CefJSDialogHandler.JSDialogType type, String message, String defaultPrompt, CefJSDialogCallback callback) {
        javax.swing.JComponent parent = getView();
        switch (type) {
        case JSDIALOGTYPE_ALERT: {
            Consumer<String> h = alertHandler;
            if (h != null) {
                h.accept(message);
            }
            else {
                JOptionPane.showMessageDialog(parent, message);
            }
            callback.Continue(true, "");
            break;
        }
        case JSDIALOGTYPE_CONFIRM: {
            int answer = JOptionPane.showConfirmDialog(parent, message, null, JOptionPane.OK_CANCEL_OPTION);
            callback.Continue(answer == JOptionPane.OK_OPTION, "");
            break;
        }
        default: {
            String input = (String) JOptionPane.showInputDialog(parent, message, null, JOptionPane.QUESTION_MESSAGE, null, null, defaultPrompt);
            // A cancelled prompt answers false with an empty string.
            callback.Continue(input != null, input != null ? input : "");
            break;
        }
        }
    }

    @Override
    public JComponent getView() {
        return view;
    }

    @Override
    public synchronized void load(String url) {
        logger.fine(() -> "Browser load " + url + (created ? "" : " (once created)"));
        // Only a finished future is replaced. Callers already waiting on an unfinished one keep
        // waiting and are released by the new load instead.
        if (loaded.isDone()) {
            loaded = new CompletableFuture<>();
        }
        // Reset so that a "not loading" report left over from the previous page can't complete the
        // new future before the new load has begun.
        loadStarted = false;
        if (created) {
            browser.loadURL(url);
        }
        else {
            pendingUrl = url;
        }
    }

    @Override
    public void loadContent(String content) {
        try {
            // One temp file is reused and overwritten for each call. The query changes each time:
            // ...milenix-content123.html?1, then ?2. Without it, loading the same URL again might
            // not show the new content.
            if (contentFile == null) {
                contentFile = java.io.File.createTempFile("milenix-content", ".html");
                contentFile.deleteOnExit();
            }
            try (java.io.OutputStream out = new java.io.FileOutputStream(contentFile)) {
                // UTF-8 byte order mark
                out.write(new byte[]{ (byte) 0xef, (byte) 0xbb, (byte) 0xbf });
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // A new query for each document, so every load uses a different URL.
            load(contentFile.toURI() + "?" + (++contentVersion));
        }
        catch (java.io.IOException ex) {
            // Without a file, fall back to a data: URL.
            logger.log(Level.WARNING, "Can't write page content to a file. Loading it as a data: URL", ex);
            // The whole document is base64-encoded into the URL.
            load("data:text/html;charset=utf-8;base64,"
                + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void reload() {
        SwingCefBrowser b = browser;
        if (b != null) {
            b.reload();
        }
    }

    @Override
    public void reloadIgnoringCache() {
        SwingCefBrowser b = browser;
        if (b != null) {
            b.reloadIgnoreCache();
        }
    }

    @Override
    public void waitUntilLoaded() throws InterruptedException {
        CompletableFuture<Void> f;
        synchronized (this) {
            f = loaded;
        }
        // Gives up after LOAD_TIMEOUT_MS with a warning.
        try {
            // A timeout only logs a warning and returns. The caller can't tell a timeout from a
            // finished load.
            await(f, LOAD_TIMEOUT_MS);
        }
        catch (java.util.concurrent.TimeoutException ex) {
            logger.warning("Page not loaded within 60 s: " + getLocation());
        }
        catch (java.util.concurrent.ExecutionException e) {
            // future completed normally with null, can't fail, ignore
        }
    }

    @Override
    public void stop() {
        SwingCefBrowser b = browser;
        if (b != null) {
            b.stopLoad();
        }
    }

    @Override
    public String getLocation() {
        SwingCefBrowser b = browser;
        if (b != null) {
            return b.getURL();
        }
        // before browser creation: the navigation may not have been started yet
        synchronized (this) {
            return pendingUrl;
        }
    }

    @Override
    public ReadOnlyStringProperty locationProperty() {
        return locationProperty;
    }

    @Override
    public String getTitle() {
        return titleProperty.get();
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return titleProperty;
    }

    @Override
    public ReadOnlyObjectProperty<Worker.State> stateProperty() {
        return stateProperty;
    }

    @Override
    public void onPageLoaded(Runnable r) {
        // Each call adds a listener that is never removed. It runs on the EDT every time the state
        // changes to SUCCEEDED, so two loads with no RUNNING state in between fire it once.
        stateProperty.addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                r.run();
            }
        });
    }

    @Override
    public void goBack() {
        SwingCefBrowser b = browser;
        if (b != null) {
            b.goBack();
        }
    }

    @Override
    public ReadOnlyBooleanProperty canGoBackProperty() {
        return canGoBackProperty;
    }

    @Override
    public void goForward() {
        SwingCefBrowser b = browser;
        if (b != null) {
            b.goForward();
        }
    }

    @Override
    public ReadOnlyBooleanProperty canGoForwardProperty() {
        return canGoForwardProperty;
    }

    @Override
    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // Pending executeScript calls fail at once with "Browser closed" rather than waiting out
        // their timeout.
        scriptResults.values().forEach(f -> f.completeExceptionally(new IllegalStateException("Browser closed")));
        if (client != null) {
            client.dispose();
        }
        if (contentFile != null) {
            contentFile.delete();
        }
    }

    // scripting and messages

    @Override
    public Document getDocument() {
        // There is no DOM access from Java with JCEF. Instead: executeScript.
        throw new UnsupportedOperationException("No DOM access in Java with JCEF: use executeScript");
    }

    @Override
    public boolean elementIDExists(String id) {
        // Serializing the id produces a quoted, escaped JavaScript string literal.
        return Boolean.TRUE.equals(executeScript("document.getElementById(" + Jsoner.serialize(id) + ") !== null"));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T executeScript(String command) {
        long id = scriptIds.incrementAndGet();
        CompletableFuture<Object> result = new CompletableFuture<>();
        scriptResults.put(id, result);
        // The command is passed as a serialized string literal to an indirect eval, so it runs in
        // global scope rather than inside this wrapper function. The answer goes back through
        // cefQuery as "milenix-result:<id>:<json>" or "milenix-error:<id>:<exception text>". An
        // undefined result becomes null. A value JSON can't stringify, such as a cyclic object, is
        // sent as its String() form. When stringify yields undefined, as it does for a function,
        // the literal null is sent.
        String js = "(function(){" +
                "function send(r){window.cefQuery({request: r, persistent: false});}" +
                "try { var v = (0, eval)(" + Jsoner.serialize(command) + "); " +
                "var j; try { j = JSON.stringify(v === undefined ? null : v); } " +
                "catch (e) { j = JSON.stringify(String(v)); } " +
                "send('" + RESULT + id + ":' + (j === undefined ? 'null' : j));" +
                "} catch (e) { send('" + ERROR + id + ":' + e); }})();";
        executeScriptLater(js);
        try {
            // The result is null, String, Boolean, Double, a List or a Map, following the JSON
            // value. A cast to another T fails at the caller.
            return (T) await(result, SCRIPT_TIMEOUT_MS);
        }
        catch (java.util.concurrent.TimeoutException ex) {
            throw new IllegalStateException("No answer from the page for script: " + shorten(command));
        }
        catch (java.util.concurrent.ExecutionException ex) {
            // The message is the JavaScript exception text sent by the page, or "Browser closed"
            // after dispose.
            throw new IllegalStateException(ex.getCause().getMessage() + " in script: " + shorten(command), ex.getCause());
        }
        catch (InterruptedException ex) {
            // The interrupt flag is restored, and null is returned in place of a result.
            Thread.currentThread().interrupt();
            return null;
        }
        finally {
            // Late answers for this id are ignored by scriptDone once the entry is removed.
            scriptResults.remove(id);
        }
    }

    @Override
    public void executeScriptLater(String script) {
        ensureBrowser().executeJavaScript(script, "milenix://script", 0);
    }

    @Override
    public void setMessageHandler(java.util.function.Function<String, String> handler) {
        this.messageHandler = handler;
    }

    private void scriptDone(String request) {
        boolean ok = request.startsWith(RESULT);
        String rest = request.substring(ok ? RESULT.length() : ERROR.length());
        int colon = rest.indexOf(':');
        // The id is the text before the first colon after the prefix, so the value may contain
        // colons. For example, "milenix-result:7:{\"a\":\"b:c\"}" has id 7 and value {"a":"b:c"}. A
        // result whose future is gone (timed out, finished or removed) is dropped here.
        CompletableFuture<Object> f = scriptResults.get(Long.parseLong(rest.substring(0, colon)));
        if (f == null) {
            return;
        }
        String value = rest.substring(colon + 1);
        if (!ok) {
            f.completeExceptionally(new IllegalStateException(value));
            return;
        }
        try {
            // "value" is a JSON value. "BigDecimal" (json-simple's type for all
            // numbers) is converted to "Double".
            f.complete(fromJson(Jsoner.deserialize(value)));
        }
        catch (JsonException ex) {
            f.complete(value); // not JSON: take it as-is
        }
    }

    private static Object fromJson(Object o) {
        // Only a top-level number is converted: 3 becomes 3.0 as a Double. Numbers nested inside a
        // returned list or map stay BigDecimal.
        return o instanceof BigDecimal n ? n.doubleValue() : o;
    }

    /**
     * Waits for a future. On the EDT, a secondary loop keeps events dispatched
     * while waiting.
     */
    static <T> T await(CompletableFuture<T> f, long timeoutMs) throws InterruptedException, java.util.concurrent.ExecutionException, java.util.concurrent.TimeoutException {
        // Blocking the EDT here would hang, because message handlers, dialogs and load completion
        // are all posted to the EDT. The secondary loop keeps them dispatched, and a 10 ms timer
        // exits the loop once the future is done or the deadline has passed. A timeout of zero or
        // less waits without limit.
        if (EventQueue.isDispatchThread() && !f.isDone()) {
            java.awt.SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            long end = System.currentTimeMillis() + timeoutMs;
            Timer check = new Timer(10, e -> {
                if (f.isDone() || (timeoutMs > 0 && System.currentTimeMillis() > end)) {
                    loop.exit();
                }
            });
            check.start();
            loop.enter();
            check.stop();
            // Reaching this point with the future still open means the deadline ended the loop.
            if (!f.isDone()) {
                throw new java.util.concurrent.TimeoutException();
            }
            return f.get();
        }
        return timeoutMs > 0 ? f.get(timeoutMs, TimeUnit.MILLISECONDS) : f.get();
    }

    private static String shorten(String s) {
        // Keeps the first 200 characters and appends "...".
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    // dialogs and internals

    @Override
    public void setOnAlert(Consumer<String> handler) {
        this.alertHandler = handler;
    }

    @Override
    public void setOnError(Consumer<String> handler) {
        this.errorHandler = handler;
    }

    @Override
    public void openDeveloperTools() {
        // A port of zero or less means DevTools is unavailable.
        int port = Jcef.devToolsPort();
        if (port <= 0) {
            JOptionPane.showMessageDialog(getView(), "Developer tools need mileNix's logging level (Preferences) " +
                "set to Fine or more detailed, then a restart of mileNix.");
            return;
        }
        // Don't make the EDT wait for the HTTP request.
        String page = getLocation();
        // The request has 2 s connect and read timeouts and runs on a daemon thread.
        Thread t = new Thread(() -> openExternally(devToolsUrl(port, page)), "DevTools");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Finds the DevTools URL of "page" among the pages listed by the DevTools
     * port, preferring the one at that URL. Falls back to the port's start page.
     */
    private static String devToolsUrl(int port, String page) {
        String base = "http://localhost:" + port;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URI(base + "/json/list").toURL().openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            String json;
            try (java.io.InputStream in = c.getInputStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String found = null;
            for (Object o : (List<?>) Jsoner.deserialize(json)) {
                var target = (java.util.Map<?, ?>) o;
                Object socket = target.get("webSocketDebuggerUrl");
                if (!"page".equals(target.get("type")) || socket == null
                    || !socket.toString().startsWith("ws://")) {
                    continue;
                }
                boolean thisPage = page != null && page.equals(target.get("url"));
                if (found != null && !thisPage) {
                    continue;
                }
                found = base + "/devtools/inspector.html?ws="
                    + socket.toString().substring("ws://".length());
                if (thisPage) {
                    break;
                }
            }
            if (found != null) {
                return found;
            }
            // No page found: open the port's start page.
            return base;
        }
        catch (IOException | JsonException | RuntimeException | java.net.URISyntaxException ex) {
            logger.log(Level.FINE, "Couldn't list the pages for DevTools", ex);
            return base;
        }
    }

    @Override
    public void viewSource() {
        SwingCefBrowser b = browser;
        if (b == null) {
            return;
        }
        b.getSource(source -> SwingUtilities.invokeLater(() -> {
            JTextArea text = new JTextArea(source, 40, 100);
            text.setEditable(false);
            text.setCaretPosition(0);
            JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(getView()), getLocation());
            dialog.add(new JScrollPane(text));
            dialog.pack();
            dialog.setLocationRelativeTo(getView());
            dialog.setVisible(true);
        }));
    }

    @Override
    public void onRightClick(java.util.function.Consumer<Point> listener) {
        this.rightClickListener = listener;
    }

    /** Screenshot of the page. */
    public java.util.concurrent.CompletableFuture<java.awt.image.BufferedImage> createScreenshot() {
        return ensureBrowser().createScreenshot(true);
    }

    private static void openExternally(String url) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Can't open " + url, ex);
        }
    }

    /** Cut, copy and paste through the Java clipboard. The clipboard work runs
     *  on daemon threads, off the EDT. */
    private final class JavaClipboard implements SwingCefBrowser.Clipboard {
        private final DataFlavor html = new DataFlavor("text/html;class=java.lang.String", "HTML");

        private CefFrame frame() {
            // Falls back to the main frame when no frame has focus.
            CefFrame f = browser.getFocusedFrame();
            return f != null ? f : browser.getMainFrame();
        }

        @Override
        public void copy() {
            inBackground("Copy from browser", () -> copySelection());
        }

        @Override
        public void cut() {
            // The frame is taken on the calling thread, before the background work starts.
            CefFrame f = frame();
            inBackground("Cut from browser", () -> {
                // The selection is deleted only after it was put on the clipboard.
                if (copySelection()) {
                    f.executeJavaScript("document.execCommand('delete')", f.getURL(), 0);
                }
            });
        }

        private void inBackground(String name, Runnable r) {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Recurses into the focused frame's document. If access to it throws, the selection of the
         * outer document is used. Inputs and text areas give their selected text with no HTML. The
         * result is [text, html], or ['', null] when nothing is selected.
         */
        private static final String SELECTION = "(function sel(d){var a = d.activeElement;"
            + "if (a && (a.tagName === 'IFRAME' || a.tagName === 'FRAME')) "
            + "{ try { return sel(a.contentDocument); } catch (e) {} }"
            + "if (a && (a.tagName === 'TEXTAREA' || a.tagName === 'INPUT')) "
            + "{ try { return [a.value.substring(a.selectionStart, a.selectionEnd), null]; } catch (e) { return ['', null]; } }"
            + "var s = d.getSelection(); if (!s || s.rangeCount === 0 || s.isCollapsed) return ['', null];"
            + "var div = d.createElement('div');"
            + "for (var i = 0; i < s.rangeCount; i++) div.appendChild(s.getRangeAt(i).cloneContents());"
            + "return [s.toString(), div.innerHTML];})(document)";

        private boolean copySelection() {
            try {
                // This runs on a background thread, so executeScript blocks that thread rather
                // than the EDT, for up to the script timeout.
                Object r = executeScript(SELECTION); // a list [text, html-or-null]
                logger.fine(() -> "Selection from the page: "
                    + (r == null ? "null" : r.getClass().getSimpleName() + ' ' + shorten(String.valueOf(r))));
                // Anything but a list of at least two entries counts as no selection.
                if (!(r instanceof List<?>) || ((List<?>) r).size() < 2) {
                    return false;
                }
                List<?> sel = (List<?>) r;
                String text = sel.get(0) != null ? sel.get(0).toString() : "";
                String markup = sel.get(1) != null ? sel.get(1).toString() : null;
                // Nothing is copied, and a cut deletes nothing, when both parts are empty.
                if (text.isEmpty() && (markup == null || markup.isEmpty())) {
                    return false;
                }
                Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new Selection(text, markup), null);
                logger.fine(() -> "Copied to the clipboard: " + text.length() + " chars of text"
                    + (markup != null ? ", " + markup.length() + " of HTML" : ""));
                return true;
            }
            catch (RuntimeException ex) { // e.g. no answer from the page
                logger.log(Level.FINE, "Couldn't copy the page's selection", ex);
                return false;
            }
        }

        @Override
        public void paste() {
            CefFrame f = frame();
            // HTML is inserted only into a contentEditable element. Otherwise the plain text is
            // inserted. When both arguments are null, nothing happens.
            String js = "(function(h, t){var e = document.activeElement;"
                + "if (h !== null && e && e.isContentEditable) document.execCommand('insertHTML', false, h);"
                + "else if (t !== null) document.execCommand('insertText', false, t);})";
            Thread t = new Thread(() -> {
                String markup = null;
                String text = null;
                try {
                    // The clipboard is read off the EDT. A read failure leaves that flavor null.
                    Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                    if (content == null) {
                        return;
                    }
                    if (content.isDataFlavorSupported(html)) {
                        markup = (String) content.getTransferData(html);
                    }
                    if (content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        text = (String) content.getTransferData(DataFlavor.stringFlavor);
                    }
                }
                catch (UnsupportedFlavorException | IOException | RuntimeException ex) {
                    logger.log(Level.FINE, "Couldn't read the clipboard", ex);
                }
                if (markup == null && text == null) {
                    return;
                }
                // A missing flavor serializes to the JavaScript literal null, which the script's
                // checks test for.
                String script = js + "(" + Jsoner.serialize(markup) + ", " + Jsoner.serialize(text) + ")";
                SwingUtilities.invokeLater(() -> f.executeJavaScript(script, f.getURL(), 0));
            }, "Paste into browser");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Selection as a {@code Transferable}, so other programs can paste
     *  rich text (HTML) as well as plain text. */
    private static final class Selection implements Transferable {
        private static final DataFlavor HTML = new DataFlavor("text/html;class=java.lang.String", "HTML");
        private final String text, markup;

        Selection(String text, String markup) {
            this.text = text;
            this.markup = markup;
        }
        @Override public DataFlavor[] getTransferDataFlavors() {
            // HTML is listed first so receivers that take the first flavor get rich text.
            return markup != null ? new DataFlavor[]{ HTML, DataFlavor.stringFlavor }
                                  : new DataFlavor[]{ DataFlavor.stringFlavor };
        }
        @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.stringFlavor.equals(flavor) || (markup != null && HTML.equals(flavor));
        }
        @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (DataFlavor.stringFlavor.equals(flavor)) return text;
            if (markup != null && HTML.equals(flavor)) return markup;
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
