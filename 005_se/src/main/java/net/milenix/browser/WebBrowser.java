package net.milenix.browser;

import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Window;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * A web browser shown through a Swing component. {@link Browsers#create()} makes the one used for
 * previews; {@link WebViewBrowser} is the JavaFX one. The properties report on the EDT.
 */
public interface WebBrowser {

    /**
     * @return the component showing the page
     */
    JComponent getView();

    void load(String url);

    /**
     * Shows the given HTML document.
     */
    void loadContent(String content);

    void reload();

    void reloadIgnoringCache();

    /**
     * Waits until the page started by the last load has loaded or failed.
     */
    void waitUntilLoaded() throws InterruptedException;

    void stop();

    String getLocation();

    ReadOnlyStringProperty locationProperty();

    String getTitle();

    ReadOnlyStringProperty titleProperty();

    ReadOnlyObjectProperty<Worker.State> stateProperty();

    /**
     * Runs {@code r} each time a page has loaded.
     */
    void onPageLoaded(Runnable r);

    void goBack();

    ReadOnlyBooleanProperty canGoBackProperty();

    void goForward();

    ReadOnlyBooleanProperty canGoForwardProperty();

    void dispose();

    Document getDocument();

    boolean elementIDExists(String id);

    /**
     * Runs the script in the page and waits for its value.
     */
    <T> T executeScript(String command);

    /**
     * Runs the script in the page without waiting.
     */
    void executeScriptLater(String script);

    /**
     * Answers the messages the page sends.
     */
    void setMessageHandler(Function<String, String> handler);

    void setOnAlert(Consumer<String> handler);

    void setOnError(Consumer<String> handler);

    void openDeveloperTools();

    void viewSource();

    void onRightClick(Consumer<Point> listener);

    /**
     * @return the JavaFX engine behind this browser
     * @throws UnsupportedOperationException if this browser isn't built on JavaFX
     */
    default WebEngine getEngine() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no JavaFX WebEngine: use executeScript");
    }

    /**
     * @return whether the window showing this browser fills the screen
     */
    default boolean isFullScreen() {
        Window w = SwingUtilities.getWindowAncestor(getView());
        return w != null && w.getGraphicsConfiguration().getDevice().getFullScreenWindow() == w;
    }

    /**
     * Lets the window showing this browser fill the screen, or gives it back its place.
     */
    default void setFullScreen(boolean fullScreen) {
        Window w = SwingUtilities.getWindowAncestor(getView());
        if (w == null || fullScreen == isFullScreen()) {
            return;
        }
        GraphicsDevice device = w.getGraphicsConfiguration().getDevice();
        device.setFullScreenWindow(fullScreen ? w : null);
        getView().requestFocus();
    }
}
