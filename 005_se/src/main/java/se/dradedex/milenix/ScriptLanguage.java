package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

/**
 * The script languages of skins and templates. A script file's extension selects its language; a
 * skin without an init script may name its language by constant name in the skin property
 * "scriptLanguage".
 */
public enum ScriptLanguage {
    BEANSHELL("bsh", "beanshell"),
    JAVASCRIPT("js", "javascript");

    private final String extension;
    private final String engineName;

    ScriptLanguage(String extension, String engineName) {
        this.extension = extension;
        this.engineName = engineName;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * The name a skin property uses for this language, the constant name.
     */
    public String getLookupName() {
        return name();
    }

    /**
     * The name javax.script knows the language's engine by.
     */
    public String getEngineName() {
        return engineName;
    }

    /**
     * Extensions in priority order.
     */
    public static List<String> getSupportedExtensions() {
        List<String> extensions = new ArrayList<>();
        for (ScriptLanguage sl : values()) {
            extensions.add(sl.extension);
        }
        return extensions;
    }

    /**
     * @return the language of the extension, or null if none has it
     */
    public static ScriptLanguage extensionOf(String extension) {
        for (ScriptLanguage sl : values()) {
            if (sl.extension.equalsIgnoreCase(extension)) {
                return sl;
            }
        }
        return null;
    }
}
