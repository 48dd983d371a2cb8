package se.dradedex.component;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Styles a {@link JComboBox} as a text-only flat toolbar dropdown:
 * plain shaded button, thin chevron, no box.
 *
 * <p>No-op when the look and feel is not FlatLaf.
 */
public final class FlatToolBarCombo {
	
	/**
	 * This is evaluated once, when the class loads. A later look-and-feel switch does not change
	 * it.
	 */
	private static final boolean FLAT =
		UIManager.getLookAndFeel() instanceof FlatLaf;
	
	private FlatToolBarCombo() {}
	
	/**
	 * Shades the control when hovered or while its popup is open.
	 *
	 * @param c the combo box to style
	 */
	public static void style(JComboBox<?> c) {
		// Without FlatLaf nothing is applied, not even the Escape handling.
		if(!FLAT) return;
		String base =
			"borderWidth: 0; focusWidth: 0; innerFocusWidth: 0;" +
			" arc: 12; arrowType: chevron; buttonStyle: none;" +
			" minimumWidth: 0; padding: 2,6,2,0;" +
			" buttonArrowColor: $Label.foreground;" +
			" buttonBackground: #00000000";
		// transparent until hovered
		Color plain = new Color(0, 0, 0, 0);
		// A non-focusable combo gets no key events of its own. That is why Escape goes through the
		// global dispatcher in closeOnEscape.
		c.setFocusable(false);
		closeOnEscape(c);
		c.putClientProperty("FlatLaf.style", base);
		c.setBackground(plain);
		// the combo and each of its child components get the same
		// mouse listener, so hovering any part highlights the whole
		boolean[] over = { false };
		Runnable shade = () -> {
			// The hover color is looked up on every call, so a theme change takes effect on the
			// next shade.
			Color hover = UIManager.getColor("Button.toolbar.hoverBackground");
			c.setBackground(!over[0] && !c.isPopupVisible() ? plain : hover);
		};
		MouseAdapter hovering = new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) {
				over[0] = true; shade.run();
			}
			@Override public void mouseExited(MouseEvent e) {
				// moving into another part does not mean leaving:
				// keep the highlight while still inside the combo
				Point p = SwingUtilities.convertPoint(
					e.getComponent(), e.getPoint(), c);
				over[0] = c.contains(p);
				shade.run();
			}
		};
		c.addMouseListener(hovering);
		// Only the children present now get the listener. Parts added later are not covered.
		for(Component part : c.getComponents()) part.addMouseListener(hovering);
		c.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Deferred because "will become" events fire before the change, so isPopupVisible
				// still reports the old state.
				SwingUtilities.invokeLater(shade);
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				SwingUtilities.invokeLater(shade);
			}
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});
	}
	
	/**
	 * Makes Escape close the popup while it is open.
	 *
	 * The key event dispatcher is registered when the popup opens
	 * and removed when it closes.
	 */
	private static void closeOnEscape(JComboBox<?> c) {
		// Consumes Escape and returns true, so no other dispatcher or binding sees it while the
		// popup is open.
		KeyEventDispatcher escape = e -> {
			if(e.getID() == KeyEvent.KEY_PRESSED
				&& e.getKeyCode() == KeyEvent.VK_ESCAPE
				&& c.isPopupVisible()) {
				c.hidePopup();
				e.consume();
				return true;
			}
			return false;
		};
		c.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.addKeyEventDispatcher(escape);
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Removed on both close and cancel, so the global dispatcher does not outlive the
				// popup.
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.removeKeyEventDispatcher(escape);
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.removeKeyEventDispatcher(escape);
			}
		});
	}

}
