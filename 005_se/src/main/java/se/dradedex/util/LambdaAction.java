package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LambdaAction extends AbstractAction {
	private ActionListener listener;
	private Runnable runnable;

	/**
	 * Exactly one of listener or runnable is set; with a null listener the runnable runs, and a
	 * null there throws NullPointerException.
	 */
	public LambdaAction(ActionListener listener) {
		this.listener = listener;
		init();
	}
	
	public LambdaAction(Runnable runnable) {
		this.runnable = runnable;
		init();
	}
	
	public LambdaAction(String name, ActionListener listener) {
		super(name);
		this.listener = listener;
		init();
	}
	
	public LambdaAction(String name, Runnable runnable) {
		super(name);
		this.runnable = runnable;
		init();
	}
	
	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
	}
	
	public void setSelected(boolean selected) {
		putValue(Action.SELECTED_KEY, selected);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (listener != null) {
			listener.actionPerformed(e);
		} else {
			runnable.run();
		}
	}
	
	private void init() {
		// SELECTED_KEY starts as false so isSelected() and bound toggle components begin
		// unselected.
		setSelected(false);
	}
}
