package org.netbeans.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for org.netbeans.editor.WeakPropertyChangeSupport of the NetBeans editor library,
 * which no package registry serves here. Property change support that holds its listeners
 * weakly: a listener that nothing else refers to is dropped once it has been garbage collected,
 * so registering does not keep the listener alive.
 * <p>
 * Listeners are not serialized; a deserialized support has none.
 */
public class WeakPropertyChangeSupport implements Serializable {

	private static final class Entry {
		/** null for a listener of all properties */
		final String propertyName;
		final WeakReference<PropertyChangeListener> listener;

		Entry(String propertyName, PropertyChangeListener listener) {
			this.propertyName = propertyName;
			this.listener = new WeakReference<>(listener);
		}
	}

	private transient List<Entry> entries = new ArrayList<>();

	/** Adds a listener for all properties. */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		addPropertyChangeListener(null, listener);
	}

	/** Adds a listener for one property; a null name means all properties. */
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener != null) {
			entries.add(new Entry(propertyName, listener));
		}
	}

	/** Removes a listener that was added for all properties. */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		removePropertyChangeListener(null, listener);
	}

	/** Removes a listener that was added for one property; a null name means all properties. */
	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
			Entry e = it.next();
			PropertyChangeListener l = e.listener.get();
			if (l == null || (l == listener && Objects.equals(e.propertyName, propertyName))) {
				it.remove();
			}
		}
	}

	/**
	 * Tells the listeners of all properties and those of propertyName about a change. Nothing is
	 * fired when both values are non-null and equal.
	 */
	public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
		if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
			return;
		}
		List<PropertyChangeListener> targets = new ArrayList<>();
		synchronized (this) {
			for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
				Entry e = it.next();
				PropertyChangeListener l = e.listener.get();
				if (l == null) {
					it.remove();
				} else if (e.propertyName == null || Objects.equals(e.propertyName, propertyName)) {
					targets.add(l);
				}
			}
		}
		// Listeners are called outside the lock, so they may add or remove listeners.
		PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
		for (PropertyChangeListener l : targets) {
			l.propertyChange(event);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		entries = new ArrayList<>();
	}
}
