package se.dradedex.milenix;

import bsh.ExternalNameSpace;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.engine.BshScriptEngine;
import bsh.engine.ScriptContextEngineView;

import java.util.EnumMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/**
 * One script engine per language, created on first use. Engines load classes through the skin's
 * class loader, so a skin's own classes are found.
 */
public class ScriptEnginePool {

    private final ClassLoader classLoader;
    private final Map<ScriptLanguage, ScriptEngine> engines = new EnumMap<>(ScriptLanguage.class);

    public ScriptEnginePool(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @return the engine of the language, or null when there is none for it
     */
    public synchronized ScriptEngine get(ScriptLanguage language) {
        ScriptEngine engine = engines.get(language);
        if (engine == null && language == ScriptLanguage.BEANSHELL) {
            engine = new BshScriptEngine();
            // The engine's name space is made here, as the engine would make it, so that it loads
            // classes through the skin's class loader.
            ScriptContext context = engine.getContext();
            NameSpace ns = new ExternalNameSpace(null, "javax_script_context", new ScriptContextEngineView(context));
            ns.getClassManager().setClassLoader(classLoader);
            context.setAttribute("org_beanshell_engine_namespace", ns, ScriptContext.ENGINE_SCOPE);
            engines.put(language, engine);
        }
        return engine;
    }

    /**
     * Drops the BeanShell engine with all its variables; the next get creates a new one.
     */
    public synchronized void resetBshEngine() {
        engines.remove(ScriptLanguage.BEANSHELL);
    }

    /**
     * The value of a script variable, BeanShell primitives unwrapped. Null when the variable is
     * unset.
     */
    public static Object getVar(String name, ScriptEngine engine) {
        Object value = engine.getContext().getAttribute(name);
        return value == Primitive.NULL || value == Primitive.VOID ? null : Primitive.unwrap(value);
    }
}
