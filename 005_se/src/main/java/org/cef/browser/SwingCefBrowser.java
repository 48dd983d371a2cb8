package org.cef.browser;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.callback.CefDragData;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefScreenInfo;

import se.dradedex.util.Platform;

/**
 * A {@link CefBrowser} component embedded in a Swing {@link JPanel}.
 */
public class SwingCefBrowser extends CefBrowser_N implements CefRenderHandler {

	/** Handler for clipboard cut/copy/paste operations. */
	public interface Clipboard {

		/**
		 * Called when the user cuts text to the clipboard.
		 */
		void cut();

		/**
		 * Called when the user copies text to the clipboard.
		 */
		void copy();

		/**
		 * Called when the user pastes text from the clipboard.
		 */
		void paste();

	}

	/** The panel containing the browser component. */
	private final JPanel panel;

	/**
	 * Whether the browser is transparent, i.e. the page content is shown against
	 * the background of the parent component.
	 */
	private final boolean transparent;

	/**
	 * The paint listeners.
	 */
	private final CopyOnWriteArrayList<Consumer<CefPaintEvent>> paintListeners = new CopyOnWriteArrayList<>();

	/** The area to draw the page onto. */
	private volatile Rectangle viewRect = new Rectangle(0, 0, 1, 1);

	/** The scaling factor to the display hosting the component. */
	private volatile double scale = 1;

	/** The image containing the current view content. */
	private BufferedImage image;

	/**
	 * The image containing the current popup view content.
	 */
	private BufferedImage popup;

	/** The rectangle describing the current popup view position. */
	private Rectangle popupRect;

	/** Whether the browser has been created. */
	private boolean created;

	/** Whether the browser should be painted. */
	private volatile boolean revealed;

	/** Whether a shortcut with the menu modifier is being processed. */
	private boolean editShortcutDown;

	/** Clipboard handler, or null for no processed clipboard commands. */
	private volatile Clipboard clipboard;

	/** The focus state last passed on to the browser. */
	private boolean hasFocus;

	/**
	 * Creates a SwingCefBrowser instance.
	 *
	 * @param client
	 *            The CefClient.
	 * @param url
	 *            The URL.
	 */
	public SwingCefBrowser(CefClient client, String url) {
		this(client, url, false);
	}

	/**
	 * Creates a SwingCefBrowser instance.
	 *
	 * @param client
	 *            The CefClient.
	 * @param url
	 *            The URL.
	 * @param transparent
	 *            Whether the browser should be transparent.
	 */
	public SwingCefBrowser(CefClient client, String url, boolean transparent) {
		// The native browser is not created here. It is created later by createIfNeeded, once the
		// panel shows with a nonzero size or the size is set explicitly.
		super(client, url, null, null, null, new CefBrowserSettings());
		this.transparent = transparent;
		this.panel = new JPanel(null) {

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintBrowser((Graphics2D) g);
			}

		};
		// A transparent browser leaves the panel non-opaque so the parent's background shows
		// through the page.
		this.panel.setOpaque(!transparent);
		this.panel.setFocusable(true);
		// This keeps Tab and Shift+Tab in the key listener, so they reach the page instead of
		// moving Swing focus.
		this.panel.setFocusTraversalKeysEnabled(false);
		listen();
	}

	private void paintBrowser(Graphics2D g) {
		// onPaint replaces image and popup under the same lock, so a frame is never drawn while it
		// is half copied.
		synchronized (this) {
			if (image == null || !revealed)
				return;
			// A copy keeps the scale and hint from leaking into the caller's Graphics.
			g = (Graphics2D) g.create();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The image is in device pixels. At scale 2, an 800x600 panel holds a 1600x1200 image
			// drawn back at 800x600.
			g.scale(1 / scale, 1 / scale);
			g.drawImage(image, 0, 0, null);
			if (popup != null && popupRect != null)
				g.drawImage(popup, (int) Math.round(popupRect.x * scale), (int) Math.round(popupRect.y * scale), null);
			g.dispose();
		}
	}

	private void listen() {
		panel.addHierarchyListener(e -> {
			// Creation waits for a visible, nonzero panel; otherwise the browser would start with
			// the default 1x1 view.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && panel.isShowing()
					&& panel.getWidth() > 0 && panel.getHeight() > 0)
				createIfNeeded();
		});
		panel.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				// The scale is refreshed first so that screen info requested after the resize
				// reports the current display.
				updateScale();
				// The size is kept at least 1x1, so a collapsed panel still reports a valid view.
				viewRect = new Rectangle(0, 0, Math.max(1, panel.getWidth()),
						Math.max(1, panel.getHeight()));
				if (created)
					wasResized(viewRect.width, viewRect.height);
				else if (panel.isShowing() && panel.getWidth() > 0 && panel.getHeight() > 0)
					createIfNeeded();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				// A move can land on a display with another scale. The size is re-sent only when
				// the scale changed, so the browser queries screen info again.
				if (created && updateScale())
					wasResized(viewRect.width, viewRect.height);
			}

		});
		MouseAdapter mouse = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// Focus is taken on click so that the following key events reach this panel.
				panel.requestFocusInWindow();
				sendMouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				sendMouseEvent(e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				sendMouseEvent(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				sendMouseEvent(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				sendMouseEvent(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				sendMouseEvent(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				sendMouseWheelEvent(e);
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		panel.addMouseWheelListener(mouse);
		panel.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				// The typed event belonging to an edit shortcut already handled in keyPressed is
				// dropped.
				if (editShortcutDown)
					return;
				// Control characters from shortcuts are dropped, printable text is inserted
				// through JavaScript, and everything else is forwarded.
				if (isShortcutControlChar(e))
					Logger.getLogger("milenix").fine(() -> "Browser typed control char " + (int)e.getKeyChar() + " dropped");
				else if (isText(e))
					insertText(e.getKeyChar());
				else
					sendKeyEvent(e);
			}

			@Override
			public void keyPressed(KeyEvent e) {
				Runnable command = editCommand(e);
				if ((e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK)) != 0)
					Logger.getLogger("milenix").fine(() -> "Browser key " + KeyEvent.getKeyText(e.getKeyCode()) + " (" + e.getKeyCode() + "), modifiers "
							+ KeyEvent.getModifiersExText(e.getModifiersEx()) + (command != null ? ": edit command" : isLoneModifier(e) ? ": not passed on" : ": to Chromium"));
				// The event is consumed and not sent on, so the page does not handle the shortcut
				// a second time.
				if (command != null) {
					editShortcutDown = true;
					e.consume();
					command.run();
				} else if (!isLoneModifier(e) && !isTypedHereOnly(e))
					sendKeyEvent(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// The first release after an edit command clears the flag and is not forwarded,
				// whichever key is released first.
				if (editShortcutDown)
					editShortcutDown = false;
				else if (!isLoneModifier(e) && !isTypedHereOnly(e))
					sendKeyEvent(e);
			}
		});
		panel.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				setFocus(true);
			}

			@Override
			public void focusLost(FocusEvent e) {
				setFocus(false);
			}
		});
	}

	/**
	 * Sets the handler for clipboard cut/copy/paste operations. When set, cut,
	 * copy and paste keyboard shortcuts are handled with this handler and consumed,
	 * so that they are not also processed natively by the browser component.
	 *
	 * @param clipboard
	 *            The clipboard handler, or null.
	 */
	public void setClipboard(Clipboard clipboard) {
		this.clipboard = clipboard;
	}

	/**
	 * Returns the operation to be performed when a key combination is typed, if it
	 * is an editing command handled by this browser component.
	 *
	 * @param e
	 *            The key event.
	 * @return The operation to be performed, or null if the key combination
	 *         should be processed natively by the browser component.
	 */
	private Runnable editCommand(KeyEvent e) {
		int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		// Only these four modifiers are compared, so mouse-button and other mask bits are ignored.
		int mods = e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK
				| KeyEvent.SHIFT_DOWN_MASK);
		// plain means exactly the menu shortcut modifier. On Windows, Ctrl+Shift+Z is shifted and
		// gives redo.
		boolean plain = mods == shortcut;
		boolean shifted = mods == (shortcut | KeyEvent.SHIFT_DOWN_MASK);
		if (!plain && !shifted)
			return null;
		// The focused frame is preferred so the command acts where the caret is.
		CefFrame frame = getFocusedFrame() != null ? getFocusedFrame() : getMainFrame();
		if (frame == null)
			return null;
		// A single read keeps the null check and the bound method reference on the same handler.
		Clipboard cb = clipboard;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_Z:
			return plain ? frame::undo : frame::redo;
		case KeyEvent.VK_Y:
			return plain ? frame::redo : null;
		case KeyEvent.VK_X:
			// Only cut, copy and paste are redirected to the handler; undo, redo and select all
			// always go to the frame.
			return plain ? (cb != null ? cb::cut : frame::cut) : null;
		case KeyEvent.VK_C:
			return plain ? (cb != null ? cb::copy : frame::copy) : null;
		case KeyEvent.VK_V:
			return plain ? (cb != null ? cb::paste : frame::paste) : null;
		case KeyEvent.VK_A:
			return plain ? frame::selectAll : null;
		default:
			return null;
		}
	}

	/** Returns whether the key event is just a modifier key being pressed or released. */
	private static boolean isLoneModifier(KeyEvent e) {
		// On other platforms, modifier-only presses and releases are forwarded.
		if (!Platform.isLinux())
			return false; // only treated as lone modifiers on Linux
		switch (e.getKeyCode()) {
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL:
		case KeyEvent.VK_ALT:
		case KeyEvent.VK_META:
		case KeyEvent.VK_WINDOWS:
		case KeyEvent.VK_ALT_GRAPH:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns whether the key event is a control character produced by a shortcut
	 * (such as Ctrl+C producing 'etx'). Such key chars cannot be text to insert.
	 */
	private static boolean isShortcutControlChar(KeyEvent e) {
		char c = e.getKeyChar();
		// Tab, newline, carriage return and backspace are kept as editing keys, so Ctrl+A (1) is
		// dropped while Enter passes.
		return c < ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\b';
	}

	/**
	 * Returns whether the key event should be routed through its type events only.
	 */
	private static boolean isTypedHereOnly(KeyEvent e) {
		return Platform.isMac() && isText(e);
	}

	private static boolean isText(KeyEvent e) {
		char c = e.getKeyChar();
		// Space is excluded, so it goes through regular key events rather than insertText.
		return c != KeyEvent.CHAR_UNDEFINED && c != ' ' && !Character.isISOControl(c) && !e.isControlDown()
				&& !e.isMetaDown();
	}

	private void insertText(char c) {
		// The character is placed in a single-quoted JavaScript string, so a backslash or a quote
		// is escaped: ' becomes \'.
		String text = (c == '\\' || c == '\'') ? "\\" + c : String.valueOf(c);
		String js = "document.execCommand('insertText', false, '" + text + "')";
		CefFrame frame = getFocusedFrame();
		if (frame == null)
			frame = getMainFrame();
		frame.executeJavaScript(js, frame.getURL(), 0);
	}

	/**
	 * Returns true only when the scale changed. Without a graphics configuration the scale falls
	 * back to 1.
	 */
	private boolean updateScale() {
		GraphicsConfiguration gc = panel.getGraphicsConfiguration();
		double s = gc != null ? gc.getDefaultTransform().getScaleX() : 1;
		boolean changed = s != scale;
		scale = s;
		return changed;
	}

	/**
	 * The flag is set under the lock before creating, so the hierarchy listener, resizes and
	 * explicit calls create the browser only once.
	 */
	private synchronized void createIfNeeded() {
		if (!created) {
			created = true;
			updateScale();
			// The component size could have changed after layout but before creating
			if (panel.getWidth() > 0 && panel.getHeight() > 0)
				viewRect = new Rectangle(0, 0, panel.getWidth(), panel.getHeight());
			Logger.getLogger("milenix").fine(() -> "Browser creating, " + viewRect.width + "x" + viewRect.height + " at scale " + scale);
			createBrowser(getClient(), 0, getUrl(), true, transparent, panel, getRequestContext());
		}
	}

	@Override
	public synchronized void setFocus(boolean enable) {
		// Only real changes are forwarded; repeated events with the same focus state are not sent
		// again.
		if (enable != hasFocus) {
			hasFocus = enable;
			super.setFocus(enable);
		}
	}

	/**
	 * Enables the painting of the browser component.
	 */
	public void reveal() {
		// Until this is called, paintBrowser draws nothing even when frames have arrived.
		if (!revealed) {
			revealed = true;
			SwingUtilities.invokeLater(panel::repaint);
		}
	}

	/**
	 * Creates the browser peer immediately, even if it is not visible.
	 */
	public void createImmediately() {
		createIfNeeded();
	}

	/**
	 * Sets the size of the area to draw the page in, in pixels.
	 *
	 * @param width
	 *            The page width.
	 * @param height
	 *            The page height.
	 */
	public void setOffscreenSize(int width, int height) {
		// Before creation this size is used only if the panel has no size of its own; otherwise
		// createIfNeeded replaces it with the panel size.
		viewRect = new Rectangle(0, 0, Math.max(1, width), Math.max(1, height));
		if (created)
			wasResized(viewRect.width, viewRect.height);
		else
			createIfNeeded();
	}

	/**
	 * Returns the UI component displaying the browser component.
	 * 
	 * @return The UI component.
	 */
	public Component getUIComponent() {
		return panel;
	}

	/**
	 * Returns the render handler for the browser component.
	 * 
	 * @return The render handler.
	 */
	public CefRenderHandler getRenderHandler() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	protected CefBrowser_N createDevToolsBrowser(CefClient client, String url, CefRequestContext context,
			CefBrowser_N parent, Point inspectAt) {
		// No developer tools browser is created by this class.
		return null;
	}

	/** {@inheritDoc} */
	public synchronized java.util.concurrent.CompletableFuture<java.awt.image.BufferedImage> createScreenshot(
			boolean nativeResolution) {
		// Fails until the first onPaint. The copy has the painted image's device-pixel size, or its
		// logical size when nativeResolution is false, and is not changed by later frames.
		if (image == null)
			return CompletableFuture.failedFuture(new IllegalStateException("Nothing painted yet"));
		int w = nativeResolution ? image.getWidth() : Math.max(1, (int) Math.round(image.getWidth() / scale));
		int h = nativeResolution ? image.getHeight() : Math.max(1, (int) Math.round(image.getHeight() / scale));
		BufferedImage copy = new BufferedImage(w, h, image.getType());
		Graphics2D g = copy.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return CompletableFuture.completedFuture(copy);
	}

	// CefRenderHandler methods

	/** {@inheritDoc} */
	public Rectangle getViewRect(CefBrowser browser) {
		return viewRect;
	}

	/**
	 * Returns the size and scale of the display hosting the browser component.
	 * 
	 * @param browser
	 *            The browser.
	 * @param info
	 *            The screen info object to set the data in.
	 */
	public boolean getScreenInfo(CefBrowser browser, CefScreenInfo info) {
		GraphicsConfiguration gc = panel.getGraphicsConfiguration();
		// Without a graphics configuration, the view rectangle stands in for the screen bounds.
		Rectangle b = gc != null ? gc.getBounds() : viewRect;
		info.device_scale_factor = scale;
		info.depth = 32;
		info.depth_per_component = 8;
		info.is_monochrome = false;
		info.x = info.available_x = b.x;
		info.y = info.available_y = b.y;
		info.width = info.available_width = b.width;
		info.height = info.available_height = b.height;
		return true;
	}

	/** {@inheritDoc} */
	public Point getScreenPoint(CefBrowser browser, Point viewPoint) {
		Point p = new Point(viewPoint);
		// getLocationOnScreen throws when the panel is not showing.
		try {
			Point origin = panel.getLocationOnScreen();
			p.translate(origin.x, origin.y);
		} catch (RuntimeException e) {
			// The component is not showing; use the view-relative point
		}
		return p;
	}

	/** {@inheritDoc} */
	public void onPopupShow(CefBrowser browser, boolean show) {
		// Showing is handled through onPopupSize and onPaint; only hiding needs clearing and a
		// repaint.
		if (!show) {
			synchronized (this) {
				popup = null;
				popupRect = null;
			}
			panel.repaint();
		}
	}

	/** {@inheritDoc} */
	public void onPopupSize(CefBrowser browser, Rectangle size) {
		synchronized (this) {
			// A copy is stored so later changes to the caller's rectangle have no effect.
			popupRect = new Rectangle(size);
		}
	}

	/** {@inheritDoc} */
	public void onPaint(CefBrowser browser, boolean isPopup, Rectangle[] dirtyRects, ByteBuffer buffer, int width,
			int height) {
		synchronized (this) {
			BufferedImage target = isPopup ? popup : image;
			// A new image is made whenever the size changes, so pixels always holds exactly
			// width*height values.
			if (target == null || target.getWidth() != width || target.getHeight() != height) {
				target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
				if (isPopup)
					popup = target;
				else
					image = target;
			}
			int[] pixels = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();
			// Little-endian reading turns the bytes B, G, R, A into the int 0xAARRGGBB used by the
			// ARGB image. The whole frame is copied, whatever the dirty rectangles.
			buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels, 0, Math.min(pixels.length, width * height));
		}
		// The repaint is queued outside the lock, on the event dispatch thread.
		SwingUtilities.invokeLater(panel::repaint);
		if (!paintListeners.isEmpty()) {
			// Listeners run on the calling thread after the copy and receive the same buffer.
			CefPaintEvent event = new CefPaintEvent(browser, isPopup, dirtyRects, buffer, width, height);
			paintListeners.forEach(l -> l.accept(event));
		}
	}

	/** {@inheritDoc} */
	public void addOnPaintListener(Consumer<CefPaintEvent> listener) {
		paintListeners.add(listener);
	}

	/** {@inheritDoc} */
	public void setOnPaintListener(Consumer<CefPaintEvent> listener) {
		// Replaces every registered listener with this one.
		paintListeners.clear();
		paintListeners.add(listener);
	}

	/** {@inheritDoc} */
	public void removeOnPaintListener(Consumer<CefPaintEvent> listener) {
		paintListeners.remove(listener);
	}

	/** {@inheritDoc} */
	public boolean onCursorChange(CefBrowser browser, final int cursorType) {
		// The cursor is changed on the event dispatch thread.
		SwingUtilities.invokeLater(() -> panel.setCursor(Cursor.getPredefinedCursor(cursorType)));
		return true;
	}

	/** {@inheritDoc} Always returns false, disabling drag and drop. */
	public boolean startDragging(CefBrowser browser, CefDragData dragData, int mask, int x, int y) {
		return false; // We do not support drag & drop
	}

	/** {@inheritDoc} Does nothing, as drag and drop is disabled. */
	public void updateDragCursor(CefBrowser browser, int operation) {
		// We do not support drag & drop
	}

}
