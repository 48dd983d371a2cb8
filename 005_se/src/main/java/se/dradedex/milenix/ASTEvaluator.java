package se.dradedex.milenix;

import bsh.Primitive;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.SmartResourceBundle;

/**
 * Evaluates template sections: walks their elements, runs their scriptlets and expressions in the
 * script engine and keeps the stack of variable scopes pushed into that engine.
 */
final class ASTEvaluator {

    /**
     * Form feed marks where an element began and ended. removeEmptyLines drops any line that holds
     * one and is otherwise blank, so tags on their own line leave no empty line. A form feed in
     * the template text itself is treated the same way.
     */
    private static final char magic = '\f';
    private static final String magicString = "" + magic;
    final AlbumBean engine;
    private Scope currentScope = new Scope();
    private ScriptLanguage scriptLanguage = null;
    private final String[] names = {
        "ja:ignore", "ja:if", "ja:switch", "ja:eval", "ja:include",
        "ja:rowiterator", "ja:coliterator", "ja:fileiterator",
        "ja:widget",
        "ja:ui", "%--", "%",
    };
    int imageNum;
    Set includedPages = new HashSet();
    Set evaluatedDefinitions = new HashSet();

    private Scope currentFolderScope;

    public ASTEvaluator(AlbumBean engine) {
        this.engine = engine;
    }

    public ASTEvaluator(AlbumBean engine, ScriptLanguage language) {
        this(engine);
        this.scriptLanguage = language;
    }

    /**
     * An evaluator for the engine's language with the global variables entered.
     */
    public ASTEvaluator(AlbumBean engine, Scope globals) {
        this(engine);
        enterScope(globals);
    }

    /**
     * The innermost scope, whose lookups fall through to the scopes entered before it.
     */
    Scope getScope() {
        return currentScope;
    }

    /**
     * Keeps the variables of the folder being made, as registered for it as an object of its
     * parent.
     */
    void setCurrentFolderScope(Scope currentFolderScope) {
        this.currentFolderScope = currentFolderScope;
    }

    /**
     * Must be paired with exitScope in LIFO order. It also pushes the scope's variables into the
     * script engine.
     */
    void enterScope(Scope scope) {
        currentScope = currentScope.push(scope.getMap());
        AlbumBean.pushVars(scope, getEngine());
    }

    /**
     * A mismatched scope only prints a warning; the top scope is popped regardless. Popping past
     * the bottom throws.
     */
    Scope exitScope(Scope scope) {
        if (currentScope.getMap() != scope.getMap()) {
            System.err.println("Not exiting same scope as last entered");
            Thread.dumpStack();
        }
        currentScope = AlbumBean.popVars(currentScope, getEngine());
        if (currentScope == null) {
            throw new RuntimeException("currentScope is null");
        }
        return currentScope;
    }

    /**
     * Only undotted names are removed from the engine bindings; the scope itself is cleared
     * entirely.
     */
    public void reset() {
        Bindings bindings = getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
        for (String name : currentScope.keySet()) {
            if (name.indexOf('.') == -1) {
                bindings.remove(name);
            }
        }
        currentScope.clear();
    }

    private ScriptEngine getEngine() {
        // A language set on this parser overrides the album's language.
        return engine.scriptEnginePool.get(scriptLanguage != null ? scriptLanguage : engine.getScriptLanguage());
    }

    public ScriptLanguage getScriptLanguage() {
        return scriptLanguage != null ? scriptLanguage : engine.getScriptLanguage();
    }

    public void setScriptLanguage(ScriptLanguage scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public String parseElements(Template template) throws ElementException, ScriptException {
        String doc = template.toString(currentScope);
        return parseElements(new Section(doc, template.getFile()));
    }

    public String parseElements(Template template, Map<String, Object> vars) throws ElementException, ScriptException {
        try {
            ScriptExceptions.pushFileName(template.getFile(), getEngine());
            // A Scope is used as it is rather than wrapped, so a flattened scope keeps its layout.
            Scope childScope = vars instanceof Scope ? (Scope) vars : new Scope(vars); // Allow flattened scopes
            enterScope(childScope);
            String ret = parseElements(template);
            exitScope(childScope);
            return ret;
        } finally {
            ScriptExceptions.popFileName(getEngine());
        }
    }


    public String parseElements(Section sec) throws ElementException, ScriptException {
        StringBuilder buf = new StringBuilder();
        parseElements(sec, buf);
        return removeEmptyLines(buf.toString());
    }

    /**
     * Recursive walk: each handler must itself parse the element's post-element, so the rest of
     * the section is processed. A section with no further elements is appended as it is.
     */
    private void parseElements(Section sec, StringBuilder buf) throws ElementException, ScriptException {
        Element elem = Elements.getNextElement(names, sec, true);
        String name;

        if (elem == null) {
            buf.append(sec);
            return;
        }

        // Magic characters mark element boundaries so lines left empty can be dropped later
        buf.append(magic);

        buf.append(elem.getPreElement());

        name = elem.getName();

        try {
            if (name.equals("ja:if")) {
                handleIfElse(elem, buf);
            } else if (name.equals("ja:switch")) {
                handleSwitch(elem, buf);
            } else if (name.equals("ja:ignore")) {
                handleIgnore(elem, buf);
            } else if (name.equals("ja:include")) {
                handleInclude(elem, buf);
            } else if (name.equals("ja:eval")) {
                handleEval(elem, buf);
            } else if (name.equals("%")) {
                handleScriptlet(elem, buf);
            } else if (name.equals("$")) {
                handleExpressionLanguage(elem, buf);
            } else if (name.equals("ja:rowiterator")) {
                handleRowIterator(elem, buf);
            } else if (name.equals("ja:coliterator")) {
                handleColIterator(elem, buf);
            } else if (name.equals("ja:fileiterator")) {
                handleFileIterator(elem, buf);
            } else if (name.equals("ja:widget")) {
                handleWidget(elem, buf);
            } else if (name.equals("ja:ui") || name.equals("%--")) {
                parseElements(elem.getPostElement(), buf);
            } else {
                throw new ElementException(Msg.get("scripting.unknownElementError") + name, elem.getContent());
            }
        } catch (se.dradedex.util.ScriptException ex) {
            throw ex;
        } catch (ScriptException ex) {
            Section s = elem.getPreElement();
            throw new ElementException(ex.getMessage(), s.getSourceFile(), s.getSourceLineNumber(s.toString().length()) + ex.getLineNumber() - 1);
        }

        buf.append(magic);
    }

    private void handleRowIterator(Element rowIterator, StringBuilder buf) throws ElementException, ScriptException {
        // The first object of the current index page, for example index 2 with 20 per page gives
        // 40. It advances by one row of columns per row; the column iterator reads it.
        imageNum = engine.indexNum * engine.imagesPerIndex;

        for (int row = 0; row < engine.currentRows; row++) {
            parseElements(rowIterator.getContent(), buf);

            imageNum += engine.getCols();
        }

        parseElements(rowIterator.getPostElement(), buf);
    }

    private void handleColIterator(Element colsElement, StringBuilder buf) throws ElementException, ScriptException {
        Template template = new Template(colsElement.getContent());

        // Covers one row: at most getCols() objects from imageNum, stopping at the end of the
        // objects.
        for (int i = imageNum;
                i < engine.currentObjects.length && i < imageNum + engine.getCols();
                i++) {
            Scope locals = engine.currentObjects[i].getVars();
            enterScope(locals);
            parseElements(template.toSection(locals.flatten()), buf);
            exitScope(locals);
        }

        parseElements(colsElement.getPostElement(), buf);
    }

    private AlbumObject[] filterFiles(AlbumObject[] objects, boolean folders) {
        java.util.LinkedList<AlbumObject> res = new java.util.LinkedList<AlbumObject>();
        for (AlbumObject ao : objects) {
            if (ao.isFolder()) {
                if (folders) {
                    res.add(ao);
                }
            } else if (!folders) {
                res.add(ao);
            }
        }
        return res.toArray(new AlbumObject[res.size()]);
    }

    private void handleFileIterator(Element fileIterator, StringBuilder buf) throws ElementException, ScriptException {
        imageNum = engine.indexNum * engine.imagesPerIndex;

        boolean dirs = fileIterator.getAttributes().containsKey("dirs");
        boolean nodirs = fileIterator.getAttributes().containsKey("nodirs");
        // When both dirs and nodirs are given, nodirs is applied last and wins.
        AlbumObject[] localObjects = engine.currentObjects;
        if (dirs) {
            localObjects = filterFiles(engine.currentObjects, true);
        }
        if (nodirs) {
            localObjects = filterFiles(engine.currentObjects, false);
        }

        Template template = new Template(fileIterator.getContent());

        if (fileIterator.getAttributes().containsKey("start")) {
            boolean relative = false;
            String s = parseAttributeValue(fileIterator.getAttribute("start"));
            int start;

            // A leading "+" or a negative start makes the start relative to the current 1-based
            // imageNum binding. With imageNum 5, "+2" gives index 4+2=6 and "-3" gives index 1.
            if (s.startsWith("+")) { // Relative
                relative = true;
                start = Integer.parseInt(s.substring(1));
            } else {
                start = Integer.parseInt(s);
            }

            if (start < 0) { // Counts back from the current position
                relative = true;
            }

            int count = Integer.parseInt(parseAttributeValue(fileIterator.getAttribute("count", "" + Integer.MAX_VALUE)));
            int step = Integer.parseInt(parseAttributeValue(fileIterator.getAttribute("step", "1")));

            if (relative) {
                Bindings bindings = getEngine().getBindings(ScriptContext.ENGINE_SCOPE);
                if (bindings.containsKey("imageNum")) {
                    int current = ((Integer) Primitive.unwrap(bindings.get("imageNum"))).intValue() - 1;
                    start += current;
                } else {
                    throw new ElementException("Relative indexing in ja:fileiterator not allowed in this scope", fileIterator.getContent());
                }
            }

            // Avoid indexing before beginning
            int oldStart = start;
            if (start < 0) {
                start = 0;
            }

            count -= Math.abs(start - oldStart);

            // Stops at either end of the array or when count runs out, so a negative step walks
            // backwards. count defaults to Integer.MAX_VALUE, which means no limit.
            for (int i = start; i >= 0 && i < localObjects.length && count-- > 0; i += step) {
                handleIteration(i, template, buf, localObjects);
            }
        } else {
            // Without start, covers the current page: at most rows times columns objects from
            // imageNum.
            for (int i = imageNum;
                    i < localObjects.length && i - imageNum < engine.currentRows * engine.getCols();
                    i++) {
                handleIteration(i, template, buf, localObjects);
            }
        }

        parseElements(fileIterator.getPostElement(), buf);
    }

    /**
     * imageNum is exposed 1-based while the array index is 0-based. files is the whole filtered
     * list. Scopes are entered locals then fix and must be exited in the reverse order.
     */
    private void handleIteration(int i, Template template, StringBuilder buf, AlbumObject[] localObjects) throws ElementException, ScriptException {
        Scope locals = localObjects[i].getVars();
        Scope fix = new Scope(locals);
        fix.put("imageNum", Integer.valueOf(i + 1));
        fix.put("files", AlbumBean.toFileArray(localObjects));
        enterScope(locals);
        enterScope(fix);
        parseElements(template.toSection(fix.flatten()), buf);
        exitScope(fix);
        exitScope(locals);
    }

    /**
     * The first ja:case whose value equals the test text is used, and later ones are skipped.
     * ja:default must be the last element and runs only when no earlier case matched. Every
     * failure is rewrapped as an ElementException.
     */
    private void handleSwitch(Element switchElem, StringBuilder buf) throws ElementException {
        String testExpression = switchElem.getAttribute("test");

        if (testExpression == null) {
            throw new ElementException(Msg.get("scripting.missingTestAttibuteForJaSwitchElement"), switchElem.getContent());
        }

        try {
            String value = parseAttributeValue(testExpression);

            Element nextElem = Elements.getElementByName("ja:", switchElem.getContent(), true);

            while (nextElem != null) {
                if (nextElem.getName().equals("ja:case")) {
                    String caseValue = nextElem.getAttribute("value");
                    if (value.equals(caseValue)) {
                        parseElements(nextElem.getContent(), buf);
                        break;
                    }
                } else if (nextElem.getName().equals("ja:default")) {
                    if (Elements.getElementByName("ja:", nextElem.getPostElement(), true) != null) {
                        throw new ElementException(Msg.get("scripting.JaDefaultNotLastInJaSwitch"), nextElem.getContent());
                    }
                    parseElements(nextElem.getContent(), buf);
                } else {
                    throw new ElementException(Msg.get("scripting.invalidElementForJaSwitch") + ": " + nextElem.getName(), nextElem.getContent());
                }

                nextElem = Elements.getElementByName("ja:", nextElem.getPostElement(), true);
            }

            parseElements(switchElem.getPostElement(), buf);
        } catch (Exception ex) {
            throw new ElementException(ex.toString(), switchElem.getContent());
        }
    }

    /**
     * Removes <%-- --%> comments. An unterminated comment drops everything from its start.
     */
    private static String stripJSPComments(String doc) {
        int cStart = doc.indexOf("<%--");

        if (cStart == -1) {
            return doc;
        }

        StringBuilder buf = new StringBuilder();

        do {
            buf.append(doc.substring(0, cStart));

            doc = doc.substring(cStart);

            int cEnd = doc.indexOf("--%>");

            if (cEnd == -1) {
                return buf.toString();
            }

            doc = magicString + doc.substring(cEnd + 4) + magicString;

            cStart = doc.indexOf("<%--");
        } while (cStart != -1);

        buf.append(doc);

        return buf.toString();
    }

    private void handleIfElse(Element ifElem, StringBuilder buf) throws ElementException, ScriptException {
        String existTest = ifElem.getAttribute("exists");
        String testExpression = ifElem.getAttribute("test");

        String valueExpression = ifElem.getAttribute("value");
        if (valueExpression == null) {
            valueExpression = "true";
        }

        boolean not = ifElem.getAttributes().containsKey("not");

        if (existTest == null && testExpression == null) {
            throw new ElementException(Msg.get("scripting.missingAttibutesForJaIfElement"), ifElem.getContent());
        }

        Element elseElem = null;

        Element nextElem = Elements.getElementByName("ja:", ifElem.getPostElement(), true);

        if (nextElem != null && nextElem.getName().equals("ja:else")) {
            elseElem = nextElem;

            // ja:else binds only when just whitespace and JSP comments separate it from the ja:if;
            // anything else there is an error.
            if (stripJSPComments(elseElem.getPreElement().toString()).trim().length() > 0) {
                throw new ElementException(Msg.get("scripting.elseNotFollowingIfError"), elseElem.getContent());
            }
        }

        try {
            // The condition holds if the exists test passes or the test expression's text equals
            // value, which defaults to "true". "not" inverts each test on its own.
            if (!(existTest != null && (not ? !exists(existTest) : exists(existTest)) || testExpression != null && (not ? !parseAttributeValue(testExpression).equals(valueExpression) : parseAttributeValue(testExpression).equals(valueExpression)))) {
                if (elseElem == null) {
                    parseElements(ifElem.getPostElement(), buf);
                } else {
                    parseElements(elseElem.getContent(), buf);
                    parseElements(elseElem.getPostElement(), buf);
                }
            } else {
                parseElements(ifElem.getContent(), buf);
                if (elseElem == null) {
                    parseElements(ifElem.getPostElement(), buf);
                } else {
                    parseElements(elseElem.getPostElement(), buf);
                }
            }
        } catch (ElementException ex) {
            throw ex;
        } catch (OperationAbortedException ex) {
            throw ex;
        } catch (ScriptException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new ElementException(Msg.get("scripting.expressionNotEvaluatingToBooleanError") + testExpression + Msg.get("scripting.expressionNotEvaluatingToBooleanError2"), ifElem.getContent());
        }
    }

    /**
     * An empty String or StringBuilder counts as not existing.
     */
    private boolean exists(String name) {
        Object val = getVar(name);
        if (val == null) {
            return false;
        } else if (val instanceof String || val instanceof StringBuilder) {
            return val.toString().length() > 0;
        } else {
            return true;
        }
    }

    private Object getVar(String name) {
        return ScriptEnginePool.getVar(name, getEngine());
    }

    private void handleIgnore(Element elem, StringBuilder buf) throws ElementException, ScriptException {
        buf.append(elem.getContent());
        parseElements(elem.getPostElement(), buf);
    }

    /**
     * Evaluates the values in place and returns the same map.
     */
    private Map<String, String> parseValues(Map<String, String> attributes) throws ElementException, ScriptException {
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (e.getValue() != null) {
                e.setValue(parseAttributeValue(e.getValue()));
            }
        }

        return attributes;
    }

    private void handleInclude(Element elem, StringBuilder buf) throws ElementException, ScriptException {
        Map<String, String> attrs = parseValues(elem.getAttributes());
        String page = attrs.get("page");

        if (page == null) {
            throw new ElementException(Msg.get("scripting.missingPageAttributeForJaIncludeElementError"), elem.getContent());
        }

        File f = new File(page);

        boolean once = attrs.containsKey("once");
        boolean root = attrs.containsKey("root");

        // "once" is keyed on the page attribute resolved against the process working directory,
        // before the folder search below. The path is recorded even when the file is not found.
        if (once && includedPages.contains(f.getAbsolutePath())) {
            parseElements(elem.getPostElement(), buf);
            return;
        } else {
            includedPages.add(f.getAbsolutePath());
        }

        if (!f.isAbsolute()) {
            if (root) { // WARNING: Getting access to engine vars here...
                File curdir = (File) getVar("rootImageDirectory");
                if (curdir != null) {
                    f = new File(curdir, page);
                }
            } else {
                // Test relative to current folder first, then in skin folder and finally in the program's includes folder
                File curdir = (File) getVar("imageDirectory");
                if (curdir != null) {
                    f = new File(curdir, page);
                }
                if (!f.exists()) {
                    curdir = (File) getVar("skinDirectory");
                    if (curdir != null) {
                        f = new File(curdir, page);
                        if (!f.exists()) {
                            curdir = new File(Config.getConfig().progDir, "includes");
                            f = new File(curdir, page);
                        }
                    }
                }
            }
        }

        try {
            // A missing file falls back to the element's own body, parsed. An unreadable one
            // appends the body raw.
            if (f.exists()) {
                Template t = new Template(f);
                // The include attributes, already evaluated, become variables of the included
                // template.
                String res = parseElements(t, new Scope(attrs));
                buf.append(res);
            } else {
                parseElements(elem.getContent(), buf);
            }
        } catch (IOException ex) {
            buf.append(elem.getContent());
        }

        parseElements(elem.getPostElement(), buf);
    }

    /**
     * Text written to out comes before the evaluated result.
     */
    private void handleEval(Element evalElem, StringBuilder buf) throws ElementException, ScriptException {
        java.io.StringWriter sw = new java.io.StringWriter();

        String result = eval(evalElem.getContent(), sw);

        buf.append(sw.toString());
        buf.append(result);

        parseElements(evalElem.getPostElement(), buf);
    }

    private void handleWidget(Element elem, StringBuilder buf) throws ElementException, ScriptException {
        if (engine.isWidgetInjection()) {
            Map<String, String> attrs = parseValues(elem.getAttributes());
            String pageType = attrs.get("pageType");

            if (pageType == null) {
                throw new ElementException(Msg.get("scripting.missingPageTypeAttributeForJaWidgetElementError"), elem.getContent());
            }

            String rootPath = (String) getEngine().get("rootPath");
            String injectionCode = engine.getWidgetInjectionCode(pageType, rootPath);
            buf.append(injectionCode);
        }

        parseElements(elem.getPostElement(), buf);
    }

    /**
     * Throws on an empty string.
     */
    private String upperInitial(String s) {
        return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Tries getX and then isX. If neither exists, the exception from the getX lookup is the one
     * thrown.
     */
    private Object invokeGetter(Object bean, String name) throws SecurityException, NoSuchMethodException, java.lang.reflect.InvocationTargetException, IllegalArgumentException, IllegalAccessException {
        Class beanClass = bean.getClass();

        Method m = null;
        try {
            m = beanClass.getMethod("get" + upperInitial(name), (Class[]) null);
        } catch (NoSuchMethodException ex) {
            try {
                m = beanClass.getMethod("is" + upperInitial(name), (Class[]) null);
            } catch (NoSuchMethodException ex2) {
                throw ex;
            }
        }

        return m.invoke(bean, (Object[]) null);
    }

    private void handleExpressionLanguage(Element exprElem, StringBuilder buf) throws ElementException, ScriptException {
        try {
            String expr = exprElem.getContent().toString();

            Object o = null;

            // A dotted path looks up the first token as a variable. Each later token is a Map key
            // or a bean getter, and a null anywhere yields no output.
            if (expr.indexOf('.') != -1) {
                StringTokenizer tokens = new StringTokenizer(expr, ".");

                String token = tokens.nextToken();
                String next = tokens.nextToken();
                o = getVar(token);

                // For a resource bundle, everything after the first dot, including further dots,
                // is the key.
                if (o instanceof SmartResourceBundle) {
                    String key = expr.substring(expr.indexOf('.') + 1);
                    buf.append(((SmartResourceBundle) o).getString(key));
                    o = null;
                } else {
                    for (;;) {
                        if (o instanceof Map) {
                            o = ((Map) o).get(next);
                        } else if (o != null) {
                            o = invokeGetter(o, next);
                        }

                        if (!tokens.hasMoreTokens()) {
                            break;
                        }

                        next = tokens.nextToken();
                    }
                }
            } else {
                // An undotted name prefers a public field on engine.using and falls back to a
                // script variable.
                if (engine.using != null) {
                    try {
                        Field f = engine.using.getClass().getField(expr);
                        o = f.get(engine.using);
                    } catch (NoSuchFieldException ex) {
                        o = getVar(expr);
                    }
                } else {
                    o = getVar(expr);
                }
            }

            if (o != null) {
                // A Double with an integral value prints without a fraction, so 3.0 prints as "3".
                if (o instanceof Double) {
                    double d = ((Double) o).doubleValue();
                    if (d == (long) d) {
                        o = Long.valueOf((long) d);
                    }
                }
                buf.append(o.toString());
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ElementException(ex.toString());
        }

        parseElements(exprElem.getPostElement(), buf);
    }

    private void handleScriptlet(Element scriptlet, StringBuilder buf) throws ElementException, ScriptException {
        if (scriptlet.isDefinitionScriptlet()) {
            // Definition scriptlets run at most once per parser, keyed by the content hash.
            // Identical definitions found elsewhere are skipped as well.
            Integer contentHash = Integer.valueOf(scriptlet.getContent().hashCode());

            if (evaluatedDefinitions.contains(contentHash)) {
                parseElements(scriptlet.getPostElement(), buf);
                return;
            }

            evaluatedDefinitions.add(contentHash);
        }

        java.io.StringWriter sw = new java.io.StringWriter();

        String result = eval(scriptlet.getContent(), sw);

        buf.append(sw.toString());

        // Output written to out always appears; the expression's result only for eval scriptlets.
        if (scriptlet.isEvalScriptlet()) {
            buf.append(result);
        }

        parseElements(scriptlet.getPostElement(), buf);
    }

    /**
     * Handles only the first scriptlet or, failing that, the first expression in s; the text after
     * it is appended without parsing. A string with neither is returned unchanged.
     */
    private String parseAttributeValue(String s) throws ElementException, ScriptException {
        java.io.StringWriter sw = new java.io.StringWriter();
        StringBuilder buf = new StringBuilder();

        Element scriptlet = Elements.getScriptlet(new Section(s));

        if (scriptlet == null) {
            scriptlet = Elements.getExpressionLanguage(new Section(s));

            if (scriptlet == null) {
                return s;
            }

            buf.append(scriptlet.getPreElement());
            handleExpressionLanguage(scriptlet, buf);

            return buf.toString();
        }

        buf.append(scriptlet.getPreElement());

        String result = eval(scriptlet.getContent(), sw);

        buf.append(sw.toString());   // First whatever is written to the writer
        if (scriptlet.isEvalScriptlet()) {
            buf.append(result);      // Then the evaluated result (for evals)
        }

        buf.append(scriptlet.getPostElement());

        return buf.toString();
    }

    private static ScriptException addExceptionContext(ScriptException se1, Section context) {
        if (se1.getFileName() != null) {
            return se1;
        }

        int lineNumber = se1.getLineNumber();

        if (lineNumber == -1 || lineNumber == 1) {
            // Unknown or first line adds no offset
            lineNumber = 0;
        }

        ScriptException contextAdded = new ScriptException(
                se1.getMessage(),
                context.getSourceFile() != null ? context.getSourceFile().getName() : null,
                context.getSourceLineNumber(0) + lineNumber);

        return contextAdded;
    }

    /**
     * Rebinds the engine's "out" to writer for the duration, restoring the previous one only if
     * there was one.
     */
    private String eval(Section expr, Writer writer) throws ScriptException {
        PrintWriter out = new PrintWriter(writer);
        
        PrintWriter oldOut = null;

        try {
            oldOut = (PrintWriter) getEngine().get("out");
            getEngine().put("out", out);

            Object o = engine.doProcessExpression(expr.toString(), getEngine());
            out.flush();

            if (o instanceof Double) {
                double d = ((Double) o).doubleValue();

                if (d == (long) d) {
                    o = Long.valueOf((long) d);
                }
            }

            return o != null ? o.toString() : "";
        } catch (ScriptException ex) {
            // The error line maps to the source as the expression's first line plus the script
            // line minus 1, so script line 1 is the expression's own line.
            if (expr.getSourceFile() != null) {
                throw new se.dradedex.util.ScriptException(
                        ex,
                        expr.getSourceFile(),
                        expr.getSourceLineNumber(0) + ex.getLineNumber() - 1);
            }

            throw ex;
        } finally {
            if (oldOut != null) {
                getEngine().put("out", oldOut);
            }
        }
    }

    /**
     * Every line ending becomes CRLF, including after the last line.
     */
    private String removeEmptyLines(String res) {
        StringBuilder buf = new StringBuilder();

        Scanner sc = new Scanner(res);

        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            // Only lines touched by an element are candidates for removal; blank lines in plain
            // text stay.
            if (line.indexOf(magic) != -1) { // Skip line?
                line = line.replace(magicString, "");
                if (line.trim().length() == 0) {
                    continue;
                }
            }

            buf.append(line);
            buf.append("\r\n");
        }

        return buf.toString();
    }
}
