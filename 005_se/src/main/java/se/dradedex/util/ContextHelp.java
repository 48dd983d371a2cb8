package se.dradedex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;

/**
 * Opens the help page for what the user is looking at. Panels are registered with a topic such
 * as "Settings/Images#Advanced"; the help button of a window, or F1, opens the topic of the most
 * specific registered panel that is showing, preferring the one holding the keyboard focus.
 * <p>
 * Topics are pages below the help address, the system property "milenix.helpUrl", by default the
 * program's "help" folder, where a topic "A/B#c" is the page "A/B.html" at anchor "c".
 */
public class ContextHelp {
	public enum Corner {
		TOP_RIGHT
	}

	/** Client property holding a component's topic; skin user interfaces can set it too. */
	private static final String TOPIC = "help";
	private static ContextHelp instance;
	private final Map<Component, String> topics = new WeakHashMap<>();

	public static synchronized ContextHelp getInstance() {
		if (instance == null) {
			instance = new ContextHelp();
		}
		return instance;
	}

	/**
	 * Registers comp as showing the given help topic.
	 */
	public void add(JComponent comp, String topic) {
		comp.putClientProperty(TOPIC, topic);
		topics.put(comp, topic);
	}

	/**
	 * Registers the components in the tree of root that carry a topic in their client property
	 * "help", e.g. the parts of a skin's settings user interface.
	 */
	public void addTree(Component root) {
		if (root instanceof JComponent && ((JComponent) root).getClientProperty(TOPIC) instanceof String) {
			topics.put(root, (String) ((JComponent) root).getClientProperty(TOPIC));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				addTree(c);
			}
		}
	}

	/**
	 * The help context of the window holding c.
	 */
	public Context getContext(Component c) {
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		return new Context(w != null ? w : c);
	}

	/**
	 * Puts a help button in the given corner of the window's layered pane and makes F1 open help
	 * there.
	 */
	public void installHelpButton(Component window, Corner corner) {
		if (!(window instanceof RootPaneContainer)) {
			return;
		}
		JRootPane rootPane = ((RootPaneContainer) window).getRootPane();
		JLayeredPane layers = rootPane.getLayeredPane();
		Context context = getContext(window);
		JButton button = context.getHelpButton();
		button.setSize(button.getPreferredSize());
		layers.add(button, JLayeredPane.PALETTE_LAYER);
		ComponentAdapter placer = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				button.setLocation(layers.getWidth() - button.getWidth() - 6, 6);
			}
		};
		layers.addComponentListener(placer);
		placer.componentResized(null);
		rootPane.registerKeyboardAction(e -> context.showHelp(), KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * The help of one window.
	 */
	public class Context {
		private final Component root;
		private JButton helpButton;

		private Context(Component root) {
			this.root = root;
		}

		/**
		 * A button that opens the help of this context.
		 */
		public JButton getHelpButton() {
			if (helpButton == null) {
				helpButton = new JButton("?");
				helpButton.setToolTipText(Msg.get("ui.help"));
				helpButton.putClientProperty("JButton.buttonType", "help");
				helpButton.addActionListener(e -> showHelp());
			}
			return helpButton;
		}

		/**
		 * The topic of the deepest registered component that is showing in this window, preferring
		 * those that hold the focus; null if there is none.
		 */
		public String getTopic() {
			Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			Component best = null;
			boolean bestHasFocus = false;
			int bestDepth = -1;
			for (Component c : topics.keySet().toArray(new Component[0])) {
				if (c == null || !c.isShowing() || (c != root && !SwingUtilities.isDescendingFrom(c, root))) {
					continue;
				}
				boolean hasFocus = focus != null && SwingUtilities.isDescendingFrom(focus, c);
				int depth = depth(c);
				if ((hasFocus && !bestHasFocus) || (hasFocus == bestHasFocus && depth > bestDepth)) {
					best = c;
					bestHasFocus = hasFocus;
					bestDepth = depth;
				}
			}
			return best != null ? topics.get(best) : null;
		}

		void showHelp() {
			String topic = getTopic();
			try {
				URI page = pageOf(topic != null ? topic : "index");
				if ("file".equals(page.getScheme()) && !new File(page.getPath()).exists()) {
					JOptionPane.showMessageDialog(root, Msg.get("ui.noHelpAvailable", topic), Msg.get("ui.help"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					BrowserLauncher.openURL(page.toString());
				}
			} catch (IOException | RuntimeException ex) {
				Debug.showErrorDialog(root, ex);
			}
		}
	}

	private static int depth(Component c) {
		int depth = 0;
		for (Component p = c; p != null; p = p.getParent()) {
			depth++;
		}
		return depth;
	}

	private static URI pageOf(String topic) {
		String base = System.getProperty("milenix.helpUrl", new File(Config.getConfig().progDir, "help").toURI().toString());
		if (!base.endsWith("/")) {
			base += "/";
		}
		int hash = topic.indexOf('#');
		String page = hash >= 0 ? topic.substring(0, hash) : topic;
		String anchor = hash >= 0 ? topic.substring(hash) : "";
		URI uri = URI.create(base);
		return URI.create(base + page.replace(" ", "%20") + ("file".equals(uri.getScheme()) ? ".html" : "") + anchor);
	}
}
