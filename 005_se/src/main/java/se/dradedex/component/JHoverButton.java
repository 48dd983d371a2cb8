/*
 * Provides a flat-looking button with no border or filled background until the mouse is over it.
 * Every constructor runs init, whose mouse listener shows the border on entry and hides it again
 * on exit.
 */
package se.dradedex.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that only has border under mouse.
 */
public class JHoverButton extends JButton {
	public JHoverButton(String text, Icon icon){
		super(text,icon);
		init();
	}

	public JHoverButton(Action a) {
		super(a);
		init();
	}
	
	public JHoverButton(String text) {
		super(text);
		init();
	}
	
	public JHoverButton(Icon icon) {
		super(icon);
		init();
	}

	public JHoverButton() {
		init();
	}

	protected void init() {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setRolloverEnabled(true);
		addMouseListener(new MouseAdapter() {
            @Override
			public void mouseEntered(MouseEvent e) {
				setBorderPainted(true);
			}
            @Override
			public void mouseExited(MouseEvent e) {
				setBorderPainted(false);
			}
		});
	}	
}
