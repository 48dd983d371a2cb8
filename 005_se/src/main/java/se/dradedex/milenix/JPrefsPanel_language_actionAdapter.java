package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards language action events to JPreferencesWindow, where the handling lives.
 */
class JPrefsPanel_language_actionAdapter implements ActionListener {
    JPreferencesWindow adaptee;

    JPrefsPanel_language_actionAdapter(JPreferencesWindow adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.language_actionPerformed(e);
    }
}
