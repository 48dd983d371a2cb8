package se.dradedex.util;

import java.util.Map;
import java.util.Properties;

/**
 * Binds the components of a user interface to settings as text, such as project and preference
 * files, by name as MapBinder does.
 */
public class PropertyBinder {

	private PropertyBinder() {
	}

	/**
	 * Sets the components named by the keys of map to its values.
	 */
	public static void syncUI(Map<?, ?> map, Object ui) {
		MapBinder.syncUI(map, ui);
	}

	/**
	 * The values of the bound components as text, by name.
	 */
	public static Properties getProperties(Object ui) {
		Properties props = new Properties();
		for (Map.Entry<String, Object> e : MapBinder.getMap(ui).entrySet()) {
			props.setProperty(e.getKey(), BeanBinder.toText(e.getValue()));
		}
		return props;
	}
}
