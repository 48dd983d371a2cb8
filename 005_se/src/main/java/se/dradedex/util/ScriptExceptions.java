package se.dradedex.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import javax.script.ScriptEngine;

/**
 * Keeps the name of the file a script engine is running in its ScriptEngine.FILENAME entry, so
 * script errors name their file. Nested runs (a template including another) push and pop names.
 */
public class ScriptExceptions {
	private static final Map<ScriptEngine, Deque<Object>> stacks = new WeakHashMap<>();
	private static final Object NONE = new Object();

	private ScriptExceptions() {
	}

	/**
	 * Makes file the engine's current file name until the matching popFileName. A null file or
	 * engine is allowed.
	 */
	public static void pushFileName(File file, ScriptEngine engine) {
		if (engine == null) {
			return;
		}
		synchronized (stacks) {
			Object previous = engine.get(ScriptEngine.FILENAME);
			stacks.computeIfAbsent(engine, e -> new ArrayDeque<>()).push(previous != null ? previous : NONE);
		}
		engine.put(ScriptEngine.FILENAME, file != null ? file.getPath() : null);
	}

	/**
	 * Restores the file name the engine had before the last pushFileName.
	 */
	public static void popFileName(ScriptEngine engine) {
		if (engine == null) {
			return;
		}
		Object previous;
		synchronized (stacks) {
			Deque<Object> stack = stacks.get(engine);
			if (stack == null || stack.isEmpty()) {
				return;
			}
			previous = stack.pop();
		}
		engine.put(ScriptEngine.FILENAME, previous != NONE ? previous : null);
	}
}
