/*
 * Wraps a JavaFX WebView inside a JFXPanel behind the WebBrowser interface. createView builds the
 * WebView on the JavaFX thread and publishes it through the webView future. later queues engine
 * work behind that future without waiting, while withEngine blocks the caller until the JavaFX
 * thread returns a value. Listeners on the engine copy its state, location, title and history into
 * Swing-side properties with invokeLater. Each load installs a fresh loaded future, which the load
 * worker completes on success or failure, so waitUntilLoaded can block on it.
 */
package net.milenix.browser;

import java.awt.Point;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

/**
 * The {@link WebBrowser} backed by a JavaFX {@code WebView} inside a {@code JFXPanel}. The engine
 * lives on the JavaFX thread; calls from other threads are passed there, and the properties are
 * updated on the EDT, as with {@link JcefBrowser}. Pages may call {@code milenix.query(text)}
 * to reach the message handler.
 */
public class WebViewBrowser implements WebBrowser {

    private static final Logger logger = Logger.getLogger("milenix");
    /** Maximum time waitUntilLoaded waits for a page load to complete. */
    private static final long LOAD_TIMEOUT_MS = 60_000;

    private final JFXPanel view = new JFXPanel();
    /**
     * Completed once createView has built the WebView. Work queued through it before then waits
     * and runs afterwards.
     */
    private final CompletableFuture<WebView> webView = new CompletableFuture<>();

    /**
     * These five properties are written only inside invokeLater, so they change only on the EDT,
     * after the engine has changed.
     */
    private final ObjectProperty<Worker.State> stateProperty = new SimpleObjectProperty<>(Worker.State.READY);
    private final StringProperty locationProperty = new SimpleStringProperty();
    private final StringProperty titleProperty = new SimpleStringProperty();
    private final BooleanProperty canGoBackProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty canGoForwardProperty = new SimpleBooleanProperty(false);

    /** Completed when the page started by the last load has loaded or failed. Initially done. */
    private volatile CompletableFuture<Void> loaded = CompletableFuture.completedFuture(null);
    /** The same future, once its load has started on the JavaFX thread. */
    private CompletableFuture<Void> loading = loaded;
    /**
     * Written by load on the caller's thread and by the engine's location listener on the JavaFX
     * thread, so it is volatile. getLocation therefore returns a requested URL at once, before the
     * load has even started.
     */
    private volatile String location;

    /**
     * Each handler is read once into a local before use, so a handler cleared by another thread is
     * never called as null.
     */
    private volatile Function<String, String> messageHandler;
    private volatile Consumer<String> alertHandler;
    private volatile Consumer<String> errorHandler;
    private volatile Consumer<Point> rightClickListener;
    /** Held here because the engine keeps only a weak reference to objects set on the page. */
    private final Bridge bridge = new Bridge();

    /**
     * The client property lets code that holds only the Swing component get back to this browser.
     * The view is built at once if the constructor runs on the JavaFX thread, and is queued
     * otherwise.
     */
    public WebViewBrowser() {
        view.putClientProperty(WebBrowser.class, this);
        onFxThread(this::createView);
    }

    private void createView() {
        // getEngine may call this directly on the JavaFX thread before the queued call runs. The
        // later call then returns, so only one WebView is ever made.
        if (webView.isDone()) {
            return;
        }
        WebView v = new WebView();
        v.setContextMenuEnabled(false);
        WebEngine engine = v.getEngine();
        Worker<Void> worker = engine.getLoadWorker();
        // Each SUCCEEDED sets the bridge on the new page's window object, and does so before the
        // load future completes, so code that returns from waitUntilLoaded finds window.milenix
        // already there.
        worker.stateProperty().addListener((o, old, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                // The page reaches the message handler through this object.
                ((JSObject) engine.executeScript("window")).setMember("milenix", bridge);
            }
            if (state == Worker.State.FAILED) {
                Throwable t = worker.getException();
                error("Page not loaded: " + engine.getLocation() + (t != null ? " (" + t.getMessage() + ")" : ""));
            }
            if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED) {
                // Completes loading rather than loaded, because loaded may already belong to a
                // newer load that has not yet started on this thread.
                loading.complete(null);
            }
            SwingUtilities.invokeLater(() -> stateProperty.set(state));
        });
        engine.locationProperty().addListener((o, old, url) -> {
            location = url;
            SwingUtilities.invokeLater(() -> locationProperty.set(url));
        });
        engine.titleProperty().addListener((o, old, title) -> SwingUtilities.invokeLater(() -> titleProperty.set(title)));
        WebHistory history = engine.getHistory();
        // Back is possible past index 0, and forward before the last entry. With 3 entries, index
        // 1 gives both, and index 2 gives back only. Both values are computed here and then
        // posted.
        history.currentIndexProperty().addListener((o, old, index) -> {
            boolean back = history.getCurrentIndex() > 0;
            boolean forward = history.getCurrentIndex() < history.getEntries().size() - 1;
            SwingUtilities.invokeLater(() -> {
                canGoBackProperty.set(back);
                canGoForwardProperty.set(forward);
            });
        });
        // A set alert handler runs directly on the JavaFX thread. Without one, a Swing message
        // dialog is shown later on the EDT.
        engine.setOnAlert(e -> {
            Consumer<String> h = alertHandler;
            if (h != null) {
                h.accept(e.getData());
            } else {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(view, e.getData()));
            }
        });
        engine.setOnError(e -> error(e.getMessage()));
        // Only the secondary button reports. Coordinates are relative to the WebView, truncated to
        // int, and passed to the listener on the EDT.
        v.setOnMousePressed(e -> {
            Consumer<Point> l = rightClickListener;
            if (l != null && e.getButton() == MouseButton.SECONDARY) {
                Point p = new Point((int) e.getX(), (int) e.getY());
                SwingUtilities.invokeLater(() -> l.accept(p));
            }
        });
        // The scene is attached before the future completes, so queued tasks find the view already
        // showing in the panel.
        view.setScene(new Scene(v));
        webView.complete(v);
    }

    /**
     * A set error handler gets the message on the EDT. Without one, the message is logged as a
     * warning.
     */
    private void error(String message) {
        Consumer<String> h = errorHandler;
        if (h != null) {
            SwingUtilities.invokeLater(() -> h.accept(message));
        } else {
            logger.warning(message);
        }
    }

    /** The object pages see as {@code window.milenix}. */
    public class Bridge {
        /**
         * @return the message handler's answer to {@code request}
         */
        public String query(String request) {
            // Called from page script on the JavaFX thread, so the handler runs there too. With no
            // handler set, the query throws.
            Function<String, String> h = messageHandler;
            if (h == null) {
                throw new IllegalStateException("No message handler");
            }
            return h.apply(request);
        }
    }

    /**
     * Runs inline when already on the JavaFX thread, and otherwise queues the work behind anything
     * already passed to runLater.
     */
    private static void onFxThread(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /**
     * Runs {@code task} with the engine on the JavaFX thread and waits for its value.
     */
    private <T> T withEngine(Function<WebEngine, T> task) {
        // On the JavaFX thread the task runs directly, since waiting there for a queued task could
        // never finish.
        if (Platform.isFxApplicationThread()) {
            return task.apply(getEngine());
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // thenAccept waits for the view to exist. Any RuntimeException from the task goes into the
        // result future, so the caller sees it instead of losing it on the JavaFX thread.
        webView.thenAccept(v -> Platform.runLater(() -> {
            try {
                result.complete(task.apply(v.getEngine()));
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        }));
        try {
            return JcefBrowser.await(result, 0);
        } catch (ExecutionException ex) {
            // Unwraps the task's own RuntimeException so the caller gets what the engine threw.
            throw ex.getCause() instanceof RuntimeException re ? re : new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller, which gets null as the result.
            Thread.currentThread().interrupt();
            return null;
        } catch (TimeoutException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs {@code task} with the engine on the JavaFX thread, without waiting.
     */
    private void later(Consumer<WebEngine> task) {
        // No result is returned, and an exception in the task does not reach the caller.
        webView.thenAccept(v -> onFxThread(() -> task.accept(v.getEngine())));
    }

    /**
     * Starts a load and lets {@link #waitUntilLoaded()} wait for it.
     */
    private void startLoad(Consumer<WebEngine> load) {
        // loaded is replaced at once on the caller's thread, so a waitUntilLoaded right after this
        // call waits for this load and not an earlier one.
        CompletableFuture<Void> f = new CompletableFuture<>();
        loaded = f;
        // Set on the JavaFX thread, so the end of a page loaded before can't complete it.
        later(e -> {
            // loading is read and written only on the JavaFX thread, which is why it needs no
            // volatile.
            loading = f;
            load.accept(e);
        });
    }

    @Override
    public WebEngine getEngine() {
        // Builds the view now if it is missing. Otherwise join would wait on the JavaFX thread for
        // a queued createView that can run only after this call returns.
        if (Platform.isFxApplicationThread() && !webView.isDone()) {
            createView();
        }
        return webView.join().getEngine();
    }

    @Override
    public JComponent getView() {
        return view;
    }

    @Override
    public void load(String url) {
        location = url;
        startLoad(e -> e.load(url));
    }

    @Override
    public void loadContent(String content) {
        startLoad(e -> e.loadContent(content));
    }

    @Override
    public void reload() {
        // Reloads go through startLoad too, so waitUntilLoaded covers them.
        startLoad(WebEngine::reload);
    }

    @Override
    public void reloadIgnoringCache() {
        // WebView has no cache of its own to bypass.
        reload();
    }

    @Override
    public void waitUntilLoaded() throws InterruptedException {
        // Loads finish on the JavaFX thread, so blocking that thread here would wait for itself.
        if (Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Can't wait for the page on the JavaFX thread");
        }
        try {
            // Waits up to 60000 ms. A timeout is only logged, so the caller carries on with
            // whatever the page has.
            JcefBrowser.await(loaded, LOAD_TIMEOUT_MS);
        } catch (TimeoutException ex) {
            logger.warning("Page not loaded within 60 s: " + getLocation());
        } catch (ExecutionException ex) {
            // Never completed exceptionally.
        }
    }

    @Override
    public void stop() {
        later(e -> e.getLoadWorker().cancel());
    }

    @Override
    public String getLocation() {
        // The field is read rather than the property, because the field is updated at once on any
        // thread while the property catches up later on the EDT.
        return location;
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
        // Listens to the EDT-side state property, so r runs on the EDT for each successful load.
        // Each call adds another listener.
        stateProperty.addListener((o, old, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                r.run();
            }
        });
    }

    @Override
    public void goBack() {
        // The check runs on the JavaFX thread against the current history, so a stale canGoBack on
        // the EDT cannot move before the first entry.
        later(e -> {
            if (e.getHistory().getCurrentIndex() > 0) {
                e.getHistory().go(-1);
            }
        });
    }

    @Override
    public ReadOnlyBooleanProperty canGoBackProperty() {
        return canGoBackProperty;
    }

    @Override
    public void goForward() {
        later(e -> {
            WebHistory h = e.getHistory();
            if (h.getCurrentIndex() < h.getEntries().size() - 1) {
                h.go(1);
            }
        });
    }

    @Override
    public ReadOnlyBooleanProperty canGoForwardProperty() {
        return canGoForwardProperty;
    }

    @Override
    public void dispose() {
        // An empty page stops scripts and media of the shown one.
        later(e -> e.load(null));
        // Releases any thread in waitUntilLoaded at once, instead of after the 60 s limit.
        loaded.complete(null);
    }

    @Override
    public Document getDocument() {
        return withEngine(WebEngine::getDocument);
    }

    @Override
    public boolean elementIDExists(String id) {
        // A missing document, such as before any page has loaded, gives false.
        return withEngine(e -> e.getDocument() != null && e.getDocument().getElementById(id) != null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T executeScript(String command) {
        return (T) withEngine(e -> {
            Object value = e.executeScript(command);
            // The engine returns the text "undefined" for a script with no value, and this turns
            // it into null.
            return "undefined".equals(value) ? null : value;
        });
    }

    @Override
    public void executeScriptLater(String script) {
        later(e -> e.executeScript(script));
    }

    @Override
    public void setMessageHandler(Function<String, String> handler) {
        // Handlers are read on each use, so a new one takes effect with the next message without
        // setting anything up again.
        this.messageHandler = handler;
    }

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
        JOptionPane.showMessageDialog(view, "This browser (JavaFX WebView) has no developer tools.");
    }

    @Override
    public void viewSource() {
        // Blocks until the JavaFX thread returns the markup, which is empty when there is no
        // document element. The source is then shown in a modeless dialog titled with the
        // location, scrolled to the top.
        String source = executeScript("document.documentElement ? document.documentElement.outerHTML : ''");
        JTextArea text = new JTextArea(source, 40, 100);
        text.setEditable(false);
        text.setCaretPosition(0);
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(view), getLocation());
        dialog.add(new JScrollPane(text));
        dialog.pack();
        dialog.setLocationRelativeTo(view);
        dialog.setVisible(true);
    }

    @Override
    public void onRightClick(Consumer<Point> listener) {
        this.rightClickListener = listener;
    }
}
