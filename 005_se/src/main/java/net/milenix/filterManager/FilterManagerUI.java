/*
 * Builds the Apply and Cancel panel that sits beside an open filter's controls. The buttons and
 * the Enter and Escape keys share two actions: one calls FilterManager.apply(true), the other
 * cancel(). FilterManager creates this panel only when it has a friend.
 */
package net.milenix.filterManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Text;

public class FilterManagerUI extends JPanel {
	private static final long serialVersionUID = -4783268072080962112L;
	
	protected final FilterManager filterManager;

	JButton apply;
	JButton cancel;

	// Accent-coloured background and border, with a contrasting foreground.
	private static final String ACCENT_STYLE =
		"background: $Component.accentColor; "
		+ "foreground: contrast($Component.accentColor, #1e1e1e, #ffffff, 35%); "
		+ "borderColor: $Component.accentColor; "
		+ "hoverBorderColor: $Component.accentColor; "
		+ "focusedBorderColor: $Component.accentColor; "
		+ "focusedBackground: $Component.accentColor; "
		+ "hoverBackground: darken($Component.accentColor, 5%); "
		+ "pressedBackground: darken($Component.accentColor, 10%)";

	@Text("filters.filterManager.apply")
	private final Action applyAction = new AbstractAction() {
		private static final long serialVersionUID = -4810095035671646114L;
		public void actionPerformed(ActionEvent e) {
			// True marks an explicit Apply, so a new stateful tool that is unchanged but not
			// neutral is still added to the list; close() passes false instead.
			filterManager.apply(true);
		}
	};
	
	@Text("cancel")
	private final Action cancelAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// For a listed filter, this puts back the state or copy taken when it was opened, then
			// reports the unchanged filtered image.
			filterManager.cancel();
		}
	};

	public FilterManagerUI(FilterManager filterManager)
	{
		this.filterManager = filterManager;
		
		Msg.maintainTranslated(this);
		
		apply = new JButton(applyAction);
		// The accent colour marks the confirming button apart from Cancel.
		apply.putClientProperty("FlatLaf.style", ACCENT_STYLE);
		cancel = new JButton(cancelAction);
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Enter and Escape work wherever focus is in the window,
		// including inside the filter's own controls.
		registerKeyboardAction(applyAction, "applyFilter", ks,
											JComponent.WHEN_IN_FOCUSED_WINDOW);
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		registerKeyboardAction(cancelAction, "cancelFilter", ks,
											 JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setLayout(new RiverLayout(6, 0));
		add("br", Box.createVerticalStrut(10));
		add("p center", apply);
		add(cancel);
	}

}
