/*
 * Mirrors one boolean entry of a Preferences node as a JavaFX property. The constructor seeds the
 * value from the stored setting, or from the default if none is stored, and registers a preference
 * listener. Calls to set write through to the node. Changes to the same key made elsewhere come
 * back through onPreferenceChange and updateFromPrefs on the JavaFX thread. dispose detaches that
 * listener.
 */
package net.milenix.util;

import java.util.Objects;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.BooleanPropertyBase;

/**
 * Synchronizes an in-memory property with a {@link Preferences} setting.
 */
public class BooleanPrefsProperty extends BooleanPropertyBase {
	private final Preferences prefs;
	private final String key;
	private final boolean defaultValue;
	private final PreferenceChangeListener prefsListener;

	public BooleanPrefsProperty(Class prefsPackage, String key, boolean defaultValue) {
		this(Preferences.userNodeForPackage(prefsPackage), key, defaultValue);
	}

	public BooleanPrefsProperty(Preferences prefs, String key, boolean defaultValue) {
		super(prefs.getBoolean(key, defaultValue));
		this.prefs = Objects.requireNonNull(prefs, "prefs");
		this.key = Objects.requireNonNull(key, "key");
		this.defaultValue = defaultValue;
		prefsListener = this::onPreferenceChange;
		prefs.addPreferenceChangeListener(prefsListener);
	}

	private void onPreferenceChange(PreferenceChangeEvent evt) {
		if (!key.equals(evt.getKey()))
			return;
		// Preference change events are delivered on a separate dispatch thread, so the read is
		// moved onto the JavaFX thread before the property fires its listeners.
		if (Platform.isFxApplicationThread())
			updateFromPrefs();
		else
			Platform.runLater(this::updateFromPrefs);
	}

	/**
	 * Reads the stored value on the JavaFX thread and applies it to the property.
	 */
	private void updateFromPrefs() {
		boolean newValue = prefs.getBoolean(key, defaultValue);
		// Calling super.set skips the overriding set below, so a value that came from the node is
		// not written back to it.
		if (newValue != get())
			super.set(newValue);
	}

	@Override
	public void set(boolean newValue) {
		super.set(newValue);
		// The node is written only when the stored value differs. The change event that this write
		// causes then finds the node equal to get() and stops.
		if (prefs.getBoolean(key, defaultValue) != newValue)
			prefs.putBoolean(key, newValue);
	}

	public boolean getDefaultValue() {
		return defaultValue;
	}

	public Preferences getPreferences() {
		return prefs;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Releases the preferences listener.
	 */
	public void dispose() {
		// After this call, changes made elsewhere no longer reach the property, but set still
		// writes to the node.
		prefs.removePreferenceChangeListener(prefsListener);
	}

	@Override
	public Object getBean() {
		return null;
	}

	@Override
	public String getName() {
		return key;
	}
}
