package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;

/**
 * The script languages of skins and templates. A script file's extension selects its language; a
 * skin without an init script may name its language by constant name in the skin property
 * "scriptLanguage".
 */
public enum ScriptLanguage {
    BEANSHELL("bsh");

    private final String extension;

    ScriptLanguage(String extension) {
        this.extension = extension;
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
