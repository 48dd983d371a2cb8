package se.dradedex.milenix;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeListener;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.util.Multilingual;
import se.dradedex.util.Platform;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The program's texts, read from texts/texts*.properties of the program folder in the language
 * of the setting "language". The annotations {@link Text}, {@link ToolTipText}, {@link Title},
 * {@link TabTitle}, {@link Icon}, {@link Shortcut} and {@link ActionCommand} on the fields of a
 * window or panel name the texts, icons and shortcuts of its actions and components; a "~" in
 * their key stands for the field's name. Shortcuts are texts too: the key "shortcut." followed by
 * the text key or action command, with "cmd" for the platform's menu shortcut key.
 */
public class Msg {

    private static final Locale systemLocale = Locale.getDefault();
    private static SmartResourceBundle bundle;
    private static Locale locale = systemLocale;
    private static final Set<String> reportedMissing = new HashSet<>();

    private Msg() {
    }

    /**
     * The locale the program started with, used for the "default" language.
     */
    public static Locale getSystemLocale() {
        return systemLocale;
    }

    /**
     * Reloads the texts in the language of the setting. The language also becomes the default
     * locale, so dates and numbers follow it.
     */
    public static synchronized void setTexts() {
        String language = Config.getConfig().getLanguage();
        locale = "default".equals(language) ? systemLocale : Locale.forLanguageTag(language.replace('_', '-'));
        Locale.setDefault(locale);
        // A locale without a language finds no bundle name, so it reads the base texts
        Locale lookup = locale.getLanguage().isEmpty() ? Locale.ENGLISH : locale;
        bundle = SmartResourceBundle.getBundle(Config.getConfig().progDir, "texts/texts", lookup);
    }

    public static synchronized SmartResourceBundle getResourceBundle() {
        if (bundle == null) {
            setTexts();
        }
        return bundle;
    }

    public static Locale getLocale() {
        getResourceBundle();
        return locale;
    }

    /**
     * The text of the key, or the key itself where there is none.
     */
    public static String getString(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException ex) {
            synchronized (reportedMissing) {
                if (reportedMissing.add(key)) {
                    System.err.println("Missing text: " + key);
                }
            }
            return key;
        }
    }

    /**
     * The text of the key, with the arguments put in its {0}, {1}… places.
     */
    public static String get(String key, Object... args) {
        String text = getString(key);
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, getLocale()).format(args);
    }

    /**
     * Whether the key has a text, i.e. whether a string is a text key.
     */
    public static boolean isTranslated(String key) {
        return key != null && getResourceBundle().getKeys().contains(key);
    }

    /**
     * The shortcut for an action command or text key, in KeyStroke form, e.g. "ctrl shift Z"; null
     * if there is none.
     */
    public static String getShortcut(String id) {
        String key = "shortcut." + id;
        return isTranslated(key) ? toKeyStrokeForm(getString(key)) : null;
    }

    /**
     * Replaces "cmd" with the platform's menu shortcut modifier.
     */
    private static String toKeyStrokeForm(String shortcut) {
        boolean meta = GraphicsEnvironment.isHeadless() ? Platform.isMac()
                : (Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() & InputEvent.META_DOWN_MASK) != 0;
        return shortcut.trim().replaceAll("\\bcmd\\b", meta ? "meta" : "ctrl");
    }

    /**
     * The names of the character sets the platform supports, for text encoding choices.
     */
    public static String[] getCharsetNames() {
        return Charset.availableCharsets().keySet().toArray(new String[0]);
    }

    /**
     * Applies the text, tool tip, title, shortcut and action command annotations of the object's
     * fields.
     */
    public static void setTexts(Object obj) {
        for (Field field : annotatedFields(obj)) {
            Object value = valueOf(field, obj);
            if (value == null) {
                continue;
            }
            String name = field.getName();
            Text text = field.getAnnotation(Text.class);
            if (text != null) {
                setText(value, get(expand(text.value(), name)) + text.postfix());
            }
            ToolTipText toolTip = field.getAnnotation(ToolTipText.class);
            if (toolTip != null) {
                setToolTipText(value, get(expand(toolTip.value(), name)));
            }
            Title title = field.getAnnotation(Title.class);
            if (title != null) {
                invoke(value, "setTitle", get(expand(title.value(), name)));
            }
            TabTitle tabTitle = field.getAnnotation(TabTitle.class);
            if (tabTitle != null && value instanceof Component) {
                setTabTitle((Component) value, get(expand(tabTitle.value(), name)));
            }
            ActionCommand command = field.getAnnotation(ActionCommand.class);
            if (command != null) {
                if (value instanceof Action) {
                    ((Action) value).putValue(Action.ACTION_COMMAND_KEY, command.value());
                } else if (value instanceof AbstractButton) {
                    ((AbstractButton) value).setActionCommand(command.value());
                }
            }
            if (value instanceof Action) {
                setShortcut((Action) value, field, text != null ? expand(text.value(), name) : null, command);
            }
        }
    }

    /**
     * Applies the icon annotations of the object's fields.
     */
    public static void setIcons(Object obj) {
        for (Field field : annotatedFields(obj)) {
            Icon icon = field.getAnnotation(Icon.class);
            Object value = valueOf(field, obj);
            if (icon == null || value == null) {
                continue;
            }
            javax.swing.Icon image = Icons.get(icon.value());
            if (value instanceof Action) {
                ((Action) value).putValue(Action.SMALL_ICON, image);
            } else if (value instanceof AbstractButton) {
                ((AbstractButton) value).setIcon(image);
            } else if (value instanceof JLabel) {
                ((JLabel) value).setIcon(image);
            }
        }
    }

    /**
     * Applies texts and icons to the object's fields, tells the object and its
     * {@link Multilingual} fields to set their own texts, and does so again whenever the language
     * changes. The object is not kept from being collected.
     */
    public static void maintainTranslated(Object obj) {
        setTexts(obj);
        setIcons(obj);
        for (Multilingual m : multilinguals(obj)) {
            m.languageUpdated();
        }
        WeakReference<Object> ref = new WeakReference<>(obj);
        PropertyChangeListener[] listener = new PropertyChangeListener[1];
        listener[0] = evt -> {
            Object o = ref.get();
            if (o == null) {
                Config.getConfig().removePropertyChangeListener("language", listener[0]);
                return;
            }
            Runnable update = () -> {
                setTexts(o);
                for (Multilingual m : multilinguals(o)) {
                    m.languageUpdated();
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                update.run();
            } else {
                SwingUtilities.invokeLater(update);
            }
        };
        Config.getConfig().addPropertyChangeListener("language", listener[0]);
    }

    private static String expand(String key, String fieldName) {
        return key.replace("~", fieldName);
    }

    private static void setText(Object target, String text) {
        if (target instanceof Action) {
            ((Action) target).putValue(Action.NAME, text);
        } else {
            invoke(target, "setText", text);
        }
    }

    private static void setToolTipText(Object target, String text) {
        if (target instanceof Action) {
            ((Action) target).putValue(Action.SHORT_DESCRIPTION, text);
        } else if (target instanceof JComponent) {
            ((JComponent) target).setToolTipText(text);
        }
    }

    private static void setTabTitle(Component comp, String title) {
        for (Component c = comp; c != null && c.getParent() != null; c = c.getParent()) {
            if (c.getParent() instanceof JTabbedPane) {
                JTabbedPane tabs = (JTabbedPane) c.getParent();
                int i = tabs.indexOfComponent(c);
                if (i >= 0) {
                    tabs.setTitleAt(i, title);
                    return;
                }
            }
        }
        comp.setName(title);
    }

    /**
     * An explicit shortcut of the annotation wins. Otherwise the shortcut of the action command
     * or text key is set, unless the action has one of its own or the annotation overrides the
     * text's shortcut.
     */
    private static final String TEXT_SHORTCUT = "Msg.textShortcut";

    private static void setShortcut(Action action, Field field, String textKey, ActionCommand command) {
        Shortcut shortcut = field.getAnnotation(Shortcut.class);
        String stroke = null;
        Object current = action.getValue(Action.ACCELERATOR_KEY);
        boolean fromText = false;
        if (shortcut != null && !shortcut.value().isEmpty()) {
            stroke = toKeyStrokeForm(shortcut.value());
        } else if ((shortcut == null || !shortcut.override())
                && (current == null || current.equals(action.getValue(TEXT_SHORTCUT)))) {
            fromText = true;
            if (command != null) {
                stroke = getShortcut(command.value());
            }
            if (stroke == null && textKey != null) {
                stroke = getShortcut(textKey);
            }
        }
        if (fromText) {
            KeyStroke ks = stroke != null ? KeyStroke.getKeyStroke(stroke) : null;
            if (ks != null || current != null) {
                action.putValue(Action.ACCELERATOR_KEY, ks);
            }
            action.putValue(TEXT_SHORTCUT, ks);
        } else if (stroke != null) {
            KeyStroke ks = KeyStroke.getKeyStroke(stroke);
            if (ks != null) {
                action.putValue(Action.ACCELERATOR_KEY, ks);
            }
        }
    }

    private static final Class<?>[] ANNOTATIONS = {Text.class, ToolTipText.class, Title.class, TabTitle.class,
        Icon.class, Shortcut.class, ActionCommand.class};

    /**
     * The annotated fields of the object's class and its superclasses, up to the platform's
     * classes.
     */
    @SuppressWarnings("unchecked")
    private static List<Field> annotatedFields(Object obj) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = obj.getClass(); c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                for (Class<?> a : ANNOTATIONS) {
                    if (f.isAnnotationPresent((Class<? extends Annotation>) a)) {
                        fields.add(f);
                        break;
                    }
                }
            }
        }
        return fields;
    }

    private static List<Multilingual> multilinguals(Object obj) {
        List<Multilingual> result = new ArrayList<>();
        if (obj instanceof Multilingual) {
            result.add((Multilingual) obj);
        }
        for (Class<?> c = obj.getClass(); c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.getType().isPrimitive() && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    Object value = valueOf(f, obj);
                    // Other windows, such as the owner, look after themselves
                    if (value instanceof Multilingual && value != obj && !(value instanceof Window)
                            && !result.contains(value)) {
                        result.add((Multilingual) value);
                    }
                }
            }
        }
        return result;
    }

    private static boolean isPlatformClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("javafx.")
                || name.startsWith("com.formdev.");
    }

    private static Object valueOf(Field field, Object obj) {
        try {
            field.setAccessible(true);
            return java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(obj);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    private static void invoke(Object target, String methodName, String arg) {
        try {
            Method m = target.getClass().getMethod(methodName, String.class);
            m.invoke(target, arg);
        } catch (NoSuchMethodException ex) {
            // The component has no such text
        } catch (ReflectiveOperationException ex) {
            ex.printStackTrace(System.err);
        }
    }
}
