/*
 * Wraps a JxBrowser Browser behind the WebBrowser interface, copying its navigation, load and
 * title events into JavaFX properties that callers can observe. One Engine is shared by all
 * instances: initEngine creates it once, registers a handler for jar requests and closes it at JVM
 * shutdown. Each instance's init subscribes its handlers, and a DOM mouse-down listener attached
 * after each load moves keyboard focus to the Swing view and passes right clicks to a registered
 * consumer. Full screen runs from the page's request through FullScreenEntered to doSetFullScreen,
 * which moves the view between its parent container and an undecorated frame.
 */
package net.milenix.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.MouseEvent;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.PasswordStore;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.fullscreen.FullScreen;
import com.teamdev.jxbrowser.fullscreen.event.FullScreenEntered;
import com.teamdev.jxbrowser.fullscreen.event.FullScreenExited;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.event.EventHandler;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

import se.dradedex.util.IO;
import se.dradedex.util.Platform;

public class JxBrowser implements WebBrowser {

	private final Browser browser;
	private BrowserView browserView;
	/**
	 * Starts at READY and follows the load events set up in init: RUNNING on LoadStarted,
	 * SUCCEEDED on LoadFinished, FAILED when any frame fails to load.
	 */
	private final ObjectProperty<Worker.State> stateProperty = new SimpleObjectProperty<>(Worker.State.READY);
	private final StringProperty locationProperty = new SimpleStringProperty();
	private final StringProperty titleProperty = new SimpleStringProperty();
	private final BooleanProperty canGoBackProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty canGoForwardProperty = new SimpleBooleanProperty(false);
	/**
	 * Shared by every instance and created once by initEngine; a Browser passed to the second
	 * constructor may come from another engine.
	 */
	private static Engine engine;
	/**
	 * The view's parent before entering full screen, kept so that leaving full screen can put the
	 * view back in the same place.
	 */
	private Container container;
	private Consumer<Point> rightClickListener;
	private static Logger logger = Logger.getLogger("milenix");

	/**
	 * Instance field initializers, including fullscreenFrame and the mouse listener, run before
	 * this body, so init can already use them.
	 */
	public JxBrowser() {
		preinit();
		initEngine();
		browser = engine.newBrowser();
		init();
	}

	/**
	 * Does not call initEngine, so the static engine stays null unless another instance or caller
	 * has created it.
	 */
	public JxBrowser(Browser browser) {
		preinit();
		this.browser = browser;
		init();
	}

	@Override
	public BrowserView getView() {
		// Created on first use and then reused; doSetFullScreen and the focus logic depend on
		// always getting this same view instance.
		if (browserView == null) {
			browserView = BrowserView.newInstance(browser);
		}
		return browserView;
	}

	@Override
	public synchronized void load(final String url) {
		browser.navigation().loadUrl(url);
	}

	@Override
	public synchronized void reload() {
		browser.navigation().reload();
	}

	@Override
	public synchronized void reloadIgnoringCache() {
		browser.navigation().reloadIgnoringCache();
	}

	@Override
	public synchronized void waitUntilLoaded() throws InterruptedException {
		// LoadFinished could fire between the first check and the subscription, so loading is
		// checked again after subscribing; this way a finished load cannot leave the latch waiting
		// forever.
		if (browser.navigation().isLoading()) {
			CountDownLatch latch = new CountDownLatch(1);
			Subscription sub = browser.navigation().on(LoadFinished.class, event -> latch.countDown());
			if (browser.navigation().isLoading()) {
				latch.await();
			}
			sub.unsubscribe();
		}
	}

	@Override
	public void stop() {
		browser.navigation().stop();
	}

	@Override
	public String getLocation() {
		return browser.url();
	}

	@Override
	public ReadOnlyStringProperty locationProperty() {
		return locationProperty;
	}

	@Override
	public String getTitle() {
		return browser.title();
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
	public void goBack() {
		browser.navigation().goBack();
	}

	@Override
	public ReadOnlyBooleanProperty canGoBackProperty() {
		return canGoBackProperty;
	}

	@Override
	public void goForward() {
		browser.navigation().goForward();
	}

	@Override
	public ReadOnlyBooleanProperty canGoForwardProperty() {
		return canGoForwardProperty;
	}

	@Override
	public void dispose() {
		fullscreenFrame.dispose();
		browser.close();
	}

	private void init() {
		// The listener is removed before it is added, so a second LoadFinished for the same
		// document does not register it twice.
		browser.navigation().on(LoadFinished.class, event ->
				browser.mainFrame().ifPresent(f -> f.document().ifPresent(d -> d.documentElement().ifPresent(element -> {
					element.removeEventListener(EventType.MOUSE_DOWN, listener, false);
					element.addEventListener(EventType.MOUSE_DOWN, listener, false);
				}))));

		browser.navigation().on(LoadStarted.class, event -> {
			stateProperty.set(Worker.State.RUNNING);
		});

		browser.navigation().on(LoadFinished.class, event -> {
			stateProperty.set(Worker.State.SUCCEEDED);
		});

		browser.navigation().on(FrameLoadFailed.class, event -> {
			stateProperty.set(Worker.State.FAILED);
		});

		// Back and forward availability is refreshed both when navigation starts and when it
		// finishes, and the location only once the navigation has finished.
		browser.navigation().on(NavigationStarted.class, event -> {
			canGoBackProperty.set(event.navigation().canGoBack());
			canGoForwardProperty.set(event.navigation().canGoForward());
		});

		browser.navigation().on(NavigationFinished.class, event -> {
			canGoBackProperty.set(event.navigation().canGoBack());
			canGoForwardProperty.set(event.navigation().canGoForward());
			locationProperty.set(browser.url());
		});

		browser.on(TitleChanged.class, event -> {
			titleProperty.set(event.title());
		});

		FullScreen fullScreen = browser.fullScreen();
		fullScreen.on(FullScreenEntered.class, event ->
				SwingUtilities.invokeLater(() -> doSetFullScreen(true)));
		// Leaving full screen on the page side, for example with Escape, restores the Swing layout
		// on the event thread.
		fullScreen.on(FullScreenExited.class, event -> {
			SwingUtilities.invokeLater(() -> {
				fullScreen.exit();
				doSetFullScreen(false);
			});
		});

		// At FINEST the developer tools open for every new browser.
		if (logger.isLoggable(Level.FINEST))
			browser.devTools().show();

		// The frame is created by a field initializer, so it exists here; it is only shown once
		// full screen is entered.
		fullscreenFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
	}

	private void preinit() {
		// A logger at FINER or finer turns on full library logging; anything coarser, such as
		// INFO, keeps only errors (see setLoggingLevel).
		setLoggingLevel(logger.isLoggable(Level.FINER) ? Level.FINER : Level.INFO);
	}

	@Override
	public Document getDocument() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean elementIDExists(String id) {
		// Optional.get throws NoSuchElementException when there is no main frame or no document
		// yet, so callers should wait until a page is loaded.
		return browser.mainFrame().get().document().get().findElementById(id).isPresent();
	}

	@Override
	public <T> T executeScript(String command) {
		Optional<Frame> frame = browser.mainFrame();
		if (frame.isPresent())
			return (T)frame.get().executeJavaScript(command);
		else
			throw new IllegalStateException("No page loaded to execute JavaScript");
	}

	@Override
	public void onPageLoaded(Runnable r) {
		// The change listener runs after every load that reaches SUCCEEDED, not only the next one,
		// and it is never removed. If the state is already SUCCEEDED, nothing runs until a later
		// load moves it through RUNNING and back.
		stateProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue == Worker.State.SUCCEEDED) {
				r.run();
			}
		});
	}

	@Override
	public void loadContent(String content) {
		browser.mainFrame().ifPresent(f -> f.loadHtml(content));
	}

	@Override
	public void setOnAlert(EventHandler<WebEvent<String>> eventHandler) {
	}

	@Override
	public void setOnError(EventHandler<WebErrorEvent> eventHandler) {
		browser.navigation().on(FrameLoadFailed.class, event -> {
			// Every frame load failure is reported, with the event's string form as the message.
			eventHandler.handle(new WebErrorEvent(this, WebErrorEvent.ANY,event.toString(), null));
		});
	}

	@Override
	public void openDeveloperTools() {
		browser.devTools().show();
	}

	@Override
	public void viewSource() {
		browser.mainFrame().get().viewSource();
	}

	@Override
	public void onRightClick(Consumer<Point> listener) {
		rightClickListener = listener;
	}

	/**
	 * Full screen here means the Swing full-screen frame is showing, not the page's own
	 * full-screen state.
	 */
	@Override
	public boolean isFullScreen() {
		return fullscreenFrame.isVisible();
	}

	private void requestFullScreen() {
		// The page requests full screen; the FullScreenEntered handler then moves the view into the full screen frame
		browser.mainFrame().ifPresent(frame ->
				frame.executeJavaScript("document.documentElement.requestFullscreen();"));
	}

	@Override
	public void setFullScreen(boolean fullScreen) {
		// Entering goes through the page so that its full-screen API and the FullScreenEntered
		// handler stay in step; exiting asks the browser, whose FullScreenExited handler restores
		// the layout.
		if (fullScreen && !isFullScreen()) {
			requestFullScreen();
		} else if (!fullScreen && isFullScreen()) {
			browser.fullScreen().exit();
		}
	}

	private void doSetFullScreen(boolean fullScreen) {
		if (fullScreen && !isFullScreen()) {
			// The view must already have a parent, because it is taken out of its container and
			// later put back there.
			container = getView().getParent();
			container.remove(getView());

			// The frame is rebuilt on the container's screen configuration whenever it differs
			// from the container's, so full screen opens on the monitor showing the view. On Linux
			// it is always rebuilt.
			if (Platform.isLinux() || fullscreenFrame.getGraphicsConfiguration() != container.getGraphicsConfiguration()) {
				fullscreenFrame.dispose();
				fullscreenFrame = new FullScreenFrame(container.getGraphicsConfiguration());
			}

			fullscreenFrame.getContentPane().add(getView());
			fullscreenFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			fullscreenFrame.validate();
			fullscreenFrame.setVisible(true);
		} else if (isFullScreen() && fullscreenFrame != null) {
			fullscreenFrame.getContentPane().remove(getView());
			fullscreenFrame.setVisible(false);
			container.add(getView());
			container.validate();
			getView().requestFocusInWindow();
		}
	}

	private final Observer<com.teamdev.jxbrowser.dom.event.Event> listener = event -> {
		// Only MOUSE_DOWN is registered for this listener, so each event is a MouseEvent. A
		// main-button click takes focus unless the focused component is already a direct child of
		// the view.
		if (((MouseEvent)event).button() == MouseEvent.Button.MAIN) {
			Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (focusOwner == null || focusOwner.getParent() != getView())
				getView().requestFocusInWindow();
		}
		if (rightClickListener != null && event instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) event;
			if (mouseEvent.button() == MouseEvent.Button.RIGHT) {
				// Delivered later on the Swing event thread; clientLocation is relative to the
				// page's viewport, so the consumer gets viewport coordinates.
				SwingUtilities.invokeLater(() -> {
					com.teamdev.jxbrowser.ui.Point pos = mouseEvent.clientLocation();
					rightClickListener.accept(new Point(pos.x(), pos.y()));
				});
			}
		}
	};

	final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	final KeyStroke f11 = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
	/**
	 * Moves the view back directly without asking the page to leave its own full-screen state.
	 */
	private Action exitFullScreenAction = new AbstractAction("Exit Full Screen") {
		@Override
		public void actionPerformed(ActionEvent e) {
			doSetFullScreen(false);
		}
	};

	private static class FullScreenFrame extends JFrame {
		public FullScreenFrame() throws HeadlessException {
			super();
			setUndecorated(true);
		}

		public FullScreenFrame(GraphicsConfiguration gc) {
			super(gc);
			setUndecorated(true);
		}

		@Override
		public void setVisible(boolean visible) {
			// On Mac and Linux the frame becomes the device's exclusive full-screen window;
			// elsewhere it relies on being undecorated and maximized, and hiding always clears the
			// full-screen window.
			if (visible && (Platform.isMac() || Platform.isLinux())) {
				getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
			} else {
				getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
			}
			super.setVisible(visible);
		}
	}

	private JFrame fullscreenFrame = new FullScreenFrame();

	private static void setLoggingLevel(Level level) {
		// Levels are compared by intValue, where lower means more detail: FINER (400) and FINEST
		// (300) both select ALL.
		if (level.intValue() <= Level.FINER.intValue())
			com.teamdev.jxbrowser.logging.Logger.level(com.teamdev.jxbrowser.logging.Level.ALL);
		else
			com.teamdev.jxbrowser.logging.Logger.level(com.teamdev.jxbrowser.logging.Level.ERROR);
	}

	/**
	 * Synchronized and guarded by the null check, so concurrent constructors build only one
	 * engine, and a shutdown hook closes that engine when the JVM exits.
	 */
	public static synchronized void initEngine() {
		if (engine == null) {
			final EngineOptions engineOptions = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
					.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
					.allowFileAccessFromFiles()
					.passwordStore(PasswordStore.BASIC)
					.addSwitch("--disable-features=NotificationService,NativeNotifications")
					.enableProprietaryFeature(ProprietaryFeature.AAC)
					.enableProprietaryFeature(ProprietaryFeature.H_264)
					.enableProprietaryFeature(ProprietaryFeature.HEVC)
					// Serve jar:// requests by reading the resource through a jar:file: URL
					.addScheme(Scheme.JAR, params -> {
						// Every jar resource is served with status 200 and the content type the
						// connection reports, or text/html when it is unknown.
						try {
							String u = params.urlRequest().url();
							u = u.replaceAll("jar://file", "jar:file:");
							URI uri = new URI(u);
							URLConnection connection = uri.toURL().openConnection();
							String type = connection.getContentType();
							// "content/unknown" is what URLConnection reports when it cannot guess
							// a type, so unknown resources are treated as HTML.
							if (type == null || type.equals("content/unknown"))
								type = "text/html";
							byte[] content;
							try (InputStream in = connection.getInputStream()) {
								content = in.readAllBytes();
							}
							UrlRequestJob.Options opts = UrlRequestJob.Options.newBuilder(HttpStatus.OK).addHttpHeader(HttpHeader.of("Content-Type", type)).build();
							UrlRequestJob urlRequestJob = params.newUrlRequestJob(opts);
							urlRequestJob.write(content);
							urlRequestJob.complete();
							return InterceptUrlRequestCallback.Response.intercept(urlRequestJob);
						} catch (URISyntaxException | IOException ex) {
							// An unparsable URL or failed read is thrown on as an unchecked
							// exception, because the callback cannot throw checked ones.
							throw new RuntimeException(ex);
						}
					})
					.build();
			engine = Engine.newInstance(engineOptions);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> engine.close(), "JxBrowser shutdown hook"));
		}
	}
}
