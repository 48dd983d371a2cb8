package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.KeyStroke;

import se.dradedex.component.SmartAction;
import se.dradedex.milenix.Tracer;

/**
 * An action made from a lambda. The setters accelerator, enabled and track return the action
 * itself, so they can be chained on the constructor call.
 *
 * @param <T> the class that owns the action
 */
public class LambdaAction<T> extends SmartAction {
	private ActionListener listener;
	private Runnable runnable;
	private boolean tracked;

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
		putValue(Action.NAME, name);
		this.listener = listener;
		init();
	}
	
	public LambdaAction(String name, Runnable runnable) {
		putValue(Action.NAME, name);
		this.runnable = runnable;
		init();
	}
	
	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
	}
	
	public void setSelected(boolean selected) {
		putValue(Action.SELECTED_KEY, selected);
	}
	
	public LambdaAction<T> accelerator(KeyStroke keyStroke) {
		putValue(Action.ACCELERATOR_KEY, keyStroke);
		return this;
	}

	public LambdaAction<T> enabled(boolean enabled) {
		setEnabled(enabled);
		return this;
	}

	/**
	 * Makes every use of the action traced under its name.
	 */
	public LambdaAction<T> track() {
		tracked = true;
		return this;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (tracked) {
			Tracer.getInstance().trace((String) getValue(Action.NAME));
		}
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
