package se.dradedex.util;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * An alias that shows some of the target's values under other keys, or hides them.
 */
public class MappedAction extends AliasAction {
	/** Key of this action -> key of the target's value it shows, or null to show nothing. */
	private final Map<String, String> mapping = new HashMap<>();

	private MappedAction(Action action) {
		super(action);
	}

	/**
	 * An alias without a name whose tool tip is the target's name, for buttons that show only an
	 * icon.
	 */
	public static Action nameToToolTip(Action action) {
		MappedAction a = new MappedAction(action);
		a.mapping.put(NAME, null);
		a.mapping.put(SHORT_DESCRIPTION, NAME);
		return a;
	}

	/**
	 * An alias without icons, e.g. for a check box menu item.
	 */
	public static Action noIcon(Action action) {
		MappedAction a = new MappedAction(action);
		a.mapping.put(SMALL_ICON, null);
		a.mapping.put(LARGE_ICON_KEY, null);
		return a;
	}

	@Override
	public Object getValue(String key) {
		if (mapping.containsKey(key)) {
			String source = mapping.get(key);
			return source != null ? super.getValue(source) : null;
		}
		return super.getValue(key);
	}

	/**
	 * A change of the target's value also tells listeners of the keys that show it.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		for (Map.Entry<String, String> e : mapping.entrySet()) {
			if (evt.getPropertyName().equals(e.getValue())) {
				firePropertyChange(e.getKey(), null, getValue(e.getKey()));
			}
		}
	}
}
