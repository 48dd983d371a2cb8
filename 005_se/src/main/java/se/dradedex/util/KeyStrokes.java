/*
 * Formats an action's keyboard accelerator as readable text and appends it to a tooltip. Modifiers
 * are joined to the key with "+", except on Mac, where the separators are dropped.
 */
package se.dradedex.util;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class KeyStrokes {

    private KeyStrokes() {
    }

    public static String toDisplayString(KeyStroke ks) {
        if (ks == null) return null;
        String key = KeyEvent.getKeyText(ks.getKeyCode());
        String modifiers = InputEvent.getModifiersExText(ks.getModifiers());
        if (modifiers.isEmpty()) return key;
        // For example, modifiers "Ctrl+Shift" and key "S" give "Ctrl+Shift+S", or "CtrlShiftS" on
        // Mac.
        return Platform.isMac() ? (modifiers.replace("+", "") + key) : (modifiers + "+" + key);
    }

    public static String toDisplayString(Action action) {
        return action != null ? toDisplayString((KeyStroke) action.getValue(Action.ACCELERATOR_KEY)) : null;
    }

    /**
     * For example, "Save" with a Ctrl+S accelerator gives "Save (Ctrl+S)". A missing accelerator
     * returns the tip unchanged, and an empty tip returns just the shortcut.
     */
    public static String withShortcut(String tip, Action action) {
        String shortcut = toDisplayString(action);
        if (shortcut == null) return tip;
        if (tip == null || tip.isEmpty()) return shortcut;
        return tip + " (" + shortcut + ")";
    }
}
