/*
 * Scope chains maps into nested layers, each holding its own map and an optional outer Scope.
 * Reads fall through to the outer layers, while put, putAll, remove and clear touch only the local
 * map. keySet, values, entrySet and size work on a flattened copy in which inner entries override
 * outer ones. push and remove(Map) add or unlink layers, and a flattening flag makes local writes
 * throw while this layer is being copied.
 */
package se.dradedex.util;

import bsh.Primitive;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

/**
 * Implements scopes as nested maps.
 * @@seealso push(Map), remove(Map)
 */
public class Scope implements Map<String, Object>, Bindings, Serializable {

	public static final String GLOBALS_NAME = "Globals";

	protected Scope outer;
	protected Map<String, Object> map;
	private boolean flattening;
	private String name;
	
	public String getName() {
		return name != null ? name : "Unnamed";
	}

	public Scope name(String name) {
		this.name = name;
		return this;
	}

	public Scope() {
		this.map = new PrintSafeHashMap();
	}

	public Scope(Scope outer) {
		this();
		this.outer = outer;
	}

    @SuppressWarnings("unchecked")
	public Scope(Map map) {
		this.map = map;
	}

    @SuppressWarnings("unchecked")
    public Scope(Map map, Scope outer) {
		this.map = map;
		this.outer = outer;
	}

	/**
	 * A null stored locally counts as absent; with local {x:null} and outer {x:1}, the result is
	 * 1.
	 */
	public Object get(Object key) {
		Object res = map.get(key);
		if (res == null && outer != null) {
			res = outer.get(key);
		}
		return res;
	}
	
    /**
     * Unwraps BeanShell Primitive values into their plain values.
     */
    public Object getUnwrapped(Object key) {
        Object o = get(key);
        if (o instanceof Primitive) {
            return ((Primitive) o).getValue();
        }
        return o;
    }

    public Object put(String key, Object value) {
		verify(key);
		return map.put(key, value);
	}
	
	public Object putNotNull(String key, Object value) {
		if (value != null) {
			return put(key, value);
		}
		return null;
	}

    public void putAll(Map more) {
		verify(null);
		if (more != null) {
			map.putAll(more);
		}
	}

    public Object remove(Object key) {
		verify(key);
		return map.remove(key);
	}
	
	public Scope getOuter() {
		return outer;
	}
	
	/**
	 * Walks outward until a name matches; scopes with no name match "Unnamed".
	 */
	public Scope getNamedScope(String name) {
		if (name.equals(getName())) {
			return this;
		}
		if (outer != null) {
			return outer.getNamedScope(name);
		}
		return null;
	}
	
	public void setOuter(Scope outer) {
		this.outer = outer;
	}

	public Map<String, Object> getMap() {
		return map;
	}
	
    /**
     * Recursion copies the outermost layer first, so each inner putAll overrides it; outer {a:1}
     * and inner {a:2} give {a:2}.
     */
    protected Map<String, Object> flattenCopy() {
        if (outer == null) {
            return new PrintSafeHashMap(map);
        }
        Map flatMap = outer.flattenCopy();
        try {
            this.flattening = true;
            flatMap.putAll(map);
        } finally {
            this.flattening = false;
        }
        return flatMap;
    }


    public static int flattenCounter = 0;

    /**
    @return { key -> value } Flat representation of this scope.
    */
    public Map<String, Object> flatten() {
        // With no outer, the live local map is returned, so changes to the result change this
        // scope.
        if (outer == null) {
            return map;
        }
        flattenCounter++;
        return flattenCopy();
    }

	private void verify(Object key) {
		if (flattening) {
			throw new IllegalStateException("Calling illegal method during flattening. Key is " + key);
		}
	}

	/**
	 * A null map adds no layer and returns this.
	 */
	public Scope push(Map map) {
		if (map == null) {
			return this;
		}
        return new Scope(map, this);
	}

	/**
	 * For a chain C->B->A, C.remove(B) sets C.outer to A and returns C; if the argument is this,
	 * the outer is returned, and if no layer matches, the chain is unchanged.
	 */
	public Scope remove(Map map) {
		if (this == map) {
			return outer;
		}
		for (Scope scope = this; scope != null; scope = scope.outer) {
			if (scope.outer == map) {
				scope.outer = scope.outer.outer;
				return scope;
			}
		}
		return this;
	}


    /**
     * Counts distinct keys across the whole chain, so shadowed keys count once.
     */
    public int size() {
		return outer != null ? flattenCopy().size() : map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty() && (outer == null || outer.isEmpty());
	}

    public boolean containsKey(Object key) {
		boolean contains = map.containsKey(key);
		if (!contains && outer != null) {
			return outer.containsKey(key);
		}
		return contains;
	}

    public boolean containsValue(Object value) {
		boolean contains = map.containsValue(value);
		if (!contains && outer != null) {
			return outer.containsValue(value);
		}
		return contains;
	}

	/**
	 * Only the local layer is cleared; outer entries stay visible.
	 */
	public void clear() {
		map.clear();
	}

    public Set<String> keySet() {
		return flatten().keySet();
	}

    public Collection values() {
		return flatten().values();
	}

    public Set<Entry<String, Object>> entrySet() {
		return flatten().entrySet();
	}

	/**
	 * Compares only the local map, not the outer layers.
	 */
	public boolean equals(Object o) {
		return map.equals(o);
	}

	/**
	 * A constant hash stays consistent with equals whatever the map holds.
	 */
	public int hashCode() {
		return 1;
	}

	public String toString() {
		String s = "[" + getName() + " @ " + System.identityHashCode(this) + ": " + map.size() + "]";
		if (outer != null) {
			s += "->" + outer;
		}
		return s;
	}
				
}
