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
		private final JToggleButton tb;
		private final BooleanProperty bp;
		private ItemListener itemListener;
		private ChangeListener changeListener;

		public Binding(JToggleButton tb, BooleanProperty bp) {
			this.tb = tb;
			this.bp = bp;
		}

		public void unbind() {
			tb.removeItemListener(itemListener);
			bp.removeListener(changeListener);
		}
	}

	/**
	 * Binds a Swing component to a JavaFX property.
	 */
	public static Binding bind(JToggleButton tb, BooleanProperty bp) {
		// Copies the property into the button before any listener exists, so this first sync is
		// not written back to the property.
		tb.setSelected(bp.getValue());

		Binding b = new Binding(tb, bp);

		// The two listeners echo each other only once. Each side fires only on a real change, so
		// the echo stops when both values agree.
		b.itemListener = event -> bp.set(tb.isSelected());
		tb.addItemListener(b.itemListener);
		// Reads the property rather than newValue. The button therefore gets whatever value the
		// property holds when the listener runs.
		b.changeListener = (observable, oldValue, newValue) -> tb.setSelected(bp.getValue());
		bp.addListener(b.changeListener);
		return b;
	}

	/**
	 * Releases the Swing/JavaFX binding.
	 *
	 * @param b handle from {@link #bind(javax.swing.JToggleButton, javafx.beans.property.BooleanProperty)}
	 */
	public static void unbind(Binding b) {
		b.unbind();
	}
}
