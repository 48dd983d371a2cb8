package se.dradedex.util;

import java.util.Collection;
import java.util.Map;

import com.github.cliftonlabs.json_simple.JsonObject;

/**
 * A JSON object that can leave out empty values, keeping the generated data files small.
 */
public class MyJSONObject extends JsonObject {

	/**
	 * Puts the value unless it is null, an empty string, an empty map, collection or array, or the
	 * number zero.
	 */
	public MyJSONObject putNotEmpty(String key, Object value) {
		boolean empty = value == null
				|| value instanceof CharSequence && ((CharSequence) value).length() == 0
				|| value instanceof Map && ((Map) value).isEmpty()
				|| value instanceof Collection && ((Collection) value).isEmpty()
				|| value instanceof Object[] && ((Object[]) value).length == 0
				|| value instanceof Number && ((Number) value).doubleValue() == 0;
		if (!empty) {
			put(key, value);
		}
		return this;
	}
}
