package se.dradedex.tags;

import java.util.Properties;

/**
 * Reads the name and the attributes of a begin tag, e.g. <code>ja:include page="x.inc" once</code>.
 * The first call to nextName gives the element name, later calls give attribute names. Values may be
 * quoted with " or ' (a backslash escapes the quote character and itself) or be unquoted words. An
 * attribute without a value, such as <code>once</code>, has the value null.
 */
public class AttributeTokenizer {

    private final String doc;
    private int pos;

    /**
     * @param doc the document
     * @param posOfName index of the first character of the element name
     */
    public AttributeTokenizer(String doc, int posOfName) {
        this.doc = doc;
        this.pos = posOfName;
    }

    /**
     * Parses a string of attributes only, as written by AttributeSerializer.
     */
    public static Properties getProperties(String attributes) throws ElementException {
        Properties props = new Properties();
        AttributeTokenizer at = new AttributeTokenizer(attributes, 0);
        while (at.hasMoreTokens()) {
            String name = at.nextName();
            String value = at.nextValue();
            props.setProperty(name, value != null ? value : "");
        }
        return props;
    }

    private void skipWhitespace() {
        while (pos < doc.length() && Character.isWhitespace(doc.charAt(pos))) {
            pos++;
        }
    }

    /**
     * True while another attribute follows before the end of the tag ("/" or "&gt;").
     */
    public boolean hasMoreTokens() {
        skipWhitespace();
        return pos < doc.length() && doc.charAt(pos) != '>' && !doc.startsWith("/>", pos);
    }

    public String nextName() {
        skipWhitespace();
        int start = pos;
        while (pos < doc.length()) {
            char c = doc.charAt(pos);
            if (Character.isWhitespace(c) || c == '=' || c == '>' || doc.startsWith("/>", pos)) {
                break;
            }
            pos++;
        }
        return doc.substring(start, pos);
    }

    /**
     * The value of the attribute whose name was just read, or null if it has none.
     */
    public String nextValue() throws ElementException {
        skipWhitespace();
        if (pos >= doc.length() || doc.charAt(pos) != '=') {
            return null;
        }
        pos++;
        skipWhitespace();
        if (pos >= doc.length()) {
            throw new ElementException("Attribute value missing at end of document");
        }
        char quote = doc.charAt(pos);
        StringBuilder buf = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            int start = pos;
            pos++;
            while (pos < doc.length() && doc.charAt(pos) != quote) {
                char c = doc.charAt(pos);
                if (c == '\\' && pos + 1 < doc.length()
                        && (doc.charAt(pos + 1) == quote || doc.charAt(pos + 1) == '\\')) {
                    c = doc.charAt(++pos);
                }
                buf.append(c);
                pos++;
            }
            if (pos >= doc.length()) {
                throw new ElementException("Attribute value not closed: " + doc.substring(start, Math.min(doc.length(), start + 40)));
            }
            pos++;
        } else {
            while (pos < doc.length()) {
                char c = doc.charAt(pos);
                if (Character.isWhitespace(c) || c == '>' || doc.startsWith("/>", pos)) {
                    break;
                }
                buf.append(c);
                pos++;
            }
        }
        return buf.toString();
    }

    /**
     * The position of the character ending the begin tag, "/" of "/&gt;" or "&gt;", once all
     * attributes are read.
     */
    public int getPosition() {
        skipWhitespace();
        return pos;
    }
}
