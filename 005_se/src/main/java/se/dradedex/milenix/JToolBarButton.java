/*
 * Toolbar button that uses the Mac segmented look or compact margins, and shows its action name
 * either as text or only as a tooltip. In hover style it paints the border and background only
 * while the mouse is over it.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import se.dradedex.util.Platform;

/**
 * A styled button that will be used on the toolbar of mileNix.
 */
public class JToolBarButton extends JButton {
	private boolean showLabel = true;
	private Action action;
	private boolean hoverStyle = false;
	private MouseListener myMouseListener;

	public JToolBarButton() {
		init();
	}

	public JToolBarButton(Action action) {
		super(action);
		this.action = action;
		init();
	}

	public JToolBarButton(Action action, boolean showLabel) {
		super(action);
		this.action = action;
		this.showLabel = showLabel;
		init();
	}

	public boolean isHoverStyle() {
		return hoverStyle;
	}

	public void setHoverStyle(boolean hoverStyle) {
		this.hoverStyle = hoverStyle;
		// Hover style starts undecorated; the shared listener restores the decoration on enter and
		// removes it again on exit.
		setBorderPainted(!hoverStyle);
		setContentAreaFilled(!hoverStyle);
		if (hoverStyle)
			addMouseListener(myMouseListener);
		else
			removeMouseListener(myMouseListener);
	}

	/**
	 * Walks up the whole ancestor chain, so a toolbar anywhere above counts, not only the direct
	 * parent.
	 */
	protected boolean isOnToolbar() {
		JButton b = this;
		Component parent = b.getParent();
		while (parent != null) {
			if (parent instanceof JToolBar)
				return true;
			parent = parent.getParent();
		}		
		return false;
	}
	
	private void init() {
		if (Platform.isMac()) {
			setFocusable(false);
			putClientProperty("JButton.buttonType", "segmentedTextured");
			putClientProperty("JButton.segmentPosition", "only");
			setFont(getFont().deriveFont(Font.PLAIN, 11f));
		} else {
			setMargin(new Insets(1, 2, 1, 3));
		}
		// This call is needed because JButton's constructor calls setText before showLabel is
		// initialised. That early call sees false and sets only the tooltip, so it is repeated
		// here with the real flag.
		if (action != null)
			setText((String) action.getValue(Action.NAME));

		myMouseListener = new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setBorderPainted(true);
				setContentAreaFilled(true);
			}

			public void mouseExited(MouseEvent e) {
				setBorderPainted(false);
				setContentAreaFilled(false);
			}
		};

		setHoverStyle(hoverStyle);
	}

	/**
	 * With showLabel false, the text is shown only as a tooltip and the button stays label-less.
	 */
	public void setText(String text) {
		if (showLabel) super.setText(text);
		else setToolTipText(text);
	}
}
