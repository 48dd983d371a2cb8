package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsonable;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes objects as JSON text. Maps, collections, arrays, strings, numbers and booleans are
 * written as JSON has them; enums by name; other objects as an object of their class name and
 * their bean properties that can be both read and set (an object met again inside itself by its
 * class name only). Keys are sorted, so equal values give equal text.
 */
public class JSONEncoder {

    private final Set<Object> inProgress = Collections.newSetFromMap(new IdentityHashMap<>());

    public String serialize(Object o) throws IOException {
        return Jsoner.serialize(toJson(o));
    }

    private Object toJson(Object o) throws IOException {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Jsonable) {
            return o;
        } else if (o instanceof Character || o instanceof Enum) {
            return o instanceof Enum ? ((Enum) o).name() : o.toString();
        } else if (o instanceof Map) {
            JsonObject json = new JsonObject();
            for (Map.Entry<?, ?> e : new TreeMap<>(stringKeys((Map<?, ?>) o)).entrySet()) {
                json.put((String) e.getKey(), toJson(e.getValue()));
            }
            return json;
        } else if (o instanceof Collection) {
            JsonArray json = new JsonArray();
            for (Object item : (Collection<?>) o) {
                json.add(toJson(item));
            }
            return json;
        } else if (o.getClass().isArray()) {
            JsonArray json = new JsonArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                json.add(toJson(Array.get(o, i)));
            }
            return json;
        }
        return beanToJson(o);
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> keyed = new TreeMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            keyed.put(String.valueOf(e.getKey()), e.getValue());
        }
        return keyed;
    }

    private Object beanToJson(Object bean) throws IOException {
        JsonObject json = new JsonObject();
        json.put("class", bean.getClass().getName());
        if (!inProgress.add(bean)) {
            return json;
        }
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                Method getter = pd.getReadMethod();
                // Only properties that can also be set describe the object's settings
                if (getter == null || pd.getWriteMethod() == null) {
                    continue;
                }
                try {
                    json.put(pd.getName(), toJson(getter.invoke(bean)));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    MileNix.logger.finer("Property " + pd.getName() + " of " + bean.getClass() + " not encoded: " + ex);
                }
            }
        } catch (IntrospectionException ex) {
            throw new IOException(ex);
        } finally {
            inProgress.remove(bean);
        }
        return json;
    }
}
