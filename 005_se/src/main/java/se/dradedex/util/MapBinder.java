package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerListModel;
import javax.swing.text.JTextComponent;

import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.IgnoreRead;

/**
 * Binds the components of a user interface to a map of values, by name: the field holding a
 * component is named like the value's key. Check boxes give Booleans, text components Strings,
 * combo boxes the selected item (the value of an Item, the name of a NameValue or an enum),
 * spinners and sliders their value and a ButtonGroup the action command of its selected button.
 * Fields marked @Bound are bound whatever their type; fields marked @IgnoreRead are set but not
 * read. Fields holding another JComponentHolder are bound too, in the same name space.
 */
public class MapBinder {

	private MapBinder() {
	}

	/**
	 * Sets the components named by the keys of map to its values. Text values are converted to
	 * what the component holds.
	 */
	public static void syncUI(Map<?, ?> map, Object ui) {
		for (Binding b : bindings(ui)) {
			if (map.containsKey(b.name)) {
				try {
					b.set(map.get(b.name));
				} catch (ReflectiveOperationException | RuntimeException ex) {
					System.err.println("Can't set " + b.name + " to " + map.get(b.name) + ": " + ex);
				}
			}
		}
	}

	/**
	 * The values of the bound components, by name. Components without a value are left out.
	 */
	public static Map<String, Object> getMap(Object ui) {
		Map<String, Object> map = new HashMap<>();
		for (Binding b : bindings(ui)) {
			if (!b.ignoreRead) {
				Object value = b.get();
				if (value != null) {
					map.put(b.name, value);
				}
			}
		}
		return map;
	}

	static List<Binding> bindings(Object ui) {
		List<Binding> list = new ArrayList<>();
		collect(ui, list, Collections.newSetFromMap(new IdentityHashMap<>()));
		return list;
	}

	private static void collect(Object holder, List<Binding> list, Set<Object> visited) {
		if (!visited.add(holder)) {
			return;
		}
		for (Class<?> c = holder.getClass(); c != null && !isJDK(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				Object value;
				try {
					f.setAccessible(true);
					value = f.get(holder);
				} catch (IllegalAccessException | RuntimeException ex) {
					continue;
				}
				Binding b = new Binding(f, holder, value);
				if (b.kind != null) {
					list.add(b);
				} else if (value instanceof JComponentHolder && value != holder) {
					collect(value, list, visited);
				}
			}
		}
	}

	private static boolean isJDK(Class<?> c) {
		String name = c.getName();
		return name.startsWith("java.") || name.startsWith("javax.");
	}

	private enum Kind {
		BOUND, GROUP, TOGGLE, TEXT, COMBO, SPINNER, SLIDER
	}

	/**
	 * One bound field of a user interface.
	 */
	static class Binding {
		final String name;
		final boolean ignoreRead;
		private final Field field;
		private final Object holder;
		private Object component;
		private Kind kind;

		Binding(Field field, Object holder, Object value) {
			this.name = field.getName();
			this.field = field;
			this.holder = holder;
			this.ignoreRead = field.isAnnotationPresent(IgnoreRead.class);
			this.component = value;
			if (field.isAnnotationPresent(Bound.class)) {
				kind = Kind.BOUND;
			} else if (value instanceof ButtonGroup) {
				kind = Kind.GROUP;
			} else if (value instanceof JToggleButton) {
				// Buttons of a group are bound through the group
				ButtonModel model = ((JToggleButton) value).getModel();
				kind = model instanceof DefaultButtonModel && ((DefaultButtonModel) model).getGroup() != null ? null : Kind.TOGGLE;
			} else if (value instanceof JTextComponent) {
				kind = Kind.TEXT;
			} else if (value instanceof JComboBox) {
				kind = Kind.COMBO;
			} else if (value instanceof JSpinner) {
				kind = Kind.SPINNER;
			} else if (value instanceof JSlider) {
				kind = Kind.SLIDER;
			} else if (value != null && !(value instanceof JComponentHolder)) {
				// A component editing text through a text field of its own, like a color selector
				try {
					Method m = value.getClass().getMethod("getTextComponent");
					if (JTextComponent.class.isAssignableFrom(m.getReturnType())) {
						component = m.invoke(value);
						kind = component != null ? Kind.TEXT : null;
					}
				} catch (ReflectiveOperationException | RuntimeException ex) {
					kind = null;
				}
			}
		}

		Object get() {
			switch (kind) {
			case BOUND:
				try {
					return field.get(holder);
				} catch (IllegalAccessException ex) {
					return null;
				}
			case GROUP:
				ButtonModel selected = ((ButtonGroup) component).getSelection();
				return selected != null ? selected.getActionCommand() : null;
			case TOGGLE:
				return ((JToggleButton) component).isSelected();
			case TEXT:
				return ((JTextComponent) component).getText();
			case COMBO:
				return valueOf(((JComboBox<?>) component).getSelectedItem());
			case SPINNER:
				return ((JSpinner) component).getValue();
			default:
				return ((JSlider) component).getValue();
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		void set(Object value) throws ReflectiveOperationException {
			String text = value != null ? BeanBinder.toText(value) : "";
			switch (kind) {
			case BOUND:
				if (value == null || field.getType().isInstance(value)) {
					field.set(holder, value);
				} else {
					field.set(holder, BeanBinder.fromText(text, field.getType()));
				}
				break;
			case GROUP:
				for (Enumeration<AbstractButton> e = ((ButtonGroup) component).getElements(); e.hasMoreElements();) {
					AbstractButton button = e.nextElement();
					if (text.equals(button.getActionCommand())) {
						button.setSelected(true);
					}
				}
				break;
			case TOGGLE:
				((JToggleButton) component).setSelected(Boolean.parseBoolean(text.trim()));
				break;
			case TEXT:
				((JTextComponent) component).setText(text);
				break;
			case COMBO:
				JComboBox combo = (JComboBox) component;
				for (int i = 0; i < combo.getItemCount(); i++) {
					Object item = combo.getItemAt(i);
					Object itemValue = valueOf(item);
					if (item != null && item.equals(value) || (itemValue != null && BeanBinder.toText(itemValue).equals(text))) {
						combo.setSelectedIndex(i);
						return;
					}
				}
				if (combo.isEditable()) {
					combo.setSelectedItem(text);
				}
				break;
			case SPINNER:
				JSpinner spinner = (JSpinner) component;
				Object current = spinner.getValue();
				if (value == null || text.isEmpty()) {
					break;
				}
				if (spinner.getModel() instanceof SpinnerListModel) {
					for (Object element : ((SpinnerListModel) spinner.getModel()).getList()) {
						if (element.equals(value) || element.toString().equals(text)) {
							spinner.setValue(element);
						}
					}
				} else if (current != null && !current.getClass().isInstance(value)) {
					spinner.setValue(current instanceof Number ? toNumber(text, current.getClass())
							: BeanBinder.fromText(text, current.getClass()));
				} else {
					spinner.setValue(value);
				}
				break;
			default:
				((JSlider) component).setValue((int) Math.round(Double.parseDouble(text.trim())));
			}
		}

		/**
		 * The number of the spinner's class in text that may be written in another number type,
		 * such as "28.0" for an Integer spinner.
		 */
		private static Object toNumber(String text, Class<?> type) throws ReflectiveOperationException {
			double d = Double.parseDouble(text.trim());
			if (type == Integer.class) {
				return (int) Math.round(d);
			}
			if (type == Long.class) {
				return Math.round(d);
			}
			if (type == Float.class) {
				return (float) d;
			}
			return type == Double.class ? d : BeanBinder.fromText(text, type);
		}

		private static Object valueOf(Object item) {
			if (item instanceof Item) {
				return ((Item) item).value;
			}
			if (item instanceof NameValue) {
				return ((NameValue<?>) item).name;
			}
			if (item instanceof Enum) {
				return ((Enum<?>) item).name();
			}
			return item;
		}
	}
}
