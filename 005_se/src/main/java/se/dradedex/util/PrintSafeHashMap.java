package se.dradedex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap whose toString survives maps that contain themselves, directly or through other
 * maps, such as template variables holding their own scope.
 */
public class PrintSafeHashMap extends HashMap {
	private static final ThreadLocal<Set<Object>> printing = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	public PrintSafeHashMap() {
	}

	public PrintSafeHashMap(Map map) {
		super(map);
	}

	/**
	 * A map met again while it is being printed shows as "(cycle)".
	 */
	@Override
	public String toString() {
		Set<Object> active = printing.get();
		if (!active.add(this)) {
			return "(cycle)";
		}
		try {
			return super.toString();
		} finally {
			active.remove(this);
		}
	}
}
