/*
 * Writes an Element tree as indented XML text: the public serialize adds the XML declaration, then
 * the private one walks each element depth first, writing attributes in map order and content
 * elements two spaces deeper.
 */
package se.dradedex.tags;

import java.util.Map;

/**
 * An XML document made of one root Element and its content elements. Attribute values are written
 * the way AttributeTokenizer reads them back.
 */
public class XMLDocument {

    private final Element root;

    public XMLDocument(Element root) {
        this.root = root;
    }

    public String serialize() {
        StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        serialize(root, "", buf);
        return buf.toString();
    }

    private static void serialize(Element e, String indent, StringBuilder buf) {
        buf.append(indent).append('<').append(e.getName());
        for (Map.Entry<String, String> a : e.getAttributes().entrySet()) {
            buf.append(' ').append(a.getKey());
            // A null value is written as a bare name, which AttributeTokenizer reads back as null.
            if (a.getValue() != null) {
                // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b; the
                // other order would double the new backslash, giving a\\"b, which ends the value
                // early.
                buf.append("=\"").append(a.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        // An element without content elements is self-closed.
        if (e.getContentElements().isEmpty()) {
            buf.append("/>\n");
        } else {
            buf.append(">\n");
            for (Element child : e.getContentElements()) {
                serialize(child, indent + "  ", buf);
            }
            buf.append(indent).append("</").append(e.getName()).append(">\n");
        }
    }
}
