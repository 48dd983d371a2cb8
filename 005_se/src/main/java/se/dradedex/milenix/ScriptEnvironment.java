package se.dradedex.milenix;

import bsh.Interpreter;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Map;

import javafx.util.Pair;
import javax.script.CompiledScript;

/**
 * The script state of an engine for one skin: class loader, script engines, compiled scripts and
 * interpreter. Kept between makes of projects with the same skin to save reloading.
 */
public class ScriptEnvironment {

    public final String skin;
    public final URLClassLoader classLoader;
    public final ScriptEnginePool scriptEnginePool;
    public final Map<File, Pair<Long, CompiledScript>> compiledScriptCache;
    public final Interpreter interpreter;

    public ScriptEnvironment(String skin, URLClassLoader classLoader, ScriptEnginePool scriptEnginePool,
            Map<File, Pair<Long, CompiledScript>> compiledScriptCache, Interpreter interpreter) {
        this.skin = skin;
        this.classLoader = classLoader;
        this.scriptEnginePool = scriptEnginePool;
        this.compiledScriptCache = compiledScriptCache;
        this.interpreter = interpreter;
    }
}
