package se.dradedex.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;

/**
 * Binds the properties of beans (getters and setters) to text: to property files and maps, to
 * command line options and, through PropertyBinder, to the components of a user interface named
 * like the properties.
 * <p>
 * A property takes part if its type can be written as text (strings, numbers, booleans, enums,
 * files, colors as "#rrggbb", dimensions as "640x480", rectangles as "x,y,w,h", classes, and any
 * type with a constructor or valueOf taking a String) and neither its getter nor its setter is
 * marked @Unbound. A getter and setter marked @Bean hold a nested bean whose settable properties
 * are bound under "name." prefixed keys.
 */
public class BeanBinder {

	private BeanBinder() {
	}

	/**
	 * The readable properties of bean as text. Properties whose value is null are left out.
	 */
	public static Properties getProperties(Object bean) {
		return getProperties(bean, false);
	}

	/**
	 * The readable properties of bean as text.
	 *
	 * @param includeNulls true lists properties whose value is null too, with the value ""
	 */
	public static Properties getProperties(Object bean, boolean includeNulls) {
		Properties props = new Properties();
		collect(bean, "", props, includeNulls);
		return props;
	}

	/**
	 * Puts the readable properties of bean into target. target is a Properties or other Map,
	 * which is returned, or a user interface (a JComponentHolder or component) whose components
	 * are set from the properties, which are then returned.
	 */
	public static Properties getProperties(Object bean, Object target) {
		Properties props = getProperties(bean);
		if (target instanceof Properties) {
			((Properties) target).putAll(props);
			return (Properties) target;
		}
		if (target instanceof Map) {
			((Map) target).putAll(props);
		} else {
			PropertyBinder.syncUI(props, target);
		}
		return props;
	}

	/**
	 * Sets the writable properties of bean named by the keys of source: a Map (e.g. Properties)
	 * of text or values, or a user interface whose components give the values. Keys that are no
	 * property of bean are skipped.
	 *
	 * @throws BeanBinderException after all other properties are set, if some could not be
	 */
	public static void setProperties(Object bean, Object source) {
		Map<?, ?> values = source instanceof Map ? (Map<?, ?>) source : PropertyBinder.getProperties(source);
		List<String> failures = new ArrayList<>();
		apply(bean, values, "", failures);
		if (!failures.isEmpty()) {
			throw new BeanBinderException("Could not set " + String.join("; ", failures) + " of " + bean.getClass().getName());
		}
	}

	/**
	 * Copies the values of the bound properties that from and to both have, without text
	 * conversion, from one bean to the other.
	 */
	public static void cloneProperties(Object from, Object to) {
		Map<String, PropertyDescriptor> targets = new HashMap<>();
		for (PropertyDescriptor pd : descriptors(to.getClass())) {
			if (pd.getWriteMethod() != null && !isUnbound(pd)) {
				targets.put(pd.getName(), pd);
			}
		}
		for (PropertyDescriptor pd : descriptors(from.getClass())) {
			PropertyDescriptor target = targets.get(pd.getName());
			if (target == null || pd.getReadMethod() == null || isUnbound(pd)
					|| !wrap(target.getPropertyType()).isAssignableFrom(wrap(pd.getPropertyType()))) {
				continue;
			}
			try {
				target.getWriteMethod().invoke(to, pd.getReadMethod().invoke(from));
			} catch (IllegalAccessException | InvocationTargetException ex) {
				throw new BeanBinderException("Could not copy " + pd.getName() + " of " + from.getClass().getName(), ex);
			}
		}
	}

	/**
	 * Reads command line options: "-name value" gives name=value, and an option followed by
	 * another option or nothing, like "-help", gives name=true. Arguments that are no option and
	 * no option's value, such as a file to open, are left out.
	 */
	public static Properties parseArgsOptions(String[] args) {
		Properties props = new Properties();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-") && args[i].length() > 1) {
				String name = args[i].replaceFirst("^-+", "");
				// A negative number is a value, not an option
				if (i + 1 < args.length && (!args[i + 1].startsWith("-") || args[i + 1].matches("-[0-9.]+"))) {
					props.setProperty(name, args[++i]);
				} else {
					props.setProperty(name, "true");
				}
			}
		}
		return props;
	}

	private static void collect(Object bean, String prefix, Properties props, boolean includeNulls) {
		for (PropertyDescriptor pd : descriptors(bean.getClass())) {
			Method read = pd.getReadMethod();
			// Of a nested bean only the settable properties count; its class is known already
			if (read == null || isUnbound(pd) || (!prefix.isEmpty() && pd.getWriteMethod() == null)) {
				continue;
			}
			boolean nested = isNestedBean(pd);
			if (!nested && !isConvertible(pd.getPropertyType())) {
				continue;
			}
			Object value;
			try {
				value = read.invoke(bean);
			} catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
				// A getter that fails in the bean's current state gives no value
				continue;
			}
			String key = prefix + pd.getName();
			if (nested) {
				if (value != null) {
					collect(value, key + ".", props, includeNulls);
				}
			} else if (value != null) {
				props.setProperty(key, toText(value));
			} else if (includeNulls) {
				props.setProperty(key, "");
			}
		}
	}

	private static void apply(Object bean, Map<?, ?> values, String prefix, List<String> failures) {
		for (PropertyDescriptor pd : descriptors(bean.getClass())) {
			Method write = pd.getWriteMethod();
			if (write == null || isUnbound(pd)) {
				continue;
			}
			String key = prefix + pd.getName();
			try {
				if (isNestedBean(pd)) {
					if (hasKeyStartingWith(values, key + ".")) {
						Object nested = pd.getReadMethod() != null ? pd.getReadMethod().invoke(bean) : null;
						if (nested == null) {
							nested = pd.getPropertyType().getDeclaredConstructor().newInstance();
							write.invoke(bean, nested);
						}
						apply(nested, values, key + ".", failures);
					}
					continue;
				}
				if (!values.containsKey(key)) {
					continue;
				}
				Object value = values.get(key);
				Class<?> type = pd.getPropertyType();
				if (value == null || (!wrap(type).isInstance(value) && !isConvertible(type))) {
					continue;
				}
				write.invoke(bean, wrap(type).isInstance(value) ? value : fromText(value.toString(), type));
			} catch (InvocationTargetException ex) {
				failures.add(key + "=" + values.get(key) + " (" + ex.getCause() + ")");
			} catch (ReflectiveOperationException | RuntimeException ex) {
				failures.add(key + "=" + values.get(key) + " (" + ex + ")");
			}
		}
	}

	private static boolean hasKeyStartingWith(Map<?, ?> values, String prefix) {
		for (Object k : values.keySet()) {
			if (k.toString().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private static PropertyDescriptor[] descriptors(Class<?> c) {
		try {
			BeanInfo info = Introspector.getBeanInfo(c);
			return info.getPropertyDescriptors();
		} catch (IntrospectionException ex) {
			throw new BeanBinderException("Can't inspect " + c.getName(), ex);
		}
	}

	private static boolean isUnbound(PropertyDescriptor pd) {
		return has(pd.getReadMethod(), Unbound.class) || has(pd.getWriteMethod(), Unbound.class);
	}

	private static boolean isNestedBean(PropertyDescriptor pd) {
		return has(pd.getReadMethod(), Bean.class) || has(pd.getWriteMethod(), Bean.class);
	}

	private static boolean has(Method m, Class<? extends java.lang.annotation.Annotation> annotation) {
		return m != null && m.isAnnotationPresent(annotation);
	}

	/**
	 * Whether values of type can be written as text and read back.
	 */
	static boolean isConvertible(Class<?> type) {
		if (type == null) {
			return false;
		}
		type = wrap(type);
		if (type == String.class || type == Boolean.class || type == Character.class || type.isEnum() || type == File.class
				|| type == Color.class || type == Dimension.class || type == Rectangle.class || type == Class.class) {
			return true;
		}
		return textConstructor(type) != null || textFactory(type) != null;
	}

	/**
	 * The text form of a value, which fromText reads back.
	 */
	static String toText(Object value) {
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof File) {
			return ((File) value).getPath();
		}
		if (value instanceof Color) {
			return Colors.toHTMLColor((Color) value);
		}
		if (value instanceof Rectangle) {
			Rectangle r = (Rectangle) value;
			return r.x + "," + r.y + "," + r.width + "," + r.height;
		}
		if (value instanceof Dimension) {
			Dimension d = (Dimension) value;
			return d.width + "x" + d.height;
		}
		if (value instanceof Class) {
			return ((Class<?>) value).getName();
		}
		return value.toString();
	}

	/**
	 * Reads a value of type from its text form.
	 *
	 * @throws IllegalArgumentException when the text is no value of type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object fromText(String text, Class<?> type) throws ReflectiveOperationException {
		Class<?> t = wrap(type);
		String s = text.trim();
		// An empty number field of a primitive property means zero, such as an automatic port
		if (s.isEmpty() && type.isPrimitive() && Number.class.isAssignableFrom(t)) {
			s = "0";
		}
		if (t == String.class) {
			return text;
		}
		if (t == Boolean.class) {
			return Boolean.valueOf(s);
		}
		if (t == Character.class) {
			if (text.isEmpty()) {
				throw new IllegalArgumentException("No character");
			}
			return text.charAt(0);
		}
		if (t == Integer.class) {
			return Integer.valueOf(s);
		}
		if (t == Long.class) {
			return Long.valueOf(s);
		}
		if (t == Double.class) {
			return Double.valueOf(s);
		}
		if (t == Float.class) {
			return Float.valueOf(s);
		}
		if (t == Short.class) {
			return Short.valueOf(s);
		}
		if (t == Byte.class) {
			return Byte.valueOf(s);
		}
		if (t.isEnum()) {
			for (Object constant : t.getEnumConstants()) {
				if (((Enum) constant).name().equalsIgnoreCase(s)) {
					return constant;
				}
			}
			throw new IllegalArgumentException("No " + t.getSimpleName() + " named " + s);
		}
		if (t == File.class) {
			return new File(text);
		}
		if (t == Color.class) {
			return Colors.getHTMLColor(s);
		}
		if (t == Dimension.class || t == Rectangle.class) {
			String[] v = s.split("[x,]");
			if (t == Dimension.class) {
				return new Dimension(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()));
			}
			return new Rectangle(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()),
					Integer.parseInt(v[3].trim()));
		}
		if (t == Class.class) {
			return Class.forName(s);
		}
		Constructor<?> c = textConstructor(t);
		if (c != null) {
			return c.newInstance(text);
		}
		Method valueOf = textFactory(t);
		if (valueOf != null) {
			return valueOf.invoke(null, text);
		}
		throw new IllegalArgumentException(t.getName() + " can't be read from text");
	}

	private static Constructor<?> textConstructor(Class<?> type) {
		try {
			Constructor<?> c = type.getConstructor(String.class);
			return Modifier.isAbstract(type.getModifiers()) ? null : c;
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}

	private static Method textFactory(Class<?> type) {
		try {
			Method m = type.getMethod("valueOf", String.class);
			return Modifier.isStatic(m.getModifiers()) && type.isAssignableFrom(m.getReturnType()) ? m : null;
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == char.class) {
			return Character.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		return Void.class;
	}
}
