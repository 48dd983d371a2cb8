package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that does what another action does, so the same command can appear in several places
 * with its own name or icon. It follows the target's values and enabled state, except for the
 * name and icon given to the constructor. Selecting the alias selects the target.
 */
public class AliasAction extends AbstractAction implements PropertyChangeListener {
	private static final String[] KEYS = { NAME, SHORT_DESCRIPTION, LONG_DESCRIPTION, SMALL_ICON, LARGE_ICON_KEY,
			ACCELERATOR_KEY, MNEMONIC_KEY, DISPLAYED_MNEMONIC_INDEX_KEY, SELECTED_KEY, ACTION_COMMAND_KEY };

	private final Action action;
	private final Set<String> fixed = new HashSet<>();

	public AliasAction(Action action) {
		this.action = action;
		for (String key : KEYS) {
			Object value = action.getValue(key);
			if (value != null) {
				super.putValue(key, value);
			}
		}
		if (action instanceof AbstractAction && ((AbstractAction) action).getKeys() != null) {
			for (Object key : ((AbstractAction) action).getKeys()) {
				super.putValue(key.toString(), action.getValue(key.toString()));
			}
		}
		super.setEnabled(action.isEnabled());
		action.addPropertyChangeListener(this);
	}

	public AliasAction(Action action, Icon icon) {
		this(action);
		super.putValue(SMALL_ICON, icon);
		fixed.add(SMALL_ICON);
	}

	public AliasAction(Action action, String name, Icon icon) {
		this(action, icon);
		super.putValue(NAME, name);
		fixed.add(NAME);
	}

	/**
	 * The action this alias stands for.
	 */
	public Action getAction() {
		return action;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action.actionPerformed(e);
	}

	@Override
	public void putValue(String key, Object newValue) {
		super.putValue(key, newValue);
		if (SELECTED_KEY.equals(key) && action.getValue(SELECTED_KEY) != newValue) {
			action.putValue(SELECTED_KEY, newValue);
		}
	}

	/**
	 * Takes over changes of the target's values and enabled state.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		if ("enabled".equals(name)) {
			setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
		} else if (name != null && !fixed.contains(name)) {
			super.putValue(name, evt.getNewValue());
		}
	}
}
