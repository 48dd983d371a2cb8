package se.dradedex.tags;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * A template text and its first pass: every <code>$name</code> whose name is a key of the given
 * variables with a printable value is replaced by that value. Names may hold dots, as in
 * <code>$text.title</code>; the longest name found among the variables wins. Other
 * <code>$</code> signs, such as <code>${...}</code>, are left as they are.
 */
public class Template {

    private final Section section;

    public Template(File file) throws IOException {
        section = new Section(IO.readTextFile(file), file);
    }

    public Template(Section section) {
        this.section = section;
    }

    public File getFile() {
        return section.getSourceFile();
    }

    /**
     * Values whose text means something in a page: strings, numbers, booleans, characters and other
     * objects with their own toString. Maps, collections, arrays and objects without their own
     * toString are not printable.
     */
    public static boolean isPrintable(Object o) {
        if (o == null || o instanceof Map || o instanceof Collection || o.getClass().isArray()) {
            return false;
        }
        if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return true;
        }
        try {
            return o.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    public Section toSection(Map<String, Object> vars) throws ElementException {
        String doc = section.toString();
        String replaced = replace(doc, vars);
        return replaced.equals(doc) ? section : section.derive(replaced);
    }

    public String toString(Map vars) {
        return replace(section.toString(), vars);
    }

    @Override
    public String toString() {
        return section.toString();
    }

    private static String replace(String doc, Map vars) {
        int pos = doc.indexOf('$');
        if (pos == -1) {
            return doc;
        }
        StringBuilder buf = new StringBuilder(doc.length());
        int done = 0;
        while (pos != -1) {
            int end = pos + 1;
            if (end < doc.length() && Character.isJavaIdentifierStart(doc.charAt(end))) {
                while (end < doc.length() && (Character.isJavaIdentifierPart(doc.charAt(end)) || doc.charAt(end) == '.')) {
                    end++;
                }
                // Back off at dots until a printable variable is found
                for (int nameEnd = end; nameEnd > pos + 1; nameEnd = doc.lastIndexOf('.', nameEnd - 1)) {
                    Object value = vars.get(doc.substring(pos + 1, nameEnd));
                    if (isPrintable(value)) {
                        buf.append(doc, done, pos).append(value);
                        done = nameEnd;
                        break;
                    }
                }
            }
            pos = doc.indexOf('$', end);
        }
        buf.append(doc, done, doc.length());
        return buf.toString();
    }
}
