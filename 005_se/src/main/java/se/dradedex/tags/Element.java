package se.dradedex.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * An element found in a Section by Elements, with the text before it, its content and the text
 * after it. An element can also be built by hand, with attributes and content elements, and written
 * out through XMLDocument.
 */
public class Element {

    String name;
    Section preElement;
    Section content;
    Section postElement;
    int postIndex;
    Map<String, String> attributes = new LinkedHashMap<>();
    boolean definitionScriptlet;
    boolean evalScriptlet;
    private final List<Element> contentElements = new ArrayList<>();

    Element() {
    }

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Section getPreElement() {
        return preElement;
    }

    public Section getContent() {
        return content;
    }

    public Section getPostElement() {
        return postElement;
    }

    /**
     * Index of the first character after the element's end, relative to the searched section.
     */
    public int getPostIndex() {
        return postIndex;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public String getAttribute(String key, String def) {
        String value = attributes.get(key);
        return value != null ? value : def;
    }

    /**
     * Replaces the attributes, sorted by name.
     */
    public void setAttributes(Properties props) {
        attributes = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : new TreeMap<>(props).entrySet()) {
            attributes.put((String) e.getKey(), (String) e.getValue());
        }
    }

    public void addContentElement(Element element) {
        contentElements.add(element);
    }

    public List<Element> getContentElements() {
        return contentElements;
    }

    /**
     * True for <code>&lt;%! %&gt;</code>, run only once.
     */
    public boolean isDefinitionScriptlet() {
        return definitionScriptlet;
    }

    /**
     * True for <code>&lt;%= %&gt;</code>, whose value is printed.
     */
    public boolean isEvalScriptlet() {
        return evalScriptlet;
    }
}
