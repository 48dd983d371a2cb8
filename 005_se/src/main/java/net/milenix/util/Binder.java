package net.milenix.util;

import java.awt.event.ItemListener;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;

import javax.swing.JToggleButton;

/**
 * Keeps a Swing toggle button and a JavaFX boolean property in sync in both directions.
 */
public class Binder {
	/**
	 * Handle representing a {@link #bind(javax.swing.JToggleButton, javafx.beans.property.BooleanProperty)} binding. Use {@link #unbind(net.milenix.util.Binder.Binding)}
	 * to release the binding.
	 */
	public static class Binding {
		private final JToggleButton button;
		private final BooleanProperty property;
		private ItemListener itemListener;
		private ChangeListener changeListener;

		public Binding(JToggleButton button, BooleanProperty property) {
			this.button = button;
			this.property = property;
		}

		public void unbind() {
			button.removeItemListener(itemListener);
			property.removeListener(changeListener);
		}
	}

	/**
	 * Binds a Swing component to a JavaFX property.
	 */
	public static Binding bind(JToggleButton button, BooleanProperty property) {
		// Copies the property into the button before any listener exists, so this first sync is
		// not written back to the property.
		button.setSelected(property.getValue());

		Binding binding = new Binding(button, property);

		// The two listeners echo each other only once. Each side fires only on a real change, so
		// the echo stops when both values agree.
		binding.itemListener = event -> property.set(button.isSelected());
		button.addItemListener(binding.itemListener);
		// Reads the property rather than newValue. The button therefore gets whatever value the
		// property holds when the listener runs.
		binding.changeListener = (observable, oldValue, newValue) -> button.setSelected(property.getValue());
		property.addListener(binding.changeListener);
		return binding;
	}

	/**
	 * Releases the Swing/JavaFX binding.
	 *
	 * @param binding handle from {@link #bind(javax.swing.JToggleButton, javafx.beans.property.BooleanProperty)}
	 */
	public static void unbind(Binding binding) {
		binding.unbind();
	}
}
