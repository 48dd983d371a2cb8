package se.dradedex.tags;

/**
 * Static helpers that find template elements (tags, <% %> scriptlets and ${ } expressions) in a
 * Section.
 */
public class Elements {

    /**
     * <p>Strips all HTML-like comments - <code>&lt;!--</code> - <code>--&gt;</code> - 
     * out of a <code>String</code>.</p>
     *
     * @param doc the document to strip comments from.
     * @return the document without comments as a string.
     */
    public static String stripComments(String doc) {
        // Returns the same instance when there is no comment.
        int start = doc.indexOf("<!--");
        if (start == -1) {
            return doc;
        }
        StringBuilder buf = new StringBuilder(doc.length());
        int pos = 0;
        while (start != -1) {
            // We found a comment marker...
            buf.append(doc, pos, start);
            // Searching from start + 4 keeps "<!-->" from closing itself on its own dashes. For
            // example, "a<!--x-->b" becomes "ab".
            int end = doc.indexOf("-->", start + 4);
            if (end == -1) {
                // No ending... Just give up
                return buf.toString();
            }
            // Skip to after the comment
            pos = end + 3;

            start = doc.indexOf("<!--", pos);
        }
        buf.append(doc, pos, doc.length());
        return buf.toString();
    }

    /**
     * <p>Gets the first higher-level template element of a given name. Only
     * matching the whole element names, not matching subelements if matchBaseName
     * is <code>false</code>.</p>
     *
     * <p>For example, if we search for the elements <code>x</code>, <code>|</code>,
     * or <code>b</code>, only those will match, if <code>matchBaseName</code> is
     * <code>false</code>. In this case, <code>x-alpha</code> and <code>|y</code>
     * will not match. If <code>matchBaseName</code> is <code>true</code>,
     * <code>x-alpha</code> and <code>|y</code> will match as well.</p>
     *
     * <p>Elements in the <code>sec</code> <code>Section</code> is matched
     * <strong>in the order entered in the <code>names</code> array</strong>.</p>
     *
     * <p>Example: <code>&lt;milenix:contains album="event2009" /&gt;</code></p>
     *
     * @param names The names of the tag make match. All names in the list are
     * checked for each position in the text, meaning the text is searched <i>m*n</i> times, where
     * <i>m</i> is the length of the document, and <i>n</i> is the number of elements
     * in the names array.
     * @param sec the <code>Section</code> to check.
     * @param matchBaseName if <code>true</code> all variants of the tag matches, including
     * further hierarchical names.
     * @return the first <code>Element</code> on a higher hierarchical level in the <code>doc</code>
     * matching any of the names passed.
     * @throws ElementException if beginning and ending tags are not matched.
     */
    public static Element getNextElement(String names[], Section sec, boolean matchBaseName) throws ElementException {
        return getNextElement(names, sec, 0, matchBaseName);
    }

    /**
     * Returns the earlier of the next '<' or '$' at or after start, or -1 if there is neither.
     */
    static int indexOfIntroducer(Section sec, int start) {
        int ltIndex = sec.indexOf('<', start);
        int dsIndex = sec.indexOf('$', start);
        if (ltIndex == -1) {
            return dsIndex;
        } else if (dsIndex == -1) {
            return ltIndex;
        } else {
            return Math.min(ltIndex, dsIndex);
        }
    }
    /**
     * <p>Gets the next element of a specific type in a document. Only matching whole names (not 
     * including the longer hierarchical names) unless matchBaseName is <code>true</code></p>
     *
     * <p>Elements in the <code>sec</code> <code>Section</code> are matched in the order entered 
     * in the <code>names</code> array.</p>
     *
     * <p>Example: <code>&lt;milenix:contains album="event2009" /&gt;</code></p>
     *
     * @param names The name(s) of the tag(s). All names in the list are
     * checked for each position in the text, which means the text is searched
     * <strong>n</strong> times, where <strong>n</strong> is the number of
     * elements in the names parameter.
     * @param sec the <code>Section</code> to check.
     * @param start the index in <code>sec</code> to start looking for
     * matching tags.
     * @param matchBaseName if <code>true</code> all variants of the tag matches, including
     * further hierarchical names.
     * @return the first <code>Element</code> matching any of the <code>names</code> passed in {@code names}
     * after position {@code start}.
     * @throws ElementException if beginning and ending tags are not matched.
     */
    public static Element getNextElement(String names[], Section sec, int start, boolean matchBaseName) throws ElementException {
        int pos = start;

        // Loop through all potential starting tags in the input
        while ((pos = indexOfIntroducer(sec, pos)) != -1) {
            // A '$' not followed by '{' is plain text. "${" returns the expression whatever names
            // were asked for.
            if (sec.charAt(pos) == '$') {
                if (pos + 1 < sec.length() && sec.charAt(pos + 1) == '{') {
                    Element e = getExpressionLanguage(sec.subsection(pos));
                    e.preElement = sec.subsection(0, pos);
                    return e;
                } else {
                    pos ++;
                    continue;
                }
            }
            boolean endTag = false;
            if (pos + 1 < sec.length() && sec.charAt(pos + 1) == '/') {
                endTag = true;
                pos++;
            }

            // Go through all the element name to find the first that matches here
            for (int i = 0; i < names.length; i++) {
                if (! sec.startsWith(names[i], pos + 1)) {
                    // Not for this name
                    continue;
                }
                // Unless base names match, the following character must be an '=' or neither a Java identifier character nor '-'
                if (matchBaseName
                        || sec.charAt(pos + 1 + names[i].length()) == '='
                        || ! Character.isJavaIdentifierPart(sec.charAt(pos + 1 + names[i].length()))
                                && sec.charAt(pos + 1 + names[i].length()) != '-') {

                    if (names[i].equals("%")) {
                        // Special handling of scriplets
                        return getScriptlet(sec);
                    }
                    // Create the template element
                    Element e = new Element();
                    e.preElement = sec.subsection(0, pos);
                    // Special handling of begin JSP style comment
                    if (names[i].equals("%--")) {
                        // JSP comments take no attributes and don't nest. Content is the text
                        // between "<%--" and the first "--%>".
                        int endStart = sec.indexOf("--%>", pos + 1);
                        if (endStart != -1) {
                            e.name = names[i];
                            int startOfContent = pos + "<%--".length();
                            e.content = sec.subsection(startOfContent, endStart);
                            e.postIndex = endStart + "--%>".length();
                            e.postElement = sec.subsection(e.postIndex);
                            return e;
                        } else {
                            throw new ElementException("JSP style comment has no ending tag", sec, pos);
                        }
                    }
                    // TODO: Check name for invalid character % *< etc.
                    AttributeTokenizer at = new AttributeTokenizer(sec.toString(), pos + 1);
                    String name = e.name = at.nextName();
                    // An end tag met before any begin tag of that name is an error.
                    if (endTag) {
                        // Here we throw an exception if an end tag is encountered without
                        // before seeing a matching beginning tag. This is not a standard
                        // rule.
                        throw new ElementException("Element /" + e.name + " has no matching beginning tag", sec, pos);
                    }

                    // TODO: Check for index out of bounds here
                    // TODO: Check for malformed begin tag here
                    while (at.hasMoreTokens()) {
                        e.attributes.put(at.nextName(), at.nextValue());
                    }
                    pos = at.getPosition();
                    char c = sec.charAt(pos);
                    // Done with tag-expression, now only > or /> allowed
                    if (c == '/') {
                        e.content = sec.subsection(pos, pos);
                        e.postElement = sec.subsection(pos + 2);
                        e.postIndex = pos + 2;
                        return e;
                    }
                    if (c != '>') {
                        throw new ElementException("Begin tag for element " + e.name + " not closed", sec, pos);
                    }
                    int startOfContent = pos + 1;
                    // Find an ending tag of the same tag name
                    while ((pos = sec.indexOf('<', pos)) != -1) {
                        // Is there another element of the same tag name?
                        if (sec.startsWith(name, pos + 1)) {
                            // Yes! This means our element is an element of an element of the same tag name
                            // Skip this new element by finding its ending tag.
                            Element insertedElement = getNextElement(new String[]{name}, sec, pos, true);
                            // The rules change here because the subElement we skip will have a closing delimiter 
                            // (the matching </tag> at the end), but we want to continue at the starting delimiter
                            // we found the subelement at, so we have to back off.
                            pos = insertedElement.getPostIndex() - 1;
                            // Together with the -1 above, the scan resumes exactly at the nested
                            // element's postIndex.
                            pos++;
                        } else if (sec.startsWith("/" + name, pos + 1)) {
                            // We have encountered an ending tag of the same name, therefore the content is finished
                            e.content = sec.subsection(startOfContent, pos);
                            // The content stops before "</name". Everything after the closing '>'
                            // becomes postElement. For example, "<x a=1>hi</x>rest" gives content
                            // "hi" and postElement "rest".
                            pos = sec.indexOf('>', pos);
                            if (pos == -1) {
                                throw new ElementException("Element " + e.name + " has malformad ending tag", sec, e.preElement.length());
                            }
                            // postElement now points to the character after the ending delimiting tag character.
                            e.postElement = sec.subsection(pos + 1);
                            e.postIndex = pos + 1;
                            return e;
                        } else {
                            // Nope! Skip this character and continue
                            pos++;
                        }
                    }
                    // We fail to find an ending tag of the same name - this is a malformed element
                    throw new ElementException("Element " + e.name + " has no matching ending tag", sec, e.preElement.length());
                }
            }
            // No name matched at this introducer, so move on one character.
            pos++;
        }
        // Null when no requested element, scriptlet or expression is found.
        return null;
    }

    /**
     * <p>Gets the first element of a specific type in a document. Only matching
     * whole names.</p>
     *
     * <p>Example: <code>&lt;milenix:contains album="event2009" /&gt;</code></p>
     *
     * @param name the name of the element to look for.
     * @param doc document to return the element from.
     * @return the first matching <code>Element</code> of the name specified.
     * @throws ElementException if beginning and ending tags are not matched.
     */
    public static Element getElementByName(String name, String doc, boolean matchBaseName) throws ElementException {
        return getElementByName(name, new Section(doc), matchBaseName);
    }

    /**
     * <p>Gets the first element of a specific type in a document. Only matching
     * whole names.</p>
     *
     * <p>Example: <code>&lt;milenix:contains album="event2009" /&gt;</code></p>
     *
     * @param name the name of the element to look for.
     * @param sec <code>Section</code> to get the element from.
     * @return the first matching <code>Element</code> of the name specified.
     * @throws ElementException if beginning and ending tags are not matched.
     */
    public static Element getElementByName(String name, Section sec, boolean matchBaseName) throws ElementException {
        return getNextElement(new String[]{name}, sec, matchBaseName);
    }

    /**
     * <p>Returns the contents of the first element by the name specified.</p>
     *
     * <p>Example: <code>This will return the HTML text inside the &lt;body&gt; element</code></p>
     *
     * @param name the name of the element.
     * @param doc the document to get the element contents from.
     * @return the contents of the first matching <code>Element</code> of the
     * name specified. If no element matched the name passed, <code>null</code> is 
     * returned.
     * @throws ElementException if beginning and ending tags are not matched.
     */
    public static String contentOfElement(String name, String doc) throws ElementException {
        // Matches the whole name only. Null when the element is absent.
        Element el = getElementByName(name, doc, false);
        return el != null ? el.getContent().toString() : null;
    }

    /**
     * Finds the first "<%" from the start of the section. "<%!" sets definitionScriptlet and "<%="
     * sets evalScriptlet, and neither marker is part of the content. For example, "a<%= x %>b"
     * gives content " x " and postElement "b". postIndex is not set.
     */
    public static Element getScriptlet(Section sec) throws ElementException {
        int pos = 0;
        while ((pos = sec.indexOf('<', pos)) != -1) {
            if (pos + 1 < sec.length() && sec.charAt(pos + 1) == '%') {
                Element e = new Element();
                e.name = "%";
                e.preElement = sec.subsection(0, pos);
                int contentStart = pos + 2;
                switch (sec.charAt(contentStart)) {
                    case '!':
                        e.definitionScriptlet = true;
                        contentStart++;
                        break;
                    case '=':
                        e.evalScriptlet = true;
                        contentStart++;
                        break;
                }
                pos = contentStart;
                while ((pos = sec.indexOf('%', pos)) != -1) {
                    if (pos + 1 < sec.length() && sec.charAt(pos + 1) == '>') {
                        e.content = sec.subsection(contentStart, pos);
                        e.postElement = sec.subsection(pos + 2);
                        return e;
                    }
                    pos++;
                }
                throw new ElementException("Scriptlet has no ending", sec);
            } else {
                pos++;
            }
        }
        return null;
    }
    
     /**
      * Finds the first "${" from the start of the section. Content ends at the first '}', so
      * braces don't nest: "${a{b}}" gives content "a{b". postIndex is not set.
      */
     public static Element getExpressionLanguage(Section sec) throws ElementException {
        int pos = 0;
        while ((pos = sec.indexOf('$', pos)) != -1) {
            if (pos + 1 < sec.length() && sec.charAt(pos + 1) == '{') {
                Element e = new Element();
                e.name = "$";
                e.preElement = sec.subsection(0, pos);
                int contentStart = pos + 2;
                pos = sec.indexOf('}', contentStart);
                if (pos == -1) {
                    throw new ElementException("Expression has no ending brace", sec, contentStart - 2);
                }
                e.content = sec.subsection(contentStart, pos);
                e.postElement = sec.subsection(pos + 1);
                return e;
            } else {
                pos++;
            }
        }
        return null;
    }
}
