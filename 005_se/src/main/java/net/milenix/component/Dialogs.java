/*
 * Wraps JOptionPane so the caller gets back the chosen option object itself rather than a button
 * index, and shows a warning built from a name passed to Msg.get.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JOptionPane;

import se.dradedex.milenix.Msg;

public class Dialogs {
    public static Object showOptionDialog(Component parentComponent,
                                          Object message,
                                          String title,
                                          int messageType,
                                          Object[] options,
                                          Object initialValue) throws HeadlessException {
        int resIndex = JOptionPane.showOptionDialog(parentComponent, message, title, JOptionPane.YES_NO_OPTION, messageType, null, options, initialValue);
        // JOptionPane returns -1 when the dialog is closed without a choice; otherwise the index
        // points into options, so with options {"Save", "Discard"} an index of 1 yields "Discard".
        if (resIndex == -1) {
            return null;
        }
        return options[resIndex];
    }

    public static void showNameTakenWarning(final Component parent, final String name) {
        JOptionPane.showMessageDialog(parent, Msg.get("ui.nameTaken", name), Msg.get("ui.nameTakenTitle"), JOptionPane.WARNING_MESSAGE);
    }
}
