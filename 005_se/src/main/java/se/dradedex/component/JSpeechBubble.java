package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;

public class JSpeechBubble extends JPanel {
	private JLabel textLabel = new JLabel();
	private static int OVERLAP = 12;
	private int expiration = 0;
	private JComponent comp;
	private SpeechBubbleBorder border;
	private final MouseListener mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			// Pressing on the bubble or on the target component dismisses it.
			uninstall();
		}
	};
	private ComponentListener listener;

	public void uninstall() {
		// The parent is the layered pane only while shown. Repeated calls are harmless because
		// both pane and comp end up null.
		JLayeredPane pane = (JLayeredPane)getParent();
		if(pane != null) {
			pane.removeComponentListener(listener);
			pane.remove(this);
			listener = null;
			pane.validate();
			pane.repaint();
		}
		if(comp != null) {
			comp.removeMouseListener(mouseListener);
			comp = null;
		}
	}
	
	public JSpeechBubble(String message) {
		setLayout(new BorderLayout());
		setOpaque(false);
		textLabel.setText(message);
		textLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
		setBackground(Color.decode("#a8d560"));
		textLabel.setForeground(Color.decode("#181818"));
		add(textLabel);
		// Top-right close X, inset from the edge by the button's gap.
		JPanel east = new JPanel(new BorderLayout());
		east.setOpaque(false);
		east.add(new CloseButton(), BorderLayout.NORTH);
		add(east, BorderLayout.EAST);
		// Balance the close button so the text stays centered.
		add(Box.createHorizontalStrut(22), BorderLayout.WEST);
		validate();
		// This is a provisional size. show() sets the border and sizes the bubble again.
		setSize(getPreferredSize());
		addMouseListener(mouseListener); 
	}
	
	/**
	 * A small, borderless round X that closes the bubble.
	 */
	private class CloseButton extends JComponent {
		static final int SIZE = RoundCloseIcon.SIZE;
		static final int GAP = 6;
		private boolean hover;

		CloseButton() {
			// The width includes the gap to the left of the icon, matching the paint offset of
			// GAP.
			setPreferredSize(new Dimension(SIZE + GAP, SIZE));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText(Msg.get("close"));
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					uninstall();
				}

				public void mouseEntered(MouseEvent e) {
					hover = true;
					repaint();
				}

				public void mouseExited(MouseEvent e) {
					hover = false;
					repaint();
				}
			});
		}

		protected void paintComponent(Graphics g) {
			RoundCloseIcon.paint(g, GAP, 0, textLabel.getForeground(), hover);
		}
	}

	public int getExpiration() {
		return expiration;
	}

	public void setExpiration(int expiration) {
		this.expiration = expiration;
	}

	public void show(JComponent comp, Hour relativePosition) {

		this.comp = comp;
		comp.addMouseListener(mouseListener); 
		
		// The expiration is in seconds. Zero or less keeps the bubble until it is clicked.
		if(expiration > 0) MileNixUtilities.schedule(()->{
			uninstall();
		}, expiration, TimeUnit.SECONDS);
		
		// Choose the horizontal alignment that fits in the window;
		// sets the border so its preferred size is correct.
		relativePosition = fitInWindow(comp, relativePosition);
		// The border's tip points back toward the component, so it uses the opposite hour.
		border = new SpeechBubbleBorder(relativePosition.getOpposite());
		setBorder(border);
		
		Dimension ps = getPreferredSize();
		setSize(ps);
		
		int x = 0, y = 0;
		
		// position of "tip" according to hours
		switch(relativePosition.value()) {
		// Clock positions: 11 to 1 above, 2 to 4 right, 5 to 7 below, 8 to 10 left.
		case 1: case 11: case 12: y = -getHeight(); break;
		case 2: case 3: case 4: x = comp.getWidth(); break;
		case 5: case 6: case 7: y = comp.getHeight(); break;
		case 8: case 9: case 10: x = -getWidth(); break;
		}
		
		// alignment of "tip" according to hours
		switch(relativePosition.value()) {
		case 1: case 5: x = comp.getWidth() / 2 - border.getTipOffset(); break;
		case 2: case 10: y = comp.getHeight() / 2 - getHeight() + border.getTipOffset(); break;
		// Vertically centered. A 30-pixel component and a 50-pixel bubble give y = -10.
		case 3: case 9: y = (comp.getHeight() - getHeight()) / 2; break;
		case 4: case 8: y = comp.getHeight() / 2 - border.getTipOffset(); break;
		case 6: case 12: x = (comp.getWidth() - getWidth()) / 2; break;
		case 7: case 11: x = comp.getWidth() / 2 - getWidth() + border.getTipOffset(); break;
		}
		
		// x and y are relative to comp. adjustLocation converts them to layered pane coordinates.
		show(comp, x, y);
	}

	/**
	 * For positions above or below the component, picks the horizontal
	 * alignment (centered, shifted right or shifted left) so that the
	 * bubble fits within the layered pane width, keeping it above or
	 * below. Other positions are returned unchanged.
	 */
	private Hour fitInWindow(JComponent comp, Hour pos) {
		int v = pos.value();
		// Only the above and below hours are adjusted. Side positions pass through unchanged.
		boolean below = v >= 5 && v <= 7;
		boolean above = v == 11 || v == 12 || v == 1;
		Window window = SwingUtilities.getWindowAncestor(comp);
		if(!(below || above) || !(window instanceof RootPaneContainer)) {
			return pos;
		}
		JLayeredPane pane = ((RootPaneContainer)window).getLayeredPane();
		// Measure the bubble width at the (vertical-independent)
		// opposite border, so the fit test matches what is drawn.
		setBorder(new SpeechBubbleBorder(pos.getOpposite()));
		int w = getPreferredSize().width;
		int center = SwingUtilities.convertPoint(comp, comp.getWidth() / 2, 0, pane).x;
		// Centered fits only if there is room both left and right of the
		// component; right-aligned only needs room to its right.
		boolean fitsCentered = center - w / 2 >= 0 && center + w / 2 <= pane.getWidth();
		boolean fitsRight = center + w <= pane.getWidth();
		// Horizontal shift: 0 = keep centered, positive = shift right
		// (left-align to the component edge), negative = shift left
		// (right-align); then keep below/above as designated.
		int side;
		if(v == 6 || v == 12) {
			side = fitsCentered ? 0 : (fitsRight ? 1 : -1);
		} else if(v == 5 || v == 1) {
			side = fitsRight ? 1 : -1;
		} else {
			// For hours 7 and 11, the bubble moves right only when there is no room on the left.
			side = (center - w < 0) ? 1 : -1;
		}
		int h;
		if(side == 0) h = below ? 6 : 12;
		else if(side > 0) h = below ? 5 : 1;
		else h = below ? 7 : 11;
		return h == v ? pos : new Hour(h);
	}
	
	private void show(Component invoker, int x, int y) {
		RootPaneContainer win = (RootPaneContainer)SwingUtilities.windowForComponent(invoker);
		if(win == null) {
			uninstall();
			return;
		}
		adjustLocation(invoker, x, y);
		//  Show only if not already showing.
		if (!isShowing()) {
			if(listener != null) win.getLayeredPane().removeComponentListener(listener);
			JLayeredPane pane = win.getLayeredPane();
			// Removed first so the layered pane never holds it twice.
			pane.remove(this);
			setVisible(true);
			pane.add(this, JLayeredPane.PALETTE_LAYER);
			Dimension ps = getPreferredSize();
			setSize(ps);
			adjustLocation(invoker, x, y);
			listener = new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					// Deferred, and reapplied with the same offset from comp, so the bubble
					// follows comp after the pane has been laid out.
					SwingUtilities.invokeLater(() -> adjustLocation(invoker, x, y));
				}
			};
			win.getLayeredPane().addComponentListener(listener);
			requestFocusInWindow();
		}
	}
	
	public void adjustLocation(Component rel, int x, int y) {
		RootPaneContainer win =
		(RootPaneContainer)SwingUtilities.windowForComponent(rel);
		// Without a window, for example after comp was removed, the location is left unchanged.
		if (win != null) {
			Point newLocation = SwingUtilities.convertPoint(rel, x, y, win.getLayeredPane());
			setLocation(newLocation.x, newLocation.y);
		}
	}
	
	/**
	 * The defaults are a 500 ms delay and an 8-second expiration.
	 */
	public static void show(final JComponent comp, final Hour relativePos, final String message) {
		show(comp, relativePos, message, 500);
	}
	
	public static void show(final JComponent comp, final Hour relativePos, final String message, int delayMillis) {
		show(comp, relativePos, message, delayMillis, 8);
	}
	
	public static void show(final JComponent comp, final Hour relativePos, final String message, int delayMillis, int expirationSecs) {
		MileNixUtilities.schedule(()->{
			// The message is embedded in HTML, so any markup characters in it are interpreted.
			final JSpeechBubble sb = new JSpeechBubble("<html><center>" + message + "</center></html>");
			sb.setExpiration(expirationSecs);
			sb.show(comp, relativePos);
		}, delayMillis, TimeUnit.MILLISECONDS);
	}
}
