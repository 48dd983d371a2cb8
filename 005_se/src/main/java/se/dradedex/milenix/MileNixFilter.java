/*
 * Filter contract that combines JAFilter with a Swing user interface. It adds an enabled flag and
 * bean-style listener registration, either for all properties or for a single named property.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;

public interface MileNixFilter extends JAFilter, HasUserInterface {
	public boolean isEnabled();

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	public void addPropertyChangeListener(PropertyChangeListener listener);
	public void removePropertyChangeListener(PropertyChangeListener listener);
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
